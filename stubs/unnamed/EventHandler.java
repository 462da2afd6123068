/*
 * Plain stand-in for the outside network and billing SDK's EventHandler.
 */
package unnamed;

public interface EventHandler {
    int onEvent(Event event, int extra);
}
