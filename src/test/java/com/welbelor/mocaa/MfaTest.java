package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** showMFA and checkMFA through MocaaSDK, for a guest. */
@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    private Host host;

    private void startAsGuest() {
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
        MocaaApiResult[] login = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.GUEST, (r, id, email) -> login[0] = r);
        assertTrue(host.await(() -> login[0] != null, 20000));
    }

    /** Opens the MFA page and has it go to the given address, as the page does when the user is done. */
    private int showMfaClosedWith(String close) {
        MocaaResult[] result = {null};
        MocaaSDK.showMFA(host.activity(), r -> result[0] = r);
        assertTrue(host.await(() -> host.dialog() != null, 20000));
        assertTrue(host.link(close));
        assertTrue(host.await(() -> result[0] != null, 20000));
        assertEquals(null, host.dialog());
        return result[0].getResultCode();
    }

    @Test
    public void checkMfaReportsTheAccountsState() throws Exception {
        startAsGuest();
        MocaaApiResult[] result = {null};
        MocaaSDK.checkMFA(host.activity(), r -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
        assertEquals(1, result[0].getServerReturnCode());
        assertEquals(MocaaSDK.getGameAccountNo(), result[0].getResponse().getInt("game_account_no"));
        assertFalse(result[0].getResponse().getBoolean("is_mfa"));
    }

    @Test
    public void showMfaEndsAsThePageCloses() throws Exception {
        startAsGuest();
        assertEquals(1, showMfaClosedWith("wmp://close#result=SUCCESS"));
        assertEquals(100902, showMfaClosedWith("wmp://close#result=CANCEL"));
    }
}
