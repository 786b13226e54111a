package com.quadavan.activity.inappmessage.pojos;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An in-app message. The activity's payload holds the folder of its files and the message itself
 * under messageData, an object of this same class. Render type 8 with display type 1 is a card
 * over the running app (transparent window); anything else fills the screen.
 */
public class InAppMessageData implements Serializable {

    /**
     * The outer object carries directoryPath and the inner one the message fields.
     * InAppMessageView reads both levels.
     */
    private InAppMessageData messageData;
    private int renderType;
    private int displayType;
    public String directoryPath = "";
    public String title = "";
    public String text = "";
    /**
     * File name inside directoryPath; imageUrl is used when that file is absent.
     */
    public String image = "";
    public String imageUrl = "";
    public String bgColor = "";
    public String textColor = "";
    /**
     * Starts empty, so a message without buttons draws none.
     */
    public ArrayList<Button> buttons = new ArrayList<>();

    /**
     * Its colours are strings for Color.parseColor; InAppMessageView falls back to defaults when
     * they do not parse.
     */
    public static class Button implements Serializable {
        public String text = "";
        public String action = "";
        public String textColor = "";
        public String bgColor = "";
    }

    public InAppMessageData getMessageData() {
        return messageData;
    }

    public void setMessageData(InAppMessageData messageData) {
        this.messageData = messageData;
    }

    public int getRenderType() {
        return renderType;
    }

    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }
}
