/*
 * Reports each logout result with its request id to MocaaSDK.logResult, then forwards it unchanged
 * to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LogoutCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	LogoutCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() needs result to be non-null.
		MocaaSDK.logResult(requestId, "logout(" + result.toString() + ")");
		listener.onResult(result);
	}
}
