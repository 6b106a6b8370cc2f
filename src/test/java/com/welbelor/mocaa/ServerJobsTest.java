/*
 * Runs MocaaSDK's platform server jobs against Server, and reads back Server's recorded calls,
 * logs, uploads and accounts. Each test begins with freshStart, which empties Server and the SDK's
 * login state and config. start() initializes with the game's config, and login() signs in a
 * guest. Jobs go through call(). paths() turns Server.calls() into bare endpoint paths, and log()
 * polls for a logged entry, so the assertions can name endpoints and log slots directly.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import standin.server.Server;

/** The platform server jobs, through MocaaSDK against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private Host host;
    /**
     * Holds result, isOpen and message from the initialize callback; it stays null until that
     * callback fires, which is what start() and the maintenance tests wait on.
     */
    private Object[] init;

    /** A fresh start of the app (no login, config built from this run's bundle) against a server that knows nothing. */
    @Before
    public void freshStart() {
        // Reset first, so accounts, logs and maintenance state from earlier tests are gone.
        Server.reset();
        host = new Host();
        // The SDK object that getSdk() returns outlives each test; without clearing it, a test
        // could begin logged in or with the last test's config.
        MocaaSDK.getSdk().clearLoginState(false);
        MocaaSDK.getSdk().config = null;
    }

    /**
     * Doesn't wait, so maintenance tests can work with the page before init arrives.
     */
    private void start(Bundle config) {
        MocaaSDK.initialize(host.activity(), config, (result, isOpen, message) -> init = new Object[] {result, isOpen, message});
    }

    private void start() {
        start(GameActivity.config());
        assertTrue(host.await(() -> init != null, 20000));
    }

    private MocaaApiResult call(Consumer<MocaaListener.ApiListener> job) {
        return Jobs.call(host, job);
    }

    /**
     * Asserts a server return code of 1 and returns the whole result, for callers that read
     * game_account_no or partner_user_id.
     */
    private MocaaApiResult login() {
        MocaaApiResult[] result = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.GUEST, (r, userId, email) -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
        assertEquals(1, result[0].getServerReturnCode());
        return result[0];
    }

    private static List<String> paths() {
        // Each call string ends with its path after the last space, and a leading /v4/ becomes /;
        // for example "GET h /v4/oauth/token" gives "/oauth/token".
        return Server.calls().stream().map(c -> c.substring(c.lastIndexOf(' ') + 1).replaceFirst("^/v4/", "/")).collect(Collectors.toList());
    }

    private JSONObject log(String path, String secondaryCode) {
        JSONObject[] found = {null};
        // Polls for up to 20000 ms for the first log with the path and, when secondaryCode isn't
        // null, that secondary_code. The assignment inside the lambda records the match. On
        // timeout it returns null, and the caller's optString then throws NullPointerException.
        host.await(() -> (found[0] = Server.logs().stream().filter(l -> l.optString("path").equals(path)
                && (secondaryCode == null || secondaryCode.equals(l.optString("secondary_code")))).findFirst().orElse(null)) != null, 20000);
        return found[0];
    }

    @Test
    public void initializeFetchesTokenNoticeAndStoreAndLogsTheDevice() {
        start();
        assertEquals(1, ((MocaaResult) init[0]).getResultCode());
        assertEquals(true, init[1]);
        assertTrue(MocaaSDK.isInitialized());
        assertEquals("en", MocaaSDK.getSdk().getDefaultLanguageCode()); // the notice's URL section was taken
        // containsAll doesn't check the order of the calls, only that all three were made.
        assertTrue(paths().containsAll(List.of("/oauth/token", "/contents/start", "/billing/product-list")));
        // log() polls, so the device log may arrive after the init callback.
        assertFalse(log("/log/device", null).optString("device_model").isEmpty());
    }

    @Test
    public void initializeUnderMaintenanceShowsThePageThenReportsClosed() {
        Bundle config = GameActivity.config();
        // The page is opened and Server reports maintenance; start(config) doesn't wait, because
        // init answers only after the page closes.
        config.putBoolean("MAINTENANCE_WEBVIEW_OPEN", true);
        Server.setMaintenance(true, "back at noon");
        start(config);
        assertTrue(host.await(() -> host.top() instanceof com.welbelor.mocaa.ui.ModalWebViewActivity, 20000));
        // Pressing close on the maintenance page is what lets initialize answer.
        host.top().findViewById(R.id.btnCloseWebView).performClick();
        assertTrue(host.await(() -> init != null, 20000));
        assertEquals(100803, ((MocaaResult) init[0]).getResultCode());
        assertEquals(false, init[1]);
        assertEquals("back at noon", init[2]);
        // No /contents/start call, so initialization stopped before the contents step.
        assertFalse(paths().contains("/contents/start"));
    }

    @Test
    public void guestLoginGetsAnAccountAndTheSameOneAgainOnThisDevice() throws Exception {
        start();
        MocaaApiResult first = login();
        int account = first.getResponse().getInt("game_account_no");
        assertTrue(account > 0);
        assertEquals(account, MocaaSDK.getGameAccountNo());
        // The cast of l::onResult adapts the job's ApiListener to a LogoutListener and picks that
        // logout overload.
        call(l -> MocaaSDK.logout(host.activity(), (MocaaListener.LogoutListener) l::onResult));
        MocaaApiResult second = login();
        assertEquals(account, second.getResponse().getInt("game_account_no"));
        // The same account, not marked as new, shows that the guest identity survives a logout on
        // this device.
        assertFalse(second.getResponse().getBoolean("is_new_account"));
    }

    @Test
    public void getAccountInfoAnswersForTheLoggedInAccount() throws Exception {
        start();
        login();
        MocaaApiResult me = call(l -> MocaaSDK.getAccountInfo(host.activity(), l));
        assertEquals(1, me.getServerReturnCode());
        assertEquals(MocaaSDK.getGameAccountNo(), me.getResponse().getInt("game_account_no"));
        assertEquals("PTN007", me.getResponse().getString("partner_type"));
    }

    @Test
    public void eachLogoutFormEndsTheSession() {
        start();
        login();
        // A login comes before each form, because every logout ends the session that the next form
        // needs.
        MocaaApiResult plain = call(l -> MocaaSDK.logout(host.activity(), (MocaaListener.LogoutListener) l::onResult));
        login();
        MocaaApiResult byAccount = call(l -> MocaaSDK.logout(host.activity(), MocaaSDK.getGameAccountNo(), l));
        login();
        MocaaApiResult byType = call(l -> MocaaSDK.logout(host.activity(), LoginProviderType.GUEST, l));
        for (MocaaApiResult r : new MocaaApiResult[] {plain, byAccount, byType}) {
            assertEquals(1, r.getResultCode());
            assertEquals(1, r.getServerReturnCode());
        }
        // Exactly three logout calls: one per form, none repeated.
        assertEquals(3, paths().stream().filter("/user/logout"::equals).count());
        assertEquals(null, MocaaSDK.getSdk().getCurrentAuth());
    }

    @Test
    public void disconnectUnlinksTheGuestFromItsAccount() throws Exception {
        start();
        String guest = login().getResponse().getString("partner_user_id");
        // A non-zero account number means the guest is linked before the disconnect; 0 afterwards
        // means it is unlinked.
        assertNotEquals(0, Server.gameAccountNo("PTN007", guest));
        MocaaApiResult r = call(l -> MocaaSDK.disconnect(host.activity(), (MocaaListener.DisconnectListener) l::onResult));
        assertEquals(1, r.getServerReturnCode());
        assertEquals(0, Server.gameAccountNo("PTN007", guest));
        assertEquals(null, MocaaSDK.getSdk().getCurrentAuth());
    }

    @Test
    public void disconnectBeforeLoginIsRefusedWithoutAsking() {
        start();
        MocaaApiResult r = call(l -> MocaaSDK.disconnect(host.activity(), (MocaaListener.DisconnectListener) l::onResult));
        // The result is 100103 with no /user/disconnect call, so the refusal is decided without
        // the server.
        assertEquals(100103, r.getResultCode());
        assertFalse(paths().contains("/user/disconnect"));
    }

    @Test
    public void checkMaintenanceAsksTheMaintenanceServer() throws Exception {
        Bundle config = GameActivity.config();
        config.putBoolean("MAINTENANCE_WEBVIEW_OPEN", true);
        // Initialize runs before maintenance is switched on, so init succeeds; only the later
        // check sees maintenance.
        start(config);
        assertTrue(host.await(() -> init != null, 20000));
        Server.setMaintenance(true, "back at noon");
        Server.setMaintenanceClock(1700000000500L); // its current_datetime ends in 20.5000000Z
        MocaaApiResult r = call(l -> MocaaSDK.checkMaintenance(host.activity(), (MocaaListener.CheckMaintenanceListener) l::onResult));
        assertEquals(1, r.getResultCode());
        assertEquals("back at noon", r.getResponse().getString("message"));
        assertFalse(r.getResponse().getBoolean("is_open"));
        // The full call string shows the check went to the maintenance host and service path.
        assertTrue(Server.calls().contains("GET kr-maintenance.welbelor.com /v1/dragonsword-android"));
    }

    @Test
    public void aDeviceOnAMaintenancePassListIsLetThrough() throws Exception {
        // commit() writes the identifier synchronously, so it is stored before initialize runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("MOCAA_UUID", "PASSED0001").commit();
        Server.setMaintenance(true, "back at noon");
        Server.setMaintenancePass(null, "PASSED0001");
        Bundle config = GameActivity.config();
        config.putBoolean("MAINTENANCE_WEBVIEW_OPEN", true);
        start(config);
        assertTrue(host.await(() -> init != null, 20000));
        // The stored identifier is on the pass list, so init answers 1 despite maintenance.
        assertEquals(1, ((MocaaResult) init[0]).getResultCode()); // no maintenance page
        // Now only the advertising id passes, so the justCheck answer of is_open true shows that
        // either identifier is enough.
        Server.setMaintenancePass(MocaaDevice.getAdvertisingId(), null);
        MocaaApiResult r = call(l -> new MocaaMaintenance(false).justCheck(MocaaSDK.getSdk().getConfig(), l));
        assertEquals(1, r.getResultCode());
        assertTrue(r.getResponse().getBoolean("is_open"));
    }

    @Test
    public void gameLogPutsTheGameFieldsInTheirSlots() {
        start();
        MocaaApiResult r = call(l -> MocaaSDK.gameLog(host.activity(), "stage", "clear", "stage 3 in 41s", l));
        assertEquals(1, r.getServerReturnCode());
        JSONObject sent = log("/log/game", null);
        // The three arguments land in primary_code, secondary_code and content, and level is
        // always INFO.
        assertEquals("stage", sent.optString("primary_code"));
        assertEquals("clear", sent.optString("secondary_code"));
        assertEquals("INFO", sent.optString("level"));
        assertEquals("stage 3 in 41s", sent.optString("content"));
    }

    @Test
    public void uploadBinaryStoresTheFileUnderTheServiceCode() {
        start();
        MocaaApiResult r = call(l -> MocaaSDK.uploadBinary(host.activity(), "save.dat", "aGVsbG8=", l));
        assertEquals(1, r.getServerReturnCode());
        // The content argument is Base64, and Server holds the decoded bytes under the DS/ prefix
        // followed by the file name.
        assertEquals("hello", new String(Server.uploads().get("DS/save.dat")));
    }

    @Test
    public void bannerLogReachesThePlatformLog() throws Exception {
        start();
        // No listener; log() polls until the platform log shows up.
        MocaaSDK.writePlatformLogByBannerInfo(host.activity(), 7, "B7", "click", null);
        JSONObject sent = log("/log/platform", "BANNER");
        assertEquals("CONTENTS", sent.optString("primary_code"));
        assertEquals("BANNER", sent.optString("secondary_code"));
        // content is a JSON string nested inside the log, so it is parsed a second time.
        JSONObject content = new JSONObject(sent.getString("content"));
        assertEquals("click", content.getString("type"));
        assertEquals(7, content.getJSONObject("ext").getInt("banner_id"));
        assertEquals("B7", content.getJSONObject("ext").getString("banner_code"));
    }
}
