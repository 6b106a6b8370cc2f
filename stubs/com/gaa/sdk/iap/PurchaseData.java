// Stand-in for ONE store IAP's PurchaseData: a paid purchase made in the stand-in store, with a generated order id and token;
// the signature is a SHA-256 digest of the original JSON (the stand-in holds no signing key).
package com.gaa.sdk.iap;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

public final class PurchaseData {
    private static final SecureRandom random = new SecureRandom();

    final String productType;
    /**
     * Unlike ONE store's PurchaseData, which exposes the token through a public getPurchaseToken,
     * this stub has no public getter for it.
     */
    final String purchaseToken;
    private final String productId;
    private final String developerPayload;
    private final String orderId;
    private final int quantity;
    private final String originalJson;
    private final String signature;

    PurchaseData(String packageName, PurchaseFlowParams params) {
        byte[] token = new byte[24];
        random.nextBytes(token);
        productType = params.productType;
        productId = params.productId;
        developerPayload = params.developerPayload;
        quantity = params.quantity;
        orderId = String.format(Locale.US, "ONE%013d%06d", System.currentTimeMillis(), random.nextInt(1000000));
        purchaseToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        try {
            originalJson = new JSONObject().put("orderId", orderId).put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", purchaseToken).put("developerPayload", developerPayload)
                    .put("quantity", quantity).toString();
            signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public int getQuantity() {
        return quantity;
    }
}
