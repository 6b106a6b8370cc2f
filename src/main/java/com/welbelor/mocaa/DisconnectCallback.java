/*
 * Tags each disconnect result with its request id for MocaaSDK.logResult, then forwards the same
 * object to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class DisconnectCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	DisconnectCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result throws here and is never forwarded.
		MocaaSDK.logResult(requestId, "disconnect(" + result.toString() + ")");
		listener.onResult(result);
	}
}
