/*
 * Stand-in, not the console SDK: the SDK cannot be had, so this interface stands for its listener
 * type with only the members that tv.zalvetra.console.dispatch calls. It is a store's listener that
 * receives callbacks on the main thread; nothing here grants a purchase.
 */
package tv.zalvetra.console.api;

import android.os.Bundle;

public interface ResponseListener {
    /** The request has finished. */
    void onFinished();

    /** The request's result: its status code, its error message and the bundle that came with it. */
    void onResult(int statusCode, String errorMessage, Bundle result);

    /** The value the request answered with: a list or a string. */
    void onValue(Object value);
}
