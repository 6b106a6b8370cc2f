// Stand-in for Google Play Billing's Purchase: a paid one-time purchase made in the stand-in store, with a generated order id and token;
// the signature is a SHA-256 digest of the original JSON (the stand-in holds no signing key).
package com.android.billingclient.api;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class Purchase {
    private static final SecureRandom random = new SecureRandom();

    final String productType;
    private final List<String> products;
    private final String orderId;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;
    private final AccountIdentifiers accountIdentifiers;

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    Purchase(String packageName, ProductDetails details, String obfuscatedAccountId, String obfuscatedProfileId) {
        byte[] token = new byte[32];
        random.nextBytes(token);
        productType = BillingClient.ProductType.INAPP;
        products = Collections.singletonList(details.getProductId());
        orderId = String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        purchaseToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        // Play Billing's identifiers carry both ids; here only the profile id is kept, and the
        // result is null only when neither id was given.
        accountIdentifiers = (null != obfuscatedAccountId || null != obfuscatedProfileId) ? new AccountIdentifiers(obfuscatedProfileId) : null;
        try {
            originalJson = new JSONObject().put("orderId", orderId).put("packageName", packageName).put("productId", details.getProductId())
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", purchaseToken).put("quantity", 1)
                    .put("obfuscatedAccountId", obfuscatedAccountId).put("obfuscatedProfileId", obfuscatedProfileId).toString();
            signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> getProducts() {
        return products;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Always 1 here, whereas Play Billing reads the quantity of the purchase, which can be more.
     */
    public int getQuantity() {
        return 1;
    }

    /**
     * Always PURCHASED here, whereas Play Billing can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }
}
