package com.quadavan.activity.tutorials;

import java.io.Serializable;

/**
 * One action button of a tutorial, shown on its last unit. Filled by TutorialRequest.
 */
public class TutorialItem implements Serializable {
    /**
     * Package-private so TutorialRequest can fill them.
     */
    String text = "";
    float textSize;
    /**
     * Ints, not booleans: 1 turns the style on, as with isBold.
     */
    int bold;
    int italic;
    int underline;
    /**
     * The background colour has no default and may be empty; textColor defaults to white.
     */
    String color = "";
    int styleType;
    String textColor = "";
    String link = "";
    String actionType = "";
    String actionValue = "";

    public String getText() {
        return text;
    }

    public float getTextSize() {
        return textSize;
    }

    /** 1 when the text is bold. */
    public int isBold() {
        return bold;
    }

    public int isItalic() {
        return italic;
    }

    public int isUnderlined() {
        return underline;
    }

    /** Background colour as a hex string. */
    public String getColor() {
        return color;
    }

    /** 1 for a rounded button. */
    public int getStyleType() {
        return styleType;
    }

    public String getTextColor() {
        return textColor;
    }

    /** Deep link, may hold @key placeholders. */
    public String getLink() {
        return link;
    }

    /** "deeplink" sends the link to the host. */
    public String getActionType() {
        return actionType;
    }

    public String getActionValue() {
        return actionValue;
    }
}
