/*
 * Reports registTag results to MocaaSDK.logResult with the stored request id, then forwards each
 * one unchanged to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class RegistTagCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	RegistTagCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result throws in toString() before forwarding.
		MocaaSDK.logResult(requestId, "registTag(" + result.toString() + ")");
		listener.onResult(result);
	}
}
