/*
 * Declares the hooks a list-answering request reports through; a subclass implements all three,
 * and the list arrives untyped as a raw List.
 */
package tv.zalvetra.console.dispatch;

import android.os.Bundle;

import java.util.List;

/**
 * What a console store calls back with when it answers with a list: the end of the request, its
 * result (status code, error message, bundle) and the list itself.
 */
public abstract class ListResultCallback
{
    public abstract void onFinished();

    public abstract void onResult(int statusCode, String errorMessage, Bundle result);

    public abstract void onList(List list);
}
