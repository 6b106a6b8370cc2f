/*
 * Reports getFBGraphRequest results to MocaaSDK.logResult with the stored request id, then
 * forwards each same result to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class GetFbGraphRequestCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	GetFbGraphRequestCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() needs a non-null result, or the listener is never called.
		MocaaSDK.logResult(requestId, "getFBGraphRequest(result: " + result.toString() + ")");
		listener.onResult(result);
	}
}
