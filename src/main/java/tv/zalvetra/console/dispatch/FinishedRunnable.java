/*
 * Carries one finished signal onto the main thread; run reads the dispatcher's callback when it
 * executes, not when the runnable is built, and calls onFinished.
 */
package tv.zalvetra.console.dispatch;

/**
 * Posted by MainThreadDispatcher.notifyFinished; on the main thread it tells the dispatcher's
 * listener that the request has finished.
 */
public class FinishedRunnable implements Runnable {
    private MainThreadDispatcher dispatcher;

    public FinishedRunnable(MainThreadDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        this.dispatcher.callback.onFinished();
    }
}
