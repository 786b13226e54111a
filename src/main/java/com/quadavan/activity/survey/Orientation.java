/*
 * Names the two layout directions, horizontal and vertical, with no further data.
 */
package com.quadavan.activity.survey;

public enum Orientation {
    O_HORIZONTAL, O_VERTICAL
}
