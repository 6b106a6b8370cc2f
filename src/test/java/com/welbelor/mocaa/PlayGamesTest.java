/*
 * Robolectric tests of MocaaSDK's Play Games calls. start sets the signed-in player, or none when
 * playerId is null, before initialize; connect also requires connectPlayGameService to return 1.
 * Tests call the achievement, leaderboard, screen and video methods through Jobs.call and check
 * result codes. The expected codes are 100201 for a failed connect, and 100602 for calls made
 * while not connected and for captureVideos. The achievements helper puts the load's result code
 * and list into one string, so assertions search it for an id and its step counts.
 */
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


@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * Set by start; all calls use its activity.
     */
    private Host host;

    /** Initializes the SDK (which sets Play Games up from the notice's client id) with the given player signed in. */
    private void start(String playerId) {
        // The auth code is "code-" plus the id, which the SDK's response reports with a WZPGS-
        // prefix; a null id sets no code.
        PlayGames.setSignedInPlayer(playerId, playerId == null ? null : "code-" + playerId);
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
    }

    private MocaaApiResult call(Consumer<MocaaListener.ApiListener> job) {
        return Jobs.call(host, job);
    }

    private String achievements() {
        String[] list = {null};
        // The string is the result code, a space and the achievements' own text, so a successful
        // load starts with "1 ".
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
        // Connecting again returns the same player id and the auth code from start, prefixed
        // WZPGS-.
        assertEquals("WZPGS-code-player1", again.getResponse().getString("auth_code"));
    }

    @Test
    public void connectTheServerRefusesLeavesItNotConnected() {
        start(null);
        // Initialize ran with no player; the empty id is set only afterwards, for the connect
        // call.
        PlayGames.setSignedInPlayer("", "code-none"); // a player id the server can't register
        assertEquals(100201, call(l -> MocaaSDK.connectPlayGameService(host.activity(), l)).getResultCode());
        assertFalse(MocaaSDK.isConnectedPlayGameService());
    }

    @Test
    public void disconnectReportsNotConnected() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.disconnectPlayGameService(host.activity(), l)).getResultCode());
        assertFalse(MocaaSDK.isConnectedPlayGameService());
        // After disconnect, a score submission is refused with 100602.
        assertEquals(100602, call(l -> MocaaSDK.submitLeaderboardScore("board", 1L, l)).getResultCode());
    }

    @Test
    public void achievementChangesWithAndWithoutListenerShowInLoadedAchievements() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.unlockAchievement("unlock-a", l)).getResultCode());
        // Calls without a listener must still take effect: unlock-b ends unlocked, and inc reaches
        // 3 + 4 = 7 steps.
        MocaaSDK.unlockAchievement("unlock-b");
        assertEquals(1, call(l -> MocaaSDK.incrementAchievement("inc", 3, l)).getResultCode());
        MocaaSDK.incrementAchievement("inc", 4);
        assertEquals(1, call(l -> MocaaSDK.setAchievement("set", 2, l)).getResultCode());
        assertTrue(achievements().contains("id=set, steps=2/100"));
        // Setting 7 after 2 must raise the steps to 7/100.
        MocaaSDK.setAchievement("set", 7);
        String loaded = achievements();
        for (String entry : new String[] {"unlock-a, steps=100/100, unlocked=true", "unlock-b, steps=100/100, unlocked=true",
                "inc, steps=7/100, unlocked=false", "set, steps=7/100"}) {
            assertTrue(loaded, loaded.startsWith("1 ") && loaded.contains("id=" + entry));
        }
    }

    @Test
    public void achievementsAndLeaderboardScreensReportWhenClosed() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.displayAchievements(host.activity(), l)).getResultCode());
        assertEquals(1, call(l -> MocaaSDK.displayLeaderboard(host.activity(), "board", l)).getResultCode());
    }

    @Test
    public void submittedScoreIsTheLeaderboardsBest() {
        connect();
        assertEquals(1, call(l -> MocaaSDK.submitLeaderboardScore("board", 1200L, l)).getResultCode());
        // The best score must equal the submitted 1200.
        assertEquals(Long.valueOf(1200L), PlayGames.getBestScore("board"));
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
        // Loading without a connection answers 100602 with an empty list.
        assertTrue(achievements().startsWith("100602 []"));
    }
}
