/*
 * Robolectric tests of MocaaSDK login flows. Each provider type must sign in with the expected
 * partner code and user id; browser types go through a page that Host redirects, and auto and
 * persist logins reuse the last provider. start clears every signed-in account before building a
 * Host, because that state outlives a test. Tests then set up accounts on the provider classes and
 * on Server and call login or loginTapping. Both helpers wait on the listener and drive any page
 * that opens. The other tests cover failed and cancelled sign-ins, a link with a bare %, the
 * invite and agreement pages and blocked accounts, each checked by result code.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.PlayGames;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.microsoft.identity.client.PublicClientApplication;
import com.nhn.android.naverlogin.OAuthLogin;
import com.twitter.sdk.android.core.TwitterCore;
import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Server;

/** login with each type, auto login, persistLogin, a sign-in the user cancels, and the invite, agreement and block pages, through MocaaSDK. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by start; every helper uses its activity, web view and wait methods.
     */
    private Host host;

    /** A fresh start: no one signed in on the stand-ins (their state, like a device's, outlives a test). */
    private void start(Bundle config) {
        GoogleSignIn.setSignedInAccount(null, null);
        LoginManager.setSignedInAccount(null, null, null);
        LoginManager.getInstance().logOut();
        PlayGames.setSignedInPlayer(null, null);
        Server.setWebUser(null, null, null);
        host = new Host();
        // This sign-out goes through a client built on the new Host's activity, so it can only run
        // after the Host exists.
        GoogleSignIn.getClient(host.activity(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Jobs.initialize(host, config);
    }

    /** Logs in with type (null: auto login; persist: persistLogin); a sign-in page opened is made to redirect as it would. */
    private MocaaApiResult login(LoginProviderType type, boolean persist) throws Exception {
        // A one-element array lets the listener lambdas store the result, because captured locals
        // must be effectively final.
        MocaaApiResult[] result = {null};
        if (persist) {
            MocaaSDK.persistLogin(host.activity(), (r, id, email) -> result[0] = r);
        } else if (type == null) {
            MocaaSDK.login(host.activity(), (r, id, email) -> result[0] = r);
        } else {
            MocaaSDK.login(host.activity(), type, (r, id, email) -> result[0] = r);
        }
        // Waits until the listener has answered or a page is on top; only when a page opened
        // without an answer is it made to redirect, and redirect must return non-null.
        if (host.await(() -> result[0] != null || pageOpen(), 20000) && result[0] == null) {
            assertNotNull(host.redirect());
        }
        // The answer can come after the redirect, so it is awaited again; a login that never
        // answers fails here after 20 s.
        assertTrue(host.await(() -> result[0] != null, 20000));
        return result[0];
    }

    /** start, with the invite and agreement pages on in the notice the SDK takes at initialize (and off again for the next test's). */
    private void startWithLoginPages() {
        Server.setLoginPages(true);
        start(GameActivity.config());
        Server.setLoginPages(false);
    }

    /** The page /web/<page> opens on top, and the user taps a link to url there. */
    private void tapOn(String page, String url) {
        assertTrue(host.await(() -> host.webView() != null, 20000));
        // The last loaded URL must contain /web/<page>? so the test fails if a different page
        // opened, before any tap.
        assertTrue(shadowOf(host.webView()).getLastLoadedUrl().contains("/web/" + page + "?"));
        assertTrue(host.link(url));
    }

    private boolean pageOpen() {
        // A page counts as open when another activity is on top or a web view exists.
        return host.top() != host.activity() || host.webView() != null;
    }

    /** A login with type during which the user taps, on each page /web/<page> that opens in turn, a link to its url (page, url, ...). */
    private MocaaApiResult loginTapping(LoginProviderType type, String... pagesAndUrls) {
        MocaaApiResult[] result = {null};
        MocaaSDK.login(host.activity(), type, (r, id, email) -> result[0] = r);
        // Reads the varargs two at a time: the page expected, then the link tapped on it; an odd
        // count throws on the missing last URL.
        for (int i = 0; i < pagesAndUrls.length; i += 2) {
            tapOn(pagesAndUrls[i], pagesAndUrls[i + 1]);
        }
        assertTrue(host.await(() -> result[0] != null, 20000));
        return result[0];
    }

    private void logout() {
        MocaaApiResult[] result = {null};
        MocaaSDK.logout(host.activity(), r -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
    }

    private static void assertPartner(String code, String userId, MocaaApiResult result) throws Exception {
        // The result's toString is the failure message, so a wrong code shows the whole result.
        assertEquals(result.toString(), 1, result.getResultCode());
        JSONObject response = result.getResponse();
        // Joining code and user id with | checks both in one assertion, e.g. PTN004|g1.
        assertEquals(code + "|" + userId, response.getString("partner_code") + "|" + response.getString("partner_user_id"));
    }

    @Test
    public void eachSdkSignInLogsInWithItsProvider() throws Exception {
        start(GameActivity.config());
        // Every SDK provider has an account at the same time; each login below picks its own by
        // type.
        GoogleSignIn.setSignedInAccount("g1", "g1@example.com");
        LoginManager.setSignedInAccount("f1", "f1@example.com", "Fay");
        TwitterCore.setSignedInAccount(77L, "tw", "tw@example.com");
        LineLoginApi.setSignedInAccount("l1", "Lin");
        OAuthLogin.setSignedInAccount("n1", "n1@example.com", "Nick");
        PublicClientApplication.setSignedInAccount("m1", "m1@example.com", "Mo");
        PlayGames.setSignedInPlayer("p1", "code-p1");
        // Each row is type, expected partner code and expected partner user id. Twitter's numeric
        // id 77 comes back as the string "77", and the guest's id is the device's cached UUID.
        Object[][] cases = {{LoginProviderType.GOOGLE, "PTN004", "g1"}, {LoginProviderType.FACEBOOK, "PTN002", "f1"},
                {LoginProviderType.TWITTER, "PTN005", "77"}, {LoginProviderType.LINE, "PTN011", "l1"}, {LoginProviderType.NAVER, "PTN003", "n1"},
                {LoginProviderType.WELBELOR_AD, "PTN999", "m1"}, {LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, "PTN010", "p1"},
                {LoginProviderType.GUEST, "PTN007", MocaaDevice.getCachedUUID()}};
        // These logins run back to back with no logout in between, unlike the browser cases.
        for (Object[] c : cases) {
            assertPartner((String) c[1], (String) c[2], login((LoginProviderType) c[0], false));
        }
    }

    @Test
    public void eachBrowserSignInLogsInThroughItsPage() throws Exception {
        start(GameActivity.config());
        Server.setWebUser("w1", "w1@example.com", "Web");
        Object[][] cases = {{LoginProviderType.APPLE, "PTN015"}, {LoginProviderType.NINTENDO, "PTN014"}, {LoginProviderType.NINTENDO_DEV, "PTN013"},
                {LoginProviderType.WELBELOR_EMAIL, "PTN016"}, {LoginProviderType.WELBELOR_GLOBAL, "PTN008"}, {LoginProviderType.WELBELOR, "PTN001"},
                {LoginProviderType.WELBELOR_JP, "PTN001"}};
        for (Object[] c : cases) {
            assertPartner((String) c[1], "w1", login((LoginProviderType) c[0], false));
            // The logout after each browser login means the next type starts signed out; WELBELOR
            // and WELBELOR_JP both expect PTN001.
            logout();
        }
    }

    /**
     * Browser sign-ins that fail end with 100105: the e-mail page coming back without its result, and a sign-in whose
     * profile the account host refuses even with a refreshed token.
     */
    @Test
    public void failedBrowserSignInsEnd() throws Exception {
        start(GameActivity.config());
        MocaaApiResult[] email = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.WELBELOR_EMAIL, (r, id, mail) -> email[0] = r);
        assertTrue(host.await(() -> host.webView() != null, 20000));
        // The e-mail page returns through the app's scheme with error=access_denied instead of a
        // result, so the login must end with 100105.
        assertTrue(host.link(host.activity().getPackageName() + "://mocaa?error=access_denied"));
        assertTrue(host.await(() -> email[0] != null, 20000));
        assertEquals(100105, email[0].getResultCode());
        Server.setWebUser("w4", "w4@example.com", "Web");
        for (LoginProviderType type : new LoginProviderType[] {LoginProviderType.WELBELOR_GLOBAL, LoginProviderType.WELBELOR, LoginProviderType.WELBELOR_JP}) {
            assertEquals(1, login(type, false).getResultCode());
            // After a first login succeeds, revokeInfo on w4 makes the same type's next login end
            // with 100105; revokeInfo(null) runs before the logout and the next type.
            Server.revokeInfo("w4");
            assertEquals(100105, login(type, false).getResultCode());
            Server.revokeInfo(null);
            logout();
        }
    }

    @Test
    public void customTabsSignInComesBackThroughTheAppLink() throws Exception {
        Bundle config = GameActivity.config();
        // WELBELOR_THIRDPARTY set in the config before start; after the login, the game activity
        // must be back on top.
        config.putBoolean("WELBELOR_THIRDPARTY", true);
        start(config);
        Server.setWebUser("w2", "w2@example.com", "Tab");
        assertPartner("PTN001", "w2", login(LoginProviderType.WELBELOR_JP, false));
        assertTrue(host.top() == host.activity());
    }

    @Test
    public void signInCancelledByTheUserReportsCancel() throws Exception {
        start(GameActivity.config());
        // With no Facebook account and no web user set, both the SDK sign-in and the browser
        // sign-in end with 100202.
        assertEquals(100202, login(LoginProviderType.FACEBOOK, false).getResultCode());
        assertEquals(100202, login(LoginProviderType.APPLE, false).getResultCode());
    }

    /** The sign-in page links to an address with a bare % (not decodable): it opens, and the sign-in goes on. */
    @Test
    public void signInPageLinkWithABarePercentSignOpens() throws Exception {
        start(GameActivity.config());
        Server.setWebUser("w2", "w2@example.com", "Web");
        MocaaApiResult[] result = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.APPLE, (r, id, email) -> result[0] = r);
        assertTrue(host.await(() -> host.webView() != null, 20000));
        // Appending &offer=100% leaves a trailing % that cannot be percent-decoded; the web view
        // must still load exactly that URL.
        String page = shadowOf(host.webView()).getLastLoadedUrl() + "&offer=100%";
        assertTrue(host.link(page));
        assertEquals(page, shadowOf(host.webView()).getLastLoadedUrl());
        // After the odd link, the page's redirect must still complete the Apple sign-in for w2.
        assertNotNull(host.redirect());
        assertTrue(host.await(() -> result[0] != null, 20000));
        assertPartner("PTN015", "w2", result[0]);
    }

    @Test
    public void autoLoginUsesTheSavedProvider() throws Exception {
        start(GameActivity.config());
        GoogleSignIn.setSignedInAccount("g2", "g2@example.com");
        // The first login's game_account_no is kept so the auto login can be shown to return the
        // same account.
        int account = login(LoginProviderType.GOOGLE, false).getResponse().getInt("game_account_no");
        MocaaApiResult again = login(null, false);
        assertPartner("PTN004", "g2", again);
        assertEquals(account, again.getResponse().getInt("game_account_no"));
        assertFalse(again.getResponse().getBoolean("is_new_account"));
        logout();
        // After logout, auto login fails with 100204.
        assertEquals(100204, login(null, false).getResultCode());
    }

    @Test
    public void persistLoginSignsInAgainWithoutItsScreen() throws Exception {
        start(GameActivity.config());
        LoginManager.setSignedInAccount("f3", "f3@example.com", "Fay");
        int account = login(LoginProviderType.FACEBOOK, false).getResponse().getInt("game_account_no");
        // The Facebook account is cleared before persistLogin, so the login must succeed without
        // signing in to Facebook again.
        LoginManager.setSignedInAccount(null, null, null);
        MocaaApiResult again = login(null, true);
        assertPartner("PTN002", "f3", again);
        assertEquals(account, again.getResponse().getInt("game_account_no"));
    }

    @Test
    public void newUserPassesTheInviteAndAgreesThenIsNotAskedAgain() throws Exception {
        startWithLoginPages();
        assertEquals(1, loginTapping(LoginProviderType.GUEST, "invite", "wmp://success", "agreement", "wmp://Agreement?agree=true&night=true").getResultCode());
        JSONObject push = Jobs.call(host, l -> MocaaSDK.getPushNotification(host.activity(), null, l)).getResponse();
        assertTrue(push.getBoolean("push_allow") && push.getBoolean("night_push_allow"));
        // the account exists and agreed: no page opens (login() fails on a page that does not redirect)
        assertPartner("PTN007", MocaaDevice.getCachedUUID(), login(LoginProviderType.GUEST, false));
    }

    @Test
    public void closingTheInvitePageEndsTheLogin() throws Exception {
        startWithLoginPages();
        assertEquals(100214, loginTapping(LoginProviderType.GUEST, "invite", "wmp://close").getResultCode());
    }

    /** The invite page opens, in a new window, a link that no app on the device takes: the page stays. */
    @Test
    public void invitePageLinkNoAppTakesLeavesThePage() throws Exception {
        startWithLoginPages();
        // Without this, starting an activity nothing handles would not throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // starting what nothing takes throws, as on a device
        MocaaApiResult[] result = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.GUEST, (r, id, email) -> result[0] = r);
        assertTrue(host.await(() -> host.webView() != null, 20000));
        // newWindow with a link no app takes must return true and leave the invite page open, so
        // it can still be closed.
        assertTrue(host.newWindow("nosuchapp://open"));
        tapOn("invite", "wmp://close");
        assertTrue(host.await(() -> result[0] != null, 20000));
        assertEquals(100214, result[0].getResultCode());
    }

    /**
     * A blocked account's login opens the block page; closing it ends an auth block with 100213, any other block with the login's
     * answer. Each login again with the same provider gets its own sign-in result, the refused one's provider still current.
     */
    @Test
    public void blockedAccountsLoginEndsAsTheBlockPageCloses() throws Exception {
        start(GameActivity.config());
        GoogleSignIn.setSignedInAccount("g6", "g6@example.com");
        // This game_account_no is the key Server.block is given.
        int account = login(LoginProviderType.GOOGLE, false).getResponse().getInt("game_account_no");
        // With block(account, true), closing the block page ends the login with 100213.
        Server.block(account, true);
        assertEquals(100213, loginTapping(LoginProviderType.GOOGLE, "block_message", "wmp://close").getResultCode());
        // With the three-argument block, closing the page ends with the login's own successful
        // answer for g6.
        Server.block(account, true, false);
        assertPartner("PTN004", "g6", loginTapping(LoginProviderType.GOOGLE, "block_message", "wmp://close"));
        // Once unblocked, login must open no page and return the existing account, not a new one.
        Server.block(account, false);
        MocaaApiResult again = login(LoginProviderType.GOOGLE, false);
        assertPartner("PTN004", "g6", again);
        assertFalse(again.getResponse().getBoolean("is_new_account"));
    }
}
