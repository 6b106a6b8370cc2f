/*
 * Asks the server for the billing product list of the current store. executeApiCall picks the
 * endpoint from the store type, builds a JSON body and sends it through HttpRequestExecutor with
 * the current access token. The response callback handles HTTP 401 by expiring the token and
 * setting STATUS_NEED_ACCESSTOKEN. Any other reply has its code, body and exception saved into
 * fields and STATUS_CALLBACK set, and onRequestComplete turns those saved fields into a
 * MocaaApiResult for the listener. onRequestError reports a failure to the listener in the same
 * form.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class BillingProductListRequest extends ApiRequestBase {
	private MocaaListener.ApiListener listener;
	private Activity activity;
	private int httpResultCode;
	private String responseBody;
	/**
	 * Code, body and exception are written by the response callback and read back by
	 * onRequestComplete.
	 */
	private Exception requestException;

	public BillingProductListRequest(Activity activity, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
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
			// 1. Create a HttpURLConnection
			MocaaSDKImp sdk = MocaaSDK.getSdk();
			StoreManager storeHelper = sdk.getStoreHelper();
			MocaaBillingProvider store = storeHelper.getCurrentStore();
			String storeTypeName = store.getStoreType();

            // A store type of exactly "thirdparty" selects the online product endpoint, and any
            // other type uses the product list endpoint. A null store type throws here and ends in
            // the catch below.
            boolean isThirdPartyStore = storeTypeName.equals("thirdparty");
			String apiAddress = ApiAddresses.getFullRestApiAddress(isThirdPartyStore ? ApiAddresses.ApiEndpoint.BILLING_ONLINE_PRODUCT : ApiAddresses.ApiEndpoint.BILLING_PRODUCT_LIST);
            String requestBody = buildBillingBody(isThirdPartyStore);

			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddress, getAuthManager().getAccessToken());

			HttpRequestExecutor requestHelper = new HttpRequestExecutor();
			requestHelper.request(connection, requestBody, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception requestException) {
                    // On 401 the saved fields are left untouched: the token is marked expired and
                    // the status changed instead of reporting a result here.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        httpResultCode = responseCode;
                        BillingProductListRequest.this.responseBody = responseBody;
                        BillingProductListRequest.this.requestException = requestException;

                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
		} catch (Exception e) {
			// Any failure while building the body or the connection goes straight to the listener
			// as an error result.
			this.listener.onResult(MocaaApiResult.resultFromError(
					100103, e));
		}
	}

	/**
	 * Produces {"store_type", "connect_type":"ingame", "language", "country", "params":{"uuid"}},
	 * with null values turned into empty strings. Because store_type is already present,
	 * HttpRequestExecutor keeps it rather than adding the configured one.
	 */
	private String buildBillingBody(boolean isThirdPartyStore) throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		StoreManager storeHelper = sdk.getStoreHelper();
		MocaaBillingProvider store = storeHelper.getCurrentStore();
		String storeTypeName = store.getStoreType();
		String languageCode = MocaaDevice.getLanguageCode();
		String countryCode = MocaaDevice.getCountryCode();

		JSONObject params = new JSONObject();
		{
			params.put("uuid", StringUtil.nullToEmpty(MocaaDevice.getCachedUUID()));
		}
		JSONObject object = new JSONObject();
        {
            object.put("store_type", StringUtil.nullToEmpty(storeTypeName));
            object.put("connect_type", "ingame");
            object.put("language", StringUtil.nullToEmpty(languageCode));
            object.put("country", StringUtil.nullToEmpty(countryCode));
            object.put("params", params);
        }
		
		return object.toString();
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
