/*
 * Holds one stored event's name and JSON text, which Gson writes under the keys "a" and "b" when a
 * batch payload is serialized.
 */
package in.weltatra.logger;

import com.google.gson.annotations.SerializedName;

public class EventEntry {

    @SerializedName("a")
    private String eventName;
    @SerializedName("b")
    private String encodedJson;

    public EventEntry(String eventName, String encodedJson) {
        this.eventName = eventName;
        this.encodedJson = encodedJson;
    }
}
