/*
 * Sends each getAccountInfo result with its request id to MocaaSDK.logResult, then hands it
 * unchanged to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class GetAccountInfoCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	GetAccountInfoCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result would throw in toString().
		MocaaSDK.logResult(requestId, "getAccountInfo(" + result.toString() + ")");
		listener.onResult(result);
	}
}
