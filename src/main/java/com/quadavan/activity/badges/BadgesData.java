package com.quadavan.activity.badges;

import java.io.Serializable;

/**
 * The achieved badge. image is a file name, looked for in the activity's badge folder and in the
 * badge folder the inbox saves badge images to; imageUrl is loaded when neither has it.
 */
public class BadgesData implements Serializable {

    /**
     * Every field starts empty rather than null, so a badge with missing values still renders.
     */
    private String localeCode = "";
    public String directoryPath = "";
    public String title = "";
    public String name = "";
    public String description = "";
    public String image = "";
    public String imageUrl = "";
    public String button = "";

    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }
}
