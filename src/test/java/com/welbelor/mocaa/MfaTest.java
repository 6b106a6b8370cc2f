/*
 * Robolectric tests of MocaaSDK's MFA calls for a guest account. startAsGuest builds a Host,
 * initializes and logs in as a guest, so getGameAccountNo has a value before checkMFA or showMFA
 * runs. checkMFA's response is compared with the MFA flag set on Server. showMFA is driven by
 * waiting for its dialog and following a close link whose fragment carries the outcome.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Server;

/** showMFA and checkMFA through MocaaSDK, for a guest. */
@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    private Host host;

    private void startAsGuest() {
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
        MocaaApiResult[] login = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.GUEST, (r, id, email) -> login[0] = r);
        // Only waits for an answer; the guest login's result code is not checked.
        assertTrue(host.await(() -> login[0] != null, 20000));
    }

    /** Opens the MFA page and has it go to the given address, as the page does when the user is done. */
    private int showMfaClosedWith(String close) {
        MocaaResult[] result = {null};
        MocaaSDK.showMFA(host.activity(), r -> result[0] = r);
        // The MFA page is shown in a dialog, so the link is only followed once the dialog exists.
        assertTrue(host.await(() -> host.dialog() != null, 20000));
        assertTrue(host.link(close));
        assertTrue(host.await(() -> result[0] != null, 20000));
        // The dialog must be gone once the listener has answered.
        assertEquals(null, host.dialog());
        return result[0].getResultCode();
    }

    /** The server's MFA state of the account: off, then on with its MFA page. */
    @Test
    public void checkMfaReportsTheAccountsState() throws Exception {
        startAsGuest();
        JSONObject off = Jobs.call(host, l -> MocaaSDK.checkMFA(host.activity(), l)).getResponse();
        assertEquals(MocaaSDK.getGameAccountNo(), off.getInt("game_account_no"));
        assertFalse(off.getBoolean("is_mfa"));
        // Turning MFA on at the server for this account must make is_mfa true and add an mfa_url
        // ending in /web/mfa?game_account_no=<account>.
        Server.setMfa(MocaaSDK.getGameAccountNo(), true);
        JSONObject on = Jobs.call(host, l -> MocaaSDK.checkMFA(host.activity(), l)).getResponse();
        assertTrue(on.getBoolean("is_mfa"));
        assertTrue(on.getString("mfa_url"), on.getString("mfa_url").endsWith("/web/mfa?game_account_no=" + MocaaSDK.getGameAccountNo()));
    }

    @Test
    public void showMfaEndsAsThePageCloses() throws Exception {
        startAsGuest();
        // result=SUCCESS in the fragment must give 1 and result=CANCEL 100902, both for the same
        // signed-in guest.
        assertEquals(1, showMfaClosedWith("wmp://close#result=SUCCESS"));
        assertEquals(100902, showMfaClosedWith("wmp://close#result=CANCEL"));
    }
}
