/*
 * Top-level body of a batched flush: publisher and userId from the caller's fields plus every
 * stored EventEntry, serialized by Gson under the keys "a", "b" and "c".
 */
package in.weltatra.logger;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventPayload {

    @SerializedName("a")
    private String publisher;
    @SerializedName("b")
    private String userId;
    @SerializedName("c")
    private ArrayList<EventEntry> events;

    public EventPayload(String publisher, String userId, ArrayList<EventEntry> events) {
        this.publisher = publisher;
        this.userId = userId;
        this.events = events;
    }
}
