/*
 * Adapts string-result callbacks the same way: finish, status and string events go through one
 * MainThreadDispatcher that posts them to the main looper.
 */
package tv.zalvetra.console.dispatch;

import android.os.Bundle;

import tv.zalvetra.console.api.ResponseListener;

public class DispatchingStringResultCallback extends StringResultCallback
{
    private MainThreadDispatcher dispatcher;

    /**
     * Each instance builds its own dispatcher here once and reuses it for every event.
     */
    public DispatchingStringResultCallback(ResponseListener callback) {
        this.dispatcher = new MainThreadDispatcher(callback);
    }
    
    @Override
    public void onFinished() {
        this.dispatcher.notifyFinished();
    }

    @Override
    public void onResult(int statusCode, String errorMessage, Bundle result) {
        this.dispatcher.notifyResult(statusCode, errorMessage, result);
    }
    
    @Override
    public void onString(String value) {
        this.dispatcher.notifyValue(value);
    }
}
