package com.quadavan.activity.screenTips.pojos;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The tips of a screen-tips campaign. Each tip belongs to the screen whose tag it carries, the tag
 * the host requests screen tips with.
 */
public class ScreenTipsData implements Serializable {

    public ArrayList<Tip> tips = new ArrayList<>();

    public static class Tip implements Serializable {
        /**
         * Compared exactly with the requested tag; when tags repeat, only the first tip is shown.
         */
        public String tag = "";
        public String title = "";
        public String text = "";
        /**
         * "top", "center" or "bottom" of the screen; anything else is bottom.
         */
        public String position = "";
        public String button = "";
        /**
         * Read with Color.parseColor; an empty or invalid value falls back to the popup's default
         * colour.
         */
        public String bgColor = "";
        public String textColor = "";
    }
}
