/*
 * Robolectric tests of MocaaSDK's partner jobs with multi-login on. Every test starts through
 * startAsGuest, which resets Server, signs everyone out, initializes with SERVICE_CODE SVC999,
 * logs in as a guest and returns that account number. call turns any callback-style SDK method
 * into a blocking wait for its first answer, and api adapts it to ApiListener. Assertions compare
 * the SDK's current account, Server.gameAccountNo lookups by partner code and user id, and the
 * saved list from getAccountInfo. addPartnerOfAnotherAccount sets up the 90130 conflict that the
 * cancel, load and overwrite tests then resolve.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import standin.server.Server;

/** The partner (multi-login) jobs, through MocaaSDK; the server turns multi-login on for service code SVC999. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {
    /**
     * Set by startAsGuest; every helper uses its activity and waits.
     */
    private Host host;

    /** Starts with multi-login on, a server that knows no accounts and no one signed in on the stand-ins, then logs in as a guest. */
    private int startAsGuest() {
        // Reset first so accounts and partner links from earlier tests cannot match this test's
        // lookups.
        Server.reset();
        GoogleSignIn.setSignedInAccount(null, null);
        LoginManager.setSignedInAccount(null, null, null);
        LoginManager.getInstance().logOut();
        host = new Host();
        GoogleSignIn.getClient(host.activity(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Bundle config = GameActivity.config();
        config.putString("SERVICE_CODE", "SVC999");
        Jobs.initialize(host, config);
        return login(LoginProviderType.GUEST);
    }

    private int login(LoginProviderType type) {
        MocaaApiResult[] result = {null};
        MocaaSDK.login(host.activity(), type, (r, id, email) -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
        // Requires server return code 1, then returns the account the SDK now holds, so the number
        // is always the one just logged in.
        assertEquals(result[0].toString(), 1, result[0].getServerReturnCode());
        return MocaaSDK.getGameAccountNo();
    }

    private <T> T call(Consumer<Consumer<T>> job) {
        // result[0] doubles as the done flag, so a job that answers null is never seen and the
        // wait fails after 20 s.
        Object[] result = {null};
        job.accept(r -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
        // The cast is unchecked; T is fixed by the caller's lambda, e.g. MocaaApiResult or
        // MocaaResult.
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    private MocaaApiResult api(Consumer<MocaaListener.ApiListener> job) {
        // done::accept serves as the ApiListener, so api returns the MocaaApiResult the listener
        // receives.
        return call(done -> job.accept(done::accept));
    }

    /** The saved multi-login list as getAccountInfo reports it: "type:user_id" of each entry. */
    private String savedList() throws Exception {
        JSONArray saved = api(l -> MocaaSDK.getAccountInfo(host.activity(), l)).getResponse().getJSONArray("add_partner_user_info");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < saved.length(); i++) {
            // Entries are joined by single spaces as type:user_id, e.g. "google:g5"; an empty list
            // gives an empty string.
            s.append(i > 0 ? " " : "").append(saved.getJSONObject(i).getString("type")).append(':').append(saved.getJSONObject(i).getString("user_id"));
        }
        return s.toString();
    }

    /** f9 signed in with Facebook on account A, logged out; then a guest (account B) adds Facebook: returns {A, B}. */
    private int[] addPartnerOfAnotherAccount() throws Exception {
        startAsGuest();
        LoginManager.setSignedInAccount("f9", "f9@example.com", "Fay");
        int other = login(LoginProviderType.FACEBOOK);
        // The lambda's parameter type is written out so that call can infer T as MocaaApiResult.
        call((Consumer<MocaaApiResult> done) -> MocaaSDK.logout(host.activity(), done::accept));
        int mine = login(LoginProviderType.GUEST);
        MocaaApiResult added = api(l -> MocaaSDK.addPartner(host.activity(), LoginProviderType.FACEBOOK, l));
        // Facebook f9 already belongs to account A, so adding it to B answers 90130 and names A's
        // game_account_no.
        assertEquals(90130, added.getServerReturnCode());
        assertEquals(other, added.getResponse().getInt("game_account_no"));
        return new int[] {other, mine};
    }

    @Test
    public void addPartnerLinksItAndSavesItInPlaceOfTheGuest() throws Exception {
        startAsGuest();
        GoogleSignIn.setSignedInAccount("g5", "g5@example.com");
        MocaaApiResult added = api(l -> MocaaSDK.addPartner(host.activity(), LoginProviderType.GOOGLE, l));
        assertEquals(1, added.getServerReturnCode());
        // The server now maps Google g5 to this account, and the saved list holds google:g5 alone,
        // with no guest entry.
        assertEquals(MocaaSDK.getGameAccountNo(), Server.gameAccountNo("PTN004", "g5"));
        assertEquals("google:g5", savedList());
        // Adding the same provider a second time is refused with 100208.
        assertEquals(100208, api(l -> MocaaSDK.addPartner(host.activity(), LoginProviderType.GOOGLE, l)).getResultCode());
    }

    /** Auto login tries the saved partners; a later round in which every one fails still answers. */
    @Test
    public void autoLoginAnswersEachRound() throws Exception {
        startAsGuest();
        GoogleSignIn.setSignedInAccount("g7", "g7@example.com");
        assertEquals(1, api(l -> MocaaSDK.addPartner(host.activity(), LoginProviderType.GOOGLE, l)).getServerReturnCode());
        MocaaApiResult first = call(done -> MocaaSDK.login(host.activity(), (r, id, email) -> done.accept(r)));
        assertEquals(1, first.getServerReturnCode());
        // Google is signed out in both ways, so the saved partner cannot sign in; the second auto
        // login must still answer, with 100207.
        GoogleSignIn.setSignedInAccount(null, null);
        GoogleSignIn.getClient(host.activity(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        MocaaApiResult again = call(done -> MocaaSDK.login(host.activity(), (r, id, email) -> done.accept(r)));
        assertEquals(100207, again.getResultCode());
    }

    @Test
    public void getAddedPartnersListsTheAccountsPartners() throws Exception {
        int account = startAsGuest();
        MocaaApiResult listed = api(l -> MocaaSDK.getAddedPartners(host.activity(), l));
        // A fresh guest account has exactly one partner, PTN007.
        assertEquals(1, listed.getResponse().getInt("total_count"));
        assertEquals("PTN007", listed.getResponse().getJSONArray("items").getJSONObject(0).getString("partner_code"));
        assertEquals(account, listed.getResponse().getInt("game_account_no"));
    }

    @Test
    public void changePartnerMovesTheAccountToTheNewPartner() throws Exception {
        int account = startAsGuest();
        String guest = MocaaDevice.getCachedUUID();
        GoogleSignIn.setSignedInAccount("g6", "g6@example.com");
        MocaaApiResult changed = call(done -> MocaaSDK.changePartner(host.activity(), LoginProviderType.GOOGLE, (r, id, email) -> done.accept(r)));
        assertEquals(1, changed.getServerReturnCode());
        assertEquals(account, Server.gameAccountNo("PTN004", "g6"));
        // The guest id must now give game account number 0 at the server.
        assertEquals(0, Server.gameAccountNo("PTN007", guest));
    }

    @Test
    public void partnerOfAnotherAccountCancelledLeavesBothAsTheyWere() throws Exception {
        int[] accounts = addPartnerOfAnotherAccount();
        MocaaResult cancelled = call(done -> MocaaSDK.cancelPartner(host.activity(), done::accept));
        assertEquals(1, cancelled.getResultCode());
        // Cancelling leaves f9 on A, keeps B as the current account and restores the guest entry
        // as the only saved one.
        assertEquals(accounts[0], Server.gameAccountNo("PTN002", "f9"));
        assertEquals(accounts[1], MocaaSDK.getGameAccountNo());
        assertEquals("guest:" + MocaaDevice.getCachedUUID(), savedList());
    }

    @Test
    public void loadPartnerSwitchesToTheAccountThePartnerIsOn() throws Exception {
        int[] accounts = addPartnerOfAnotherAccount();
        MocaaResult loaded = call(done -> MocaaSDK.loadPartner(host.activity(), accounts[0], done::accept));
        assertEquals(1, loaded.getResultCode());
        // Loading makes A the current account, and the saved list becomes facebook:f9 alone.
        assertEquals(accounts[0], MocaaSDK.getGameAccountNo());
        assertEquals("facebook:f9", savedList());
    }

    @Test
    public void overwritePartnerMovesThePartnerToThisAccount() throws Exception {
        int[] accounts = addPartnerOfAnotherAccount();
        assertEquals(1, api(l -> MocaaSDK.overwritePartner(host.activity(), l)).getServerReturnCode());
        // Overwriting moves f9 to B and keeps B current.
        assertEquals(accounts[1], Server.gameAccountNo("PTN002", "f9"));
        assertEquals(accounts[1], MocaaSDK.getGameAccountNo());
    }
}
