/*
 * Robolectric tests of the request rules in MocaaSDK, checked against the scripted Server through
 * the ordered paths it received. Each test first resets the server and the login state; start runs
 * a full initialize, and login signs in a guest when a test needs an account. pathsSince slices
 * Server.calls() from an index taken just before a step, so each assertion sees only the requests
 * that step caused.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import standin.server.Server;

/** The rules every MAPI request rests on: token, retry on 401, body crypto, return codes. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    private Host host;

    @Before
    public void freshStart() {
        // Server state and the SDK's login state both outlive a test, so both are cleared before
        // each one.
        Server.reset();
        host = new Host();
        MocaaSDK.getSdk().clearLoginState(false);
    }

    /** Starts the SDK as a new process would (config read again from the preferences) and waits until init is done. */
    private void start() {
        MocaaSDK.getSdk().config = null;
        int before = Server.calls().size();
        // One-element array because a lambda can only capture effectively final locals; the
        // callback writes its result into slot 0.
        Object[] init = {null};
        MocaaSDK.initialize(host.activity(), GameActivity.config(), (result, isOpen, message) -> init[0] = result);
        // Waiting for /log/device as well keeps that request out of the next step's pathsSince
        // slice.
        assertTrue(host.await(() -> init[0] != null && pathsSince(before).contains("/log/device"), 20000));
    }

    private static List<String> pathsSince(int index) {
        List<String> calls = Server.calls();
        return calls.subList(index, calls.size()).stream()
                .map(c -> c.substring(c.lastIndexOf(' ') + 1).replaceFirst("^/v4/", "/")).collect(Collectors.toList());
    }

    private MocaaApiResult call(Consumer<MocaaListener.ApiListener> job) {
        return Jobs.call(host, job);
    }

    private void login() {
        MocaaApiResult[] result = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.GUEST, (r, userId, email) -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
        assertEquals(1, result[0].getServerReturnCode());
    }

    @Test
    public void expiredTokenIsFetchedAgainAndTheRequestRetried() {
        start();
        login();
        // With the tokens expired, the first /user/me is refused; the SDK fetches a new token,
        // registers it with update-gameaccount-token and sends /user/me once more, and the caller
        // sees only the final success.
        Server.expireTokens();
        int before = Server.calls().size();
        MocaaApiResult me = call(l -> MocaaSDK.getAccountInfo(host.activity(), l));
        assertEquals(1, me.getServerReturnCode());
        assertEquals(List.of("/user/me", "/oauth/token", "/user/update-gameaccount-token", "/user/me"), pathsSince(before));
    }

    @Test
    public void responseThatFailsToDecryptIsReportedAsNotJson() {
        start();
        Server.corruptNextResponse();
        MocaaApiResult r = call(l -> MocaaSDK.gameLog(host.activity(), "stage", "clear", "3", l));
        // A body that cannot be decrypted gives this result code and leaves no response JSON.
        assertEquals(100104, r.getResultCode());
        assertEquals(null, r.getResponse());
    }

    @Test
    public void returnCodeOtherThanOneIsHandedOnAndKeepsTheLogin() {
        start();
        login();
        int account = MocaaSDK.getGameAccountNo();
        // account + 1 is never the signed-in account, so the server answers a return code other
        // than 1 while the result code stays 1, and the local login is untouched.
        MocaaApiResult r = call(l -> MocaaSDK.logout(host.activity(), account + 1, l));
        assertEquals(1, r.getResultCode());
        assertEquals(90104, r.getServerReturnCode());
        assertEquals(account, MocaaSDK.getGameAccountNo());
        assertNotNull(MocaaSDK.getSdk().getCurrentAuth());
    }

    @Test
    public void storedTokenServesARestartUntilItExpires() {
        start();
        String token = MocaaSDK.getSdk().getConfig().getAccessToken();
        int before = Server.calls().size();
        start();
        // The second start must reuse the token saved in the preferences instead of asking
        // /oauth/token again.
        assertFalse(pathsSince(before).contains("/oauth/token"));
        assertEquals(token, MocaaSDK.getSdk().getConfig().getAccessToken());

        // Back-dating the expiry by a second makes the stored token count as expired, so the next
        // request is preceded by exactly one /oauth/token call.
        MocaaSDK.getSdk().getConfig().setExpireAt(System.currentTimeMillis() - 1000);
        before = Server.calls().size();
        assertEquals(1, call(l -> MocaaSDK.gameLog(host.activity(), "stage", "clear", "3", l)).getServerReturnCode());
        assertEquals(List.of("/oauth/token", "/log/game"), pathsSince(before));
    }

    @Test
    public void bodyCryptoRoundTripsWithTheSessionKey() {
        // A fixed UUID and token make the session key, and so the ciphertext, the same on every
        // run, which lets the exact encrypted string be asserted.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MOCAA_UUID", "0123456789ABCDEF0123456789ABCDEF").commit();
        start();
        MocaaSDK.getSdk().getConfig().setAccessToken("tok123");
        String sent = CryptoUtil.encryptWithSession("{\"return_code\":1}");
        // MD5("KEY_SALT_PLACEHOLDER" + token + uuid) as the AES-GCM key, the salt as nonce
        assertEquals("WDKbL8niYUQHdr77MwnpQGybq4Pn4VJhkHQwVvfbU9sQ", sent.trim());
        // Decrypting with the same session key must give back the original plaintext.
        assertEquals("{\"return_code\":1}", CryptoUtil.decryptWithSession(sent));
    }
}
