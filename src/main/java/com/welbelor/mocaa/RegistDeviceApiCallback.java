/*
 * Wraps an ApiListener so that a device registration result is logged under a request id through
 * MocaaSDK.logResult, then forwarded unchanged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class RegistDeviceApiCallback implements MocaaListener.ApiListener
{
	/**
	 * The id under which the result is logged; it is fixed for the life of the callback.
	 */
	final int requestId;
	final MocaaListener.ApiListener listener;

	RegistDeviceApiCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// The device registration result is logged with requestId first. A null result throws
		// before the forward.
		MocaaSDK.logResult(requestId, "registDevice(" + result.toString() + ")");
		listener.onResult(result);
	}
}
