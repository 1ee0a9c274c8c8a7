/*
 * Adapts list-result callbacks to the main thread: each event goes to a MainThreadDispatcher,
 * which posts it to the main looper for the wrapped listener.
 */
package tv.zalvetra.console.dispatch;

import android.os.Bundle;

import tv.zalvetra.console.api.ResponseListener;

import java.util.List;

public class DispatchingListResultCallback extends ListResultCallback
{
    private MainThreadDispatcher dispatcher;

    public DispatchingListResultCallback(ResponseListener callback) {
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
    public void onList(List list) {
        // Returns at once; the list reaches the listener later, on the main thread.
        this.dispatcher.notifyValue(list);
    }
}
