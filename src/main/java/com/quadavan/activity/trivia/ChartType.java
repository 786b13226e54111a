/*
 * Lists the ways results can be drawn, each with a fixed integer code from 0 to 3.
 */
package com.quadavan.activity.trivia;

public enum ChartType {

    tabular_form(0),
    bar_graph(1),
    pie_chart(2),
    none(3);

    private final int value;

    ChartType(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }
}
