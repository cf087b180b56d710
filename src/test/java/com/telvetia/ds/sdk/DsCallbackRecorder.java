/*
 * Records each SDK callback into thread-safe lists that tests read while callbacks are still
 * arriving, and lets a test poll a list until an element matches. Recognition errors and dialog
 * errors share one errors list.
 */
package com.telvetia.ds.sdk;

import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.sdk.proxy.IDsCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The car app's side of IDsCallback in the tests: keeps every callback and waits for one.
 */
public class DsCallbackRecorder implements IDsCallback {
    /**
     * Copy-on-write lists let callbacks add entries from SDK threads while a test iterates,
     * without ConcurrentModificationException.
     */
    public final List<DsResponse> responses = new CopyOnWriteArrayList<>();
    public final List<String> finished = new CopyOnWriteArrayList<>();
    public final List<AsrRecognizeResult> recognized = new CopyOnWriteArrayList<>();
    public final List<ErrorResponse> errors = new CopyOnWriteArrayList<>();

    @Override
    public void onDsRecognizeResult(AsrRecognizeResult result, boolean isFinishRecognize) {
        recognized.add(result);
    }

    @Override
    public void onDsRecognizeError(ErrorResponse errorResponse) {
        errors.add(errorResponse);
    }

    @Override
    public void onDsResponse(DsResponse dsResponse) {
        responses.add(dsResponse);
    }

    @Override
    public void onDsResponseFinished(String reqId) {
        finished.add(reqId);
    }

    @Override
    public void onDsError(ErrorResponse errorResponse) {
        errors.add(errorResponse);
    }

    /** waits up to the given time for an element of the list that the test accepts */
    public static <T> T await(List<T> list, Predicate<T> test, long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while loop checks the list at least once, even for a zero or negative wait. Between
        // passes it sleeps 20 ms.
        do {
            for (T item : list) {
                if (test.test(item)) {
                    return item;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns null, the same result as a timeout.
                Thread.currentThread().interrupt();
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public DsResponse awaitResponse(String reqId, Predicate<DsResponse> test) {
        // Only responses with this request id count, and the test is applied only to those. The
        // wait is fixed at 8 seconds, and a null reqId throws.
        return await(responses, r -> reqId.equals(r.reqId) && test.test(r), 8000);
    }
}
