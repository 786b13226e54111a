package com.quadavan.activity.opinionpoll.pojos;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The poll question and its options. Each option's count is the number of votes it had when the
 * payload was made; the user's vote adds one to the chosen option.
 */
public class OpinionPollData implements Serializable {

    public String question = "";
    public String resultTitle = "";
    public String doneButton = "";
    public ArrayList<Option> options = new ArrayList<>();
    /**
     * Id of the option the user voted for, empty before the vote.
     */
    public String votedOptionId = "";

    /**
     * Serializable like its outer class, so that serializing the poll, with its options list, does
     * not fail on the options.
     */
    public static class Option implements Serializable {
        public String id = "";
        public String text = "";
        /**
         * The vote count as of the payload, without this user's vote; the user's vote is added on
         * top of it.
         */
        public int count;
    }
}
