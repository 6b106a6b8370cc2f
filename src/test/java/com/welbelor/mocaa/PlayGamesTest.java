package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGames;
import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private Host host;

    /** Initializes the SDK (which sets Play Games up from the notice's client id) with the given player signed in. */
    private void start(String playerId) {
        PlayGames.setSignedInPlayer(playerId, playerId == null ? null : "code-" + playerId);
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
    }

    private MocaaApiResult call(Consumer<MocaaListener.ApiListener> job) {
        return Jobs.call(host, job);
    }

    private String achievements() {
        String[] list = {null};
        MocaaSDK.loadAchievements(host.activity(), (result, achievements) -> list[0] = result.getResultCode() + " " + achievements);
        assertTrue(host.await(() -> list[0] != null, 20000));
        return list[0];
    }

    private void connect() {
        start("player1");
        assertEquals(1, call(l -> MocaaSDK.connectPlayGameService(host.activity(), l)).getResultCode());
    }

    @Test
    public void connectRegistersThePlayerAndReportsConnected() throws Exception {
        connect();
        assertTrue(MocaaSDK.isConnectedPlayGameService());
        MocaaApiResult again = call(l -> MocaaSDK.connectPlayGameService(host.activity(), l));
        assertEquals("player1", again.getResponse().getString("player_id"));
        assertEquals("WZPGS-code-player1", again.getResponse().getString("auth_code"));
    }

    @Test
    public void connectTheServerDoesNotAnswerLeavesItNotConnected() {
        int before = Server.calls().size();
        start(null);
        PlayGames.setSignedInPlayer("player2", "code-player2");
        // the answer to the sign-in, after init's last log, does not decrypt
        assertTrue(host.await(() -> Server.calls().subList(before, Server.calls().size()).toString().contains("/log/device"), 20000));
        Server.corruptNextResponse();
        assertEquals(100104, call(l -> MocaaSDK.connectPlayGameService(host.activity(), l)).getResultCode());
        assertFalse(MocaaSDK.isConnectedPlayGameService());
    }

    @Test
    public void disconnectReportsNotConnected() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.disconnectPlayGameService(host.activity(), l)).getResultCode());
        assertFalse(MocaaSDK.isConnectedPlayGameService());
    }

    @Test
    public void unlockWithAndWithoutListenerShowsInLoadedAchievements() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.unlockAchievement("unlock-a", l)).getResultCode());
        MocaaSDK.unlockAchievement("unlock-b");
        String loaded = achievements();
        assertTrue(loaded, loaded.startsWith("1 ") && loaded.contains("id=unlock-a, steps=100/100, unlocked=true")
                && loaded.contains("id=unlock-b, steps=100/100, unlocked=true"));
    }

    @Test
    public void incrementWithAndWithoutListenerAddsSteps() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.incrementAchievement("inc", 3, l)).getResultCode());
        MocaaSDK.incrementAchievement("inc", 4);
        assertTrue(achievements().contains("id=inc, steps=7/100, unlocked=false"));
    }

    @Test
    public void incrementPastTheTotalStopsAtTheTotalAndUnlocks() {
        connect();
        PlayGames.setAchievementTotalSteps("inc-past", 5);
        assertEquals(1, call(l -> MocaaSDK.incrementAchievement("inc-past", 10, l)).getResultCode());
        assertTrue(achievements().contains("id=inc-past, steps=5/5, unlocked=true"));
    }

    @Test
    public void setWithAndWithoutListenerSetsSteps() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.setAchievement("set", 2, l)).getResultCode());
        assertTrue(achievements().contains("id=set, steps=2/100"));
        MocaaSDK.setAchievement("set", 7);
        assertTrue(achievements().contains("id=set, steps=7/100"));
    }

    @Test
    public void achievementsAndLeaderboardScreensReportWhenClosed() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.displayAchievements(host.activity(), l)).getResultCode());
        assertEquals(1, call(l -> MocaaSDK.displayLeaderboard(host.activity(), "board", l)).getResultCode());
    }

    @Test
    public void submitScoreReportsSuccess() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.submitLeaderboardScore("board", 1200L, l)).getResultCode());
    }

    @Test
    public void captureVideosReportsNoVideosClient() {
        connect();
        assertEquals(100602, call(l -> MocaaSDK.captureVideos(host.activity(), l)).getResultCode());
    }

    @Test
    public void withNoPlayerConnectFailsAndAchievementsAreRefused() {
        start(null);
        assertFalse(MocaaSDK.isConnectedPlayGameService());
        assertEquals(100201, call(l -> MocaaSDK.connectPlayGameService(host.activity(), l)).getResultCode());
        assertEquals(100602, call(l -> MocaaSDK.unlockAchievement("refused", l)).getResultCode());
        assertTrue(achievements().startsWith("100602 []"));
    }
}
