/*
 * Billing provider for purchases handled in the "billing_online" web view and in the server's
 * unconsumed-item list rather than a device store. initialize only records the package name and
 * reports success. purchaseItem opens the web view with product, locale and caller properties.
 * unconsumedItems fetches the server list and turns each item into a MocaaBillingResult plus a
 * receipt. consumedItem rebuilds a success result locally with no network call, and
 * forceConsumeAllItems reports success without doing anything.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyBillingProvider extends MocaaBillingProvider{
	private static final String logTag = MocaaLog.MocaaModule.MocaaBilling.toString();
	private String	packageName;
	/**
	 * Replaced by a new list on each unconsumedItems call and handed to the listener on every
	 * outcome: empty on early failures, possibly partly filled after a parse error.
	 */
	private List<MocaaBillingResult> unconsumedResults;

	@Override
	public void onDestroy(Activity activity) {
		
	}
	
	@Override
	public String getStoreType() {
		return "thirdparty";
	}

	@Override
	public void initialize(Activity activity, MocaaListener.StoreListener listener) {
		this.packageName = activity.getPackageName();
		if(listener!=null) {
			listener.onResult(MocaaResult.Success);
		}
	}

	/* 
	 * purchase a product through the billing web view.
	 */
	@Override
	public void purchaseItem(Activity activity, String productId, String transactionId, String propertyJson, MocaaListener.BillingListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The caller's properties are copied after these entries, so a property such as
		// {"country":"JP"} overrides the device country sent to the web view.
		params.put("store_product_id", productId);
		
		// set language & country
		params.put("language", MocaaDevice.getLanguageCode());
		params.put("country", MocaaDevice.getCountryCode());
		
		// copy properties into params
		try {
			JSONObject propertyJsonObj = new JSONObject(propertyJson);
			Iterator<String> keys = propertyJsonObj.keys();

			while(keys.hasNext()) {
				String key = keys.next();
				params.put(key, propertyJsonObj.getString(key));
			}
		} catch (JSONException e) {
			// Invalid property JSON is only logged; the purchase proceeds with the product and
			// locale entries alone.
			MocaaLog.logError(logTag, "property json convert exception : " + propertyJson);
		}
		
		MocaaSDK.showWebView(activity, "billing_online", params, new MocaaListener.PopupBillingResultListener() {
			
			@Override
			public void onClosed() {
				/* 결제 창 닫힌.. 결제 실패 */
				listener.onResult(MocaaBillingResult.resultFromErrorCode("", "", "", 100302));
			}

			@Override
			public void onBillingResult(MocaaBillingResult billingResult) {
				if (!billingResult.isSuccess()) {
					// 결제 실패
					listener.onResult(billingResult);
					return;
				}


				/* 결제 성공 */
				String currencyCode = billingResult.getPurchaseData().optString("currency_code");
				String price = billingResult.getPurchaseData().optString("price");
				
				
				// A successful web-view result is forwarded unchanged.
				listener.onResult(billingResult);
			}
		});
		
	}

	@Override
	public void unconsumedItems(Activity activity, String functionType, MocaaListener.UnconsumeDetailListener listener) {
		unconsumedResults = new ArrayList<MocaaBillingResult>();

		RequestFactory2.makeGetUnconsumedListRequest(activity, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult mocaaApiResult) {
				// A failed call and a server return code other than 1 both end with error 100301
				// and the still-empty list.
				if (!mocaaApiResult.isSuccess()) {
					listener.onResult(MocaaResult.resultFromErrorCode(100301),
							unconsumedResults, new ArrayList<JSONObject>());
					return;
				}

				int retCode = mocaaApiResult.getServerReturnCode();
				if (retCode != 1) {
					listener.onResult(MocaaResult.resultFromErrorCode(100301),
							unconsumedResults, new ArrayList<JSONObject>());
					return;
				}

				try {
					JSONArray items = mocaaApiResult.getResponse().getJSONArray("items");
					List<JSONObject> receipts = new ArrayList<JSONObject>();

					for(int i=0; i <= items.length()-1; i++) {
						JSONObject itemObj = items.getJSONObject(i);
						String productId = itemObj.optString("store_product_id");
						String transactionId = itemObj.optString("transaction_id");
						String price = itemObj.optString("price");
						String currencyCode = itemObj.optString("currency_code");


						// These uppercase keys are added to the item object itself, which then
						// becomes the result's purchase data.
						itemObj.put("PRICE", price + "");
						itemObj.put("CURRENCY_CODE", currencyCode);
						itemObj.put("QUANTITY", 1);
						itemObj.put("STORE_TYPE", "thirdparty");

						MocaaBillingResult billingResult = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionId, "", itemObj);
						// The price string is scaled to hundredths and truncated to a long; for
						// example, "1.5" becomes 150.
						long priceAmount = (long) (Double.parseDouble(price) * 100);
						billingResult.setPriceAmount(priceAmount);

						unconsumedResults.add(billingResult);

						try {
                            JSONObject receipt = new JSONObject();
                            receipt.put("store_type", getStoreType());
                            receipt.put("product_id", productId);
                            // The receipt's order_id comes from the item. Receipts go to the
                            // listener alongside the results, in the same order.
                            receipt.put("order_id", itemObj.optString("order_id"));
                            receipt.put("purchase_type", "normal");
                            receipts.add(receipt);
                        } catch (Exception ex) {}
					}

					listener.onResult(MocaaResult.Success, unconsumedResults, receipts);
					return;
				} catch (JSONException e) {
				}

				listener.onResult(MocaaResult.resultFromErrorCode(100301),
						unconsumedResults, new ArrayList<JSONObject>());
			}
		}).request();
	}
	
	@Override
	public void consumedItem(Activity activity, MocaaBillingResult forConsumeResult, MocaaListener.BillingListener listener) {
		String productId = forConsumeResult.getProductId();
		String transactionId = forConsumeResult.getTransactionId();
		// The developer payload is used as the order id when rebuilding the result.
		String orderId = forConsumeResult.getDeveloperPayload();
		JSONObject purchaseData = forConsumeResult.getPurchaseData();
		long priceAmount = forConsumeResult.getPriceAmount();

		// No server call is made: the result is rebuilt as a success from the same data, with the
		// price amount carried over.
		MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionId, orderId, purchaseData);
		result.setPriceAmount(priceAmount);

		listener.onResult(result);
	}


	@Override
	public void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
		// Nothing is held locally to consume, so success is reported immediately.
		listener.onResult(MocaaResult.Success);
	}
}
