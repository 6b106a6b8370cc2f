package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponTest extends Screens {
    /**
     * Stays null until the page reports a coupon.
     */
    MocaaCouponResult result;
    final MocaaListener.CouponListener coupon = new MocaaListener.CouponListener() {
        public void onResult(MocaaCouponResult r) {
            result = r;
        }

        public void onClosed() {
            closed++;
        }
    };

    @Test
    public void showCoupon() {
        start();
        // show returns the loaded URL, and the nonce argument becomes its query.
        assertEquals(WEB + "coupon?nonce=7", show(() -> MocaaSDK.showCoupon(host.activity(), 7, coupon)));
        // the page reports the coupon it registered; the screen stays until closed
        host.link("wmp://Coupon#{\"result\":1,\"reward\":\"gem\",\"code\":\"AB12cd\"}");
        // The JSON after # in the link gives the result code and the response fields checked
        // below.
        assertTrue(host.await(() -> result != null, 20000));
        assertEquals(1, result.getResultCode());
        assertEquals("gem", result.getResponse().optString("reward"));
        assertEquals("AB12cd", result.getResponse().optString("code"));
        close(() -> press(R.id.btnCloseWindow));
    }

    @Test
    public void showCouponWithProperties() {
        start();
        HashMap<String, String> properties = new HashMap<>();
        properties.put("lang", "en");
        // The properties come before the nonce in the query: lang=en&nonce=8.
        assertEquals(WEB + "coupon?lang=en&nonce=8", show(() -> MocaaSDK.showCoupon(host.activity(), 8, properties, coupon)));
        close(() -> host.top().onBackPressed());
    }
}
