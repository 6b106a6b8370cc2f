/*
 * Checks showCaptcha through MocaaSDK in one test. After initialize but before any login, the
 * response JSON carries return code 100110; after a guest login it carries 1 with is_show true.
 * captcha() sends the single property action=login and waits for the listener's result.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** showCaptcha through MocaaSDK (the AMS library is set up on first use). */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {
    private Host host;

    private JSONObject captcha() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("action", "login");
        MocaaApiResult[] result = {null};
        MocaaSDK.showCaptcha(host.activity(), properties, r -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
        return result[0].getResponse();
    }

    @Test
    public void captchaNeedsAnAccountAndAnswersWhetherItShowed() throws Exception {
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
        // The refusal comes back inside the response JSON's return_code, which is read here
        // instead of getResultCode.
        assertEquals(100110, captcha().getInt("return_code"));
        MocaaApiResult[] login = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.GUEST, (r, id, email) -> login[0] = r);
        assertTrue(host.await(() -> login[0] != null, 20000));
        JSONObject first = captcha();
        assertEquals(1, first.getInt("return_code"));
        assertTrue(first.getBoolean("is_show"));
    }
}
