/*
 * Wraps an ApiListener for requestPermission: each result's JSON form, with the request id, goes
 * to MocaaSDK.logResult, then the result itself goes to the listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

class RequestPermissionCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	RequestPermissionCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg)
	{
		// arg must be non-null, since toJSON() is called on it before forwarding.
		JSONObject json = arg.toJSON();
		
		MocaaSDK.logResult(requestId, "requestPermission(" + json.toString() + ")");
		listener.onResult(arg);
	}
}
