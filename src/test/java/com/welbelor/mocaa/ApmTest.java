/*
 * Checks that MocaaSDK's attribute, custom event, transaction and username calls arrive at
 * OrangeSDK after an initialize, by reading back what OrangeSDK recorded. One test makes all the
 * calls in order: "mode" is set and then removed, and the child transaction finishes before its
 * parent, so the assertions cover removal and nested transactions.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.orange.OrangeSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The APM calls reach the APM SDK (its stand-in) through OrangeSdkProxy. */
@RunWith(RobolectricTestRunner.class)
public class ApmTest {
    @Test
    public void apmCallsReachTheApm() {
        Host host = new Host();
        Jobs.initialize(host, GameActivity.config());
        MocaaSDK.setAttribute("stage", "3");
        MocaaSDK.setAttribute("mode", "hard");
        MocaaSDK.removeAttribute("mode");
        MocaaSDK.recordCustomEvent("battle", "boss_kill", "dragon");
        MocaaSDK.startTransaction("t1", "dungeon");
        MocaaSDK.startChildTransaction("c1", "t1", "load");
        MocaaSDK.finishChildTransaction("c1", "t1");
        MocaaSDK.finishTransaction("t1");
        MocaaSDK.setUsername("hero1");
        // Initialize must register the package name as the app key and start tracking with the
        // game's activity class.
        assertEquals(host.activity().getPackageName(), OrangeSDK.getAppKey());
        assertEquals(GameActivity.class.getName(), OrangeSDK.getStartedActivity());
        assertEquals("3", OrangeSDK.getAttributes().get("stage"));
        assertFalse(OrangeSDK.getAttributes().containsKey("mode"));
        assertTrue(OrangeSDK.getEvents().contains(Arrays.asList("battle", "boss_kill", "dragon")));
        String finished = OrangeSDK.getFinishedTransactions().toString();
        // Each finished transaction prints as parent/child or name, then its label, then more
        // text, hence the trailing space in each match.
        assertTrue(finished, finished.contains("t1/c1 load ") && finished.contains("t1 dungeon "));
        assertEquals("hero1", OrangeSDK.getUsername());
    }
}
