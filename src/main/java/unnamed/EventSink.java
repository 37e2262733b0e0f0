package unnamed;

/**
 * Receives the events that screens post: 1 an action or button, 6 a dialog ended.
 */
public interface EventSink {
    void dispatch(int code, Object source, Object args);
}
