/*
 * Plain stand-in for the outside network and billing SDK's Event: what the SDK hands
 * to an EventHandler. With no network it carries only a code.
 */
package unnamed;

public final class Event {
    public final int code;

    public Event(int code) {
        this.code = code;
    }
}
