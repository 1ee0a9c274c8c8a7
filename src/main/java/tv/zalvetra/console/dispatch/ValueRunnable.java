/*
 * Delivers one value to the main thread as an untyped Object; run passes it to the callback's
 * onValue, reading the dispatcher's callback only when it executes.
 */
package tv.zalvetra.console.dispatch;

/**
 * Posted by MainThreadDispatcher.notifyValue; on the main thread it hands the value (a list or a
 * string) to the dispatcher's listener.
 */
public class ValueRunnable implements Runnable {
    private MainThreadDispatcher dispatcher;
    private Object value;

    public ValueRunnable(MainThreadDispatcher dispatcher, Object value) {
        this.dispatcher = dispatcher;
        this.value = value;
    }

    @Override
    public void run() {
        this.dispatcher.callback.onValue(this.value);
    }
}
