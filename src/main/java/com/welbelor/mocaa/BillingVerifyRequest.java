/*
 * Verifies a store purchase with the server. It turns a billing result into a JSON body holding
 * the product, transaction, receipt, signature, order id, price, currency and quantity, plus the
 * store type and device locale, and posts it with the current access token. A 401 reply marks the
 * token expired and asks for a new one. Any other reply is stored in fields and passed to the
 * listener by onRequestComplete as an API result.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class BillingVerifyRequest extends ApiRequestBase {


	private Activity activity = null;
	private MocaaListener.ApiListener listener = null;

	private int responseCode = 0;
	private String responseBody = null;
	private Exception responseException = null;

	/**
	 * Source of every purchase-specific value in the request body; it is read only inside
	 * buildRequestBody.
	 */
	private MocaaBillingResult billingResult;

	public BillingVerifyRequest(Activity activity, MocaaBillingResult billingResult, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.billingResult = billingResult;
		this.listener = listener;
	}



	private String buildRequestBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();
		StoreManager storeManager = sdk.getStoreHelper();
		String serviceCode = config.getServiceCode();
		int gameAccountNo = sdk.getGameAccountNo();

		String productId;
		String transactionId;
		// These defaults are what gets sent for any field the purchase data fails to supply.
		String receiptData = "";
		String signature = "";
		String orderId = "";
		String currencyCode = "";
		String price = "0";
		String quantity = "1";
		String purchaseType;
		String uuid = MocaaDevice.getCachedUUID();

		int purchaseGameAccountNo;

		JSONObject purchaseParams = new JSONObject();
		purchaseParams.put("uuid", StringUtil.nullToEmpty(uuid));

		productId = billingResult.getProductId();
		transactionId = billingResult.getTransactionId();
		purchaseType = billingResult.getPurchaseType();
		purchaseGameAccountNo = billingResult.getGameAccountNo();


		// Values read before a failure are kept, the rest keep their defaults
		try {
			JSONObject purchaseData = billingResult.getPurchaseData();
			receiptData = purchaseData.optString("INAPP_PURCHASE_DATA");
			signature = purchaseData.optString("INAPP_DATA_SIGNATURE");
			currencyCode = purchaseData.optString("CURRENCY_CODE");
			price = purchaseData.optString("PRICE", "0");
			quantity = purchaseData.optString("QUANTITY", "1");

			JSONObject receiptObject = new JSONObject(receiptData);
			orderId = receiptObject.getString("orderId");
		}
		catch (Exception e) {
		}

		JSONObject requestData = new JSONObject();
		// The purchase's own account number wins unless it is 0. For example, purchase 0 and SDK
		// 42 sends 42, while purchase 7 sends 7.
		requestData.put("game_account_no", purchaseGameAccountNo != 0 ? purchaseGameAccountNo : gameAccountNo);
		requestData.put("transaction_id", transactionId);
		requestData.put("store_type", storeManager.getCurrentStore().getStoreType());
		String lang = MocaaDevice.getLanguageCode();
		requestData.put("country", StringUtil.nullToEmpty(MocaaDevice.getCountryCode()));
		requestData.put("language", StringUtil.nullToEmpty(lang));
		requestData.put("product_id", productId);
		requestData.put("receipt_data", receiptData);
		requestData.put("signature", signature);
		requestData.put("order_id", orderId);
		requestData.put("currency_code", currencyCode);
		requestData.put("price", price);
		// Quantity is sent as a number: "3" becomes 3. A non-numeric value throws
		// NumberFormatException, which ends up in executeApiCall's catch block instead of sending
		// a request.
		requestData.put("quantity", Integer.parseInt(quantity));
		// Unlike BannerRequest, params here is an object holding the cached device UUID, or ""
		// when there is none.
		requestData.put("params", purchaseParams);
		requestData.put("purchase_type", purchaseType);

		return requestData.toString();
	}

	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
				responseCode, responseBody, responseException);
		listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		try {
			String apiAddr = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.BILLING_VERIFY);
			String body = buildRequestBody();
			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddr, getAuthManager().getAccessToken());
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int code, String response, Exception error) {
					// 401 means the access token has expired
					if (401 == code) {
						getAuthManager().expiredAccessToken();
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						responseCode = code;
						responseBody = response;
						responseException = error;
						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		}
		catch(Exception e) {
			// Build or connection failures are reported straight to the listener with code 100103
			// and the exception, with no status change.
			listener.onResult(MocaaApiResult.resultFromError(100103, e));
		}
	}

	@Override
	protected void onRequestError(int code, String response, Exception e) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(code, response, e));
		}
	}

}
