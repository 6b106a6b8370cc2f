/*
 * Receives restorePurchase results as an ApiListener, reports them with the request id, then
 * forwards each to the stored RestorePurchaseListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class RestorePurchaseCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.RestorePurchaseListener listener;

	RestorePurchaseCallback(int requestId, MocaaListener.RestorePurchaseListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg)
	{
		// Concatenation renders a null arg as "null" without throwing.
		MocaaSDK.logResult(requestId, "restorePurchase(" + arg + ")");
		listener.onResult(arg);
	}
}
