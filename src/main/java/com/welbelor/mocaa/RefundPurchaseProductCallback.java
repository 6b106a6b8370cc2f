/*
 * Receives refundPurchaseProduct results as an ApiListener, reports them with the request id to
 * MocaaSDK.logResult, and forwards each to the stored PurchaseListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class RefundPurchaseProductCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.PurchaseListener listener;

	RefundPurchaseProductCallback(int requestId, MocaaListener.PurchaseListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg)
	{
		// arg must be non-null for toString().
		MocaaSDK.logResult(requestId, "refundPurchaseProduct(" + arg.toString() + ")");
		listener.onResult(arg);
	}
}
