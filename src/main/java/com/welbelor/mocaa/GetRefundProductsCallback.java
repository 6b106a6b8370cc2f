/*
 * Wraps an ApiListener for getRefundProducts, describing each result through its JSON form to
 * MocaaSDK.logResult before forwarding the same result object.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

class GetRefundProductsCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	GetRefundProductsCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg)
	{
		// The text is built from toJSON() rather than toString(); arg must be non-null for either
		// call.
		JSONObject json = arg.toJSON();

		MocaaSDK.logResult(requestId, "getRefundProducts(" + json.toString() + ")");
		listener.onResult(arg);
	}
}
