package com.quadavan.activity.survey.pojos;

import java.io.Serializable;

/**
 * Holds one answer option of a survey question as a mutable, serialisable bean. Several fields are
 * public and also have accessors, so state can be changed either way. QuestionData clones its
 * options through clone() and reads hidden and score directly in its change check. Strings start
 * empty except imageUrl and key, which start null; flags start false and numbers start at zero.
 */
public class OptionData implements Serializable, Cloneable {

    public String optionId = "";
    public String label = "";
    public String value = "";
    public String hint = "";
    public boolean selected = false;
    public boolean exclusive = false;
    /**
     * QuestionData truncates this to int when comparing rating answers, so 3.2 and 3.9 both count
     * as 3.
     */
    public float score;
    public long timestamp;
    /**
     * Package-private, so QuestionData in the same package reads it directly. Its change check
     * treats options with this flag set as the chosen ones.
     */
    boolean hidden = false;
    private String extra = "";
    private String imageUrl;
    private int position = 0;
    private int weight = 0;
    private String key = null;

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean getExclusive() {
        return exclusive;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getWeight() {
        return weight;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPosition() {
        return position;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getExtra() {
        return extra;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getValue() {
        return value;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public float getScore() {
        return score;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getKey() {
        return key;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    /**
     * Object.clone copies field by field. Every field is a primitive or an immutable String, so
     * the copy shares no mutable state with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
