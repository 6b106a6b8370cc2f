/*
 * Sends each localPushList result with its request id to MocaaSDK.logResult, then hands the same
 * result to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LocalPushListCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	LocalPushListCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result throws here before forwarding.
		MocaaSDK.logResult(requestId, "localPushList(" + result.toString() + ")");
		listener.onResult(result);
	}
}
