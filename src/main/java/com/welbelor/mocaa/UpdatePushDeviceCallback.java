/*
 * Reports updatePushDevice results with the stored request id to MocaaSDK.logResult, then passes
 * each one unchanged to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class UpdatePushDeviceCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	UpdatePushDeviceCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() needs result to be non-null.
		MocaaSDK.logResult(requestId, "updatePushDevice(" + result.toString() + ")");
		listener.onResult(result);
	}
}
