/*
 * Passes the command-line commands to ExampleRun through the example.commands property, runs that
 * class with JUnit, prints each failure's trace and exits with 0 on success or 1 otherwise.
 */
package com.welbelor.dragonsword.google.cbt;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example under Robolectric. Each argument is one command, "method arg ...", naming a
 * public static MocaaSDK method (see ExampleRun).
 */
public class ExampleMain {
    public static void main(String[] args) {
        // Arguments are joined by newlines and each ';' also becomes one, so the single argument
        // "a;b" runs a, then b.
        System.setProperty("example.commands", String.join("\n", args).replace(';', '\n'));
        Result result = new JUnitCore().run(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
