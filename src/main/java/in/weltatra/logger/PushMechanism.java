/*
 * Choices for logByMechanism: send one event at once, or queue it for batched sending.
 */
package in.weltatra.logger;

public enum PushMechanism {
    SINGLE_EVENT,MULTIPLE_EVENT
}
