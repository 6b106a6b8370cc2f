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
    private Host host;

    private void start() {
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
    }

    @Test
    public void initializeInitsAndStartsTheApm() {
        start();
        assertEquals(host.activity().getPackageName(), OrangeSDK.getAppKey());
        assertEquals(GameActivity.class.getName(), OrangeSDK.getStartedActivity());
    }

    @Test
    public void attributesAreSetAndRemoved() {
        start();
        MocaaSDK.setAttribute("stage", "3");
        MocaaSDK.setAttribute("mode", "hard");
        MocaaSDK.removeAttribute("mode");
        assertEquals("3", OrangeSDK.getAttributes().get("stage"));
        assertFalse(OrangeSDK.getAttributes().containsKey("mode"));
    }

    @Test
    public void customEventIsRecorded() {
        start();
        MocaaSDK.recordCustomEvent("battle", "boss_kill", "dragon");
        assertTrue(OrangeSDK.getEvents().contains(Arrays.asList("battle", "boss_kill", "dragon")));
    }

    @Test
    public void transactionsAndChildTransactionsStartAndFinish() {
        start();
        MocaaSDK.startTransaction("t1", "dungeon");
        MocaaSDK.startChildTransaction("c1", "t1", "load");
        assertEquals("load", OrangeSDK.getOpenTransactions().get("t1/c1"));
        MocaaSDK.finishChildTransaction("c1", "t1");
        MocaaSDK.finishTransaction("t1");
        assertTrue(OrangeSDK.getOpenTransactions().isEmpty());
        assertTrue(OrangeSDK.getFinishedTransactions().get(0).startsWith("t1/c1 load "));
        assertTrue(OrangeSDK.getFinishedTransactions().get(1).startsWith("t1 dungeon "));
    }

    @Test
    public void usernameIsSet() {
        start();
        MocaaSDK.setUsername("hero1");
        assertEquals("hero1", OrangeSDK.getUsername());
    }
}
