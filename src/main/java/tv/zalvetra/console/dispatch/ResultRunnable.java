/*
 * Captures a request's status code, error message and bundle at construction and replays them
 * unchanged on the main thread through the dispatcher's callback, which is looked up only when run
 * executes.
 */
package tv.zalvetra.console.dispatch;

import android.os.Bundle;

/**
 * Posted by MainThreadDispatcher.notifyResult; on the main thread it hands the status code, the
 * error message and the bundle, as they were given, to the dispatcher's listener.
 */
public class ResultRunnable implements Runnable {
    private MainThreadDispatcher dispatcher;
    private int statusCode;
    private String errorMessage;
    /**
     * Only the reference is kept, so whatever the bundle holds when run executes is what the
     * listener receives.
     */
    private Bundle optionalData;

    public ResultRunnable(MainThreadDispatcher dispatcher, int statusCode, String errorMessage, Bundle optionalData) {
        this.dispatcher = dispatcher;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
        this.optionalData = optionalData;
    }

    @Override
    public void run() {
        this.dispatcher.callback.onResult(this.statusCode, this.errorMessage, this.optionalData);
    }
}
