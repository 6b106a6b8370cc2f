/*
 * Sends each deleteDevice result, labelled and keyed by request id, to MocaaSDK.logResult, then
 * forwards that same result to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class DeleteDeviceCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	DeleteDeviceCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result would throw in toString() before forwarding.
		MocaaSDK.logResult(requestId, "deleteDevice(" + result.toString() + ")");
		listener.onResult(result);
	}
}
