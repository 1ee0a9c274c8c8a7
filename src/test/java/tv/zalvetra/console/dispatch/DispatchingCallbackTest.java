/*
 * Checks that the Dispatching list and string callbacks, called from a separate 'store' thread,
 * reach the listener only when the main looper runs, on the main thread and in call order. The
 * listener records each call together with a thread or looper check, so the final list shows both
 * the order and the thread.
 */
package tv.zalvetra.console.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zalvetra.console.api.ResponseListener;

@RunWith(RobolectricTestRunner.class)
public class DispatchingCallbackTest {

    private final List<Object> received = new ArrayList<>();

    private final ResponseListener listener = new ResponseListener() {
        public void onFinished() {
            received.add("finished on " + Thread.currentThread().getName());
        }

        public void onResult(int statusCode, String errorMessage, Bundle result) {
            // The last element is true only when the call runs on the main looper.
            received.add(Arrays.asList(statusCode, errorMessage, result, Looper.myLooper() == Looper.getMainLooper()));
        }

        public void onValue(Object value) {
            received.add(value);
        }
    };

    @Test
    public void listAndStringResultsReachTheListenerOnTheMainLooperInOrder() throws InterruptedException {
        Bundle bundle = new Bundle();
        bundle.putString("product", "coins_100");
        List<String> products = Arrays.asList("coins_100", "coins_500");
        DispatchingListResultCallback listCallback = new DispatchingListResultCallback(listener);
        DispatchingStringResultCallback stringCallback = new DispatchingStringResultCallback(listener);
        String mainThread = Thread.currentThread().getName();

        Thread store = new Thread(() -> {
            listCallback.onResult(3, "declined", bundle);
            listCallback.onList(products);
            stringCallback.onString("receipt-42");
            stringCallback.onResult(0, null, null);
            listCallback.onFinished();
            stringCallback.onFinished();
        }, "store");
        store.start();
        // join ensures all six calls have been made before the check that none was delivered.
        store.join();
        assertTrue("nothing reaches the listener before the main looper runs", received.isEmpty());

        // idle runs every message posted to the main looper, delivering the six calls in order.
        shadowOf(Looper.getMainLooper()).idle();

        // onList and onString hand their values through unchanged, and both onFinished calls run
        // on the test's own thread, which is the main looper's thread here.
        assertEquals(Arrays.asList(
                Arrays.asList(3, "declined", bundle, true),
                products,
                "receipt-42",
                Arrays.asList(0, null, null, true),
                "finished on " + mainThread,
                "finished on " + mainThread), received);
    }
}
