package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;

import com.quadavan.activity.survey.pojos.OptionData;

/**
 * An option that carries trivia data. The extra accessors are overridden to read and write
 * answerText, so they no longer use the storage in OptionData.
 */
public class ResponseItem extends OptionData implements Serializable {
    private Integer points = 0;
    private boolean correct = false;
    private String answerText = "";
    private String optionImageUrl = "";
    private boolean flagged = false;
    private long bitValue;
    private String optionImage = "";
    private String minLabel = "";
    private String maxLabel = "";

    /**
     * Writes points, and getPoints reads it back. Any getScore inherited from OptionData does not
     * see this value.
     */
    public void setScore(Integer score) {
        this.points = score;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * URL of the option image, read when no file of that name is in the activity folder.
     */
    public void setOptionImageUrl(String optionImageUrl) {
        this.optionImageUrl = optionImageUrl;
    }

    public String getOptionImageUrl() {
        return this.optionImageUrl;
    }

    public Integer getPoints() {
        return this.points;
    }

    public boolean isCorrect() {
        return this.correct;
    }

    public boolean isFlagged() {
        return this.flagged;
    }


    @Override
    public void setExtra(String extra) {
        this.answerText = extra;
    }

    @Override
    public String getExtra() {
        return this.answerText;
    }

    /**
     * Labels of the two ends of a range option; OptionData's position and weight hold its min and
     * max.
     */
    public void setMinLabel(String minLabel) {
        this.minLabel = minLabel;
    }

    public void setMaxLabel(String maxLabel) {
        this.maxLabel = maxLabel;
    }

    /**
     * The option's bit in the response: the bit values of the selected options are added up.
     */
    public void setBitValue(Long bitValue) {
        this.bitValue = bitValue;
    }

    public long getBitValue() {
        return this.bitValue;
    }

    /**
     * File name of the option image in the activity folder; getOptionImageUrl holds its URL.
     */
    public void setOptionImage(String optionImage) {
        this.optionImage = optionImage;
    }

    public String getOptionImage() {
        return this.optionImage;
    }
}
