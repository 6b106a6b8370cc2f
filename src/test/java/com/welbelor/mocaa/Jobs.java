/*
 * Holds the two waits the tests share. initialize starts MocaaSDK and blocks until its callback
 * fires; call hands a job an ApiListener and blocks until that listener gets a result. Both keep
 * the result in a one-element array and fail the test if nothing arrives within the 20000 limit of
 * host.await.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.function.Consumer;

/** The game's two common steps in a test: initialize the SDK, and run a job and wait for its answer. */
public final class Jobs {
    private Jobs() {
    }

    public static MocaaResult initialize(Host host, Bundle config) {
        MocaaResult[] init = {null};
        MocaaSDK.initialize(host.activity(), config, (result, isOpen, message) -> init[0] = result);
        assertTrue(host.await(() -> init[0] != null, 20000));
        return init[0];
    }

    public static MocaaApiResult call(Host host, Consumer<MocaaListener.ApiListener> job) {
        MocaaApiResult[] result = {null};
        job.accept(r -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
        return result[0];
    }
}
