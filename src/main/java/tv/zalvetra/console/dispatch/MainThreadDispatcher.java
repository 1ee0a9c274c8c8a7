package tv.zalvetra.console.dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import tv.zalvetra.console.api.ResponseListener;

/**
 * Each notify method builds a Handler on the main looper and returns at once; the posted work runs
 * later on the main thread, in the order it was posted from one thread.
 */
public class MainThreadDispatcher {
    ResponseListener callback;

    public MainThreadDispatcher(ResponseListener callback) {
        this.callback = callback;
    }

    public void notifyFinished() {
        // We need to deliver the result to the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new FinishedRunnable(this));
    }

    public void notifyResult(int statusCode, String errorMessage, Bundle optionalData) {
        // We need to deliver the result to the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ResultRunnable(this, statusCode, errorMessage, optionalData));
    }

    public void notifyValue(Object value) {
        // We need to deliver the result to the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ValueRunnable(this, value));
    }
}
