/*
 * Declares the hooks a string-answering request reports through; a subclass must implement all
 * three, and the string arrives apart from the status result.
 */
package tv.zalvetra.console.dispatch;

import android.os.Bundle;

/**
 * What a console store calls back with when it answers with a string: the end of the request, its
 * result (status code, error message, bundle) and the string itself.
 */
public abstract class StringResultCallback
{
    public abstract void onFinished();

    public abstract void onResult(int statusCode, String errorMessage, Bundle result);

    public abstract void onString(String value);
}
