/*
 * Each time it runs, it hands the stored result and message to the init listener reached through
 * maintenanceCallback.initCallback.listener; the fields are set once in the constructor and never
 * changed.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaResult;

/**
 * Delivers a closed-maintenance result to the init listener, always with isOpen false.
 */
class MaintenanceClosedRunnable implements Runnable {
    final MaintenanceCallback maintenanceCallback;
    final MocaaResult result;
    final String message;

    MaintenanceClosedRunnable(MaintenanceCallback maintenanceCallback, MocaaResult result, String message) {
        this.maintenanceCallback = maintenanceCallback;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run() {
        maintenanceCallback.initCallback.listener.onResult(result, false, message);
    }
}
