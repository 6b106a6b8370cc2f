/*
 * Asks the server to verify a purchase for refund handling. buildRefundVerifyBody combines the
 * game account number, transaction and product ids, current store and locale with receipt fields
 * taken from the purchase result's data. executeApiCall posts that body with the current access
 * token through HttpRequestExecutor. A 401 reply expires the token and sets
 * STATUS_NEED_ACCESSTOKEN. Any other reply is stored and STATUS_CALLBACK set, and
 * onRequestComplete passes the MocaaApiResult built from it to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RefundVerifyRequest extends ApiRequestBase {
	private MocaaListener.ApiListener listener;
	private Activity activity;
	private int httpResultCode;
	private String responseBody;
	private Exception requestException;
	private String productId;
	private String transactionId;

	/**
	 * Source of the receipt, signature, currency, price and quantity sent in the body.
	 */
	private MocaaBillingResult purchaseResult;

	public RefundVerifyRequest(Activity activity,
			String productId, String transactionId, MocaaBillingResult purchaseResult,
			MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.productId = productId;
		this.transactionId = transactionId;
		this.purchaseResult = purchaseResult;
		this.listener = listener;
	}

	private String buildRefundVerifyBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		StoreManager storeHelper = sdk.getStoreHelper();
		int gameAccountNo = sdk.getGameAccountNo();

		JSONObject params = new JSONObject();
		{
			params.put("uuid", StringUtil.nullToEmpty(MocaaDevice.getCachedUUID()));
		}
		
		// Defaults used when the purchase data is absent or incomplete: empty strings, price "0"
		// and quantity "1".
		String receiptData="", signature="", currencyCode="", orderId="", price="0", quantity="1";
		// Fields are read in order, and any exception stops the rest. If the receipt is not JSON
		// or has no orderId, the values read before it are kept and order_id stays empty. A null
		// purchase result leaves every default in place. optString gives an empty string for a
		// missing key unless a default is passed.
		try{
			JSONObject cpr = purchaseResult.getPurchaseData();
			receiptData = cpr.optString("INAPP_PURCHASE_DATA");
			signature = cpr.optString("INAPP_DATA_SIGNATURE");
            
			currencyCode = cpr.optString("CURRENCY_CODE");
			price = cpr.optString("PRICE", "0");
			quantity = cpr.optString("QUANTITY", "1");
			JSONObject inappPurchaseData = new JSONObject(receiptData);
			orderId = inappPurchaseData.getString("orderId");
		}
		catch(Exception e){}
		
		JSONObject object = new JSONObject();
		{
			object.put("game_account_no", gameAccountNo);
			// transaction_id, store_type and product_id are put without null conversion, so
			// org.json drops the key when the value is null.
			object.put("transaction_id", transactionId);
			MocaaBillingProvider store = storeHelper.getCurrentStore();
			object.put("store_type", store.getStoreType());

			String languageCode = MocaaDevice.getLanguageCode();
			String countryCode = MocaaDevice.getCountryCode();

			object.put("country", StringUtil.nullToEmpty(countryCode));
			object.put("language", StringUtil.nullToEmpty(languageCode));

			object.put("product_id", this.productId);

			object.put("receipt_data", receiptData);
			object.put("signature", signature);
			object.put("order_id", orderId);
			object.put("currency_code", currencyCode);
			// price and quantity are sent as strings, for example "0" and "1" by default.
			object.put("price", price);
			object.put("quantity", quantity);
			object.put("params", params);
		}
		
		String jsonString = object.toString();
		
		return jsonString;
	}

	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
				this.httpResultCode, this.responseBody, this.requestException);
		
		this.listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		try {
			String address = ApiAddresses
					.getFullRestApiAddress(ApiAddresses.ApiEndpoint.REFUND_VERIFY);
			String requestBody = buildRefundVerifyBody();

			HttpURLConnection connection = ConnectionFactory
					.createConnectionForMAPIApi(address, getAuthManager().getAccessToken());

			HttpRequestExecutor requestHelper = new HttpRequestExecutor();
			requestHelper.request(connection, requestBody,
					new HttpRequestExecutor.RequestCallback() {
						public void onRequestResult(int responseCode,
								String responseBody, Exception requestException) {
							// Same 401 handling as the other requests, written as a literal status
							// code.
							if (401 == responseCode) {
								getAuthManager().expiredAccessToken();
								setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);

							} else {
								httpResultCode = responseCode;
								RefundVerifyRequest.this.responseBody = responseBody;
								RefundVerifyRequest.this.requestException = requestException;
								
								setStatus(RequestStatus.STATUS_CALLBACK);
							}
						}
					});
		} catch (Exception e) {
			this.listener.onResult(MocaaApiResult.resultFromError(
					100103, e));
		}
	}

	@Override
	protected void onRequestError(int responseCode, String responseBody,
			Exception requestException) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode,
					responseBody, requestException));
		}
	}
}
