/*
 * Checks that, with the WELBELOR_SSO_USE config set and a WELBELOR login done, showCS posts to
 * /login/MobileOauth on the member host and then shows the CS page.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Server;

/** showCS with WELBELOR_SSO_USE: the SSO cookie request comes before the CS page. */
@RunWith(RobolectricTestRunner.class)
public class SsoPopupTest extends Screens {
    @Test
    public void showCSWithSso() throws Exception {
        // the config is read once a process: this class runs alone in its JVM
        System.setProperty("config.WELBELOR_SSO_USE", "true");
        try {
            start();
        } finally {
            // The finally clears the property even when start fails an assertion, so no later code
            // in the JVM sees it set.
            System.clearProperty("config.WELBELOR_SSO_USE");
        }
        Server.setWebUser("u1", "u1@example.com", "U1");
        MocaaApiResult[] login = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.WELBELOR, (result, email, code) -> login[0] = result);
        // The login first shows a web view; host.redirect is only called once that view exists.
        assertTrue(host.await(() -> host.webView() != null, 20000));
        host.redirect();
        assertTrue(host.await(() -> login[0] != null, 20000));
        assertTrue(login[0].isSuccess());

        assertEquals(WEB + "cs", show(() -> MocaaSDK.showCS(host.activity(), listener)));
        // Server records each call as method, host and path, separated by spaces.
        assertTrue(Server.calls().contains("POST member.vendor.example /login/MobileOauth"));
        close(() -> press(R.id.btnCloseWindow));
    }

}
