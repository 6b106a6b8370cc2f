/*
 * Wraps an ApiListener for releaseRefundBlock, describing each result through its JSON form to
 * MocaaSDK.logResult before forwarding the same result object.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

class ReleaseRefundBlockCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	ReleaseRefundBlockCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg)
	{
		// toJSON() is used for the text instead of toString(); a null arg throws here and is never
		// forwarded.
		JSONObject json = arg.toJSON();

		MocaaSDK.logResult(requestId, "releaseRefundBlock(" + json.toString() + ")");
		listener.onResult(arg);
	}
}
