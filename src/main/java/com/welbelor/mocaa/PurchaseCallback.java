/*
 * Acts as an ApiListener but forwards to a PurchaseListener: each purchase result is reported with
 * its request id, then passed on unchanged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class PurchaseCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.PurchaseListener listener;

	PurchaseCallback(int requestId, MocaaListener.PurchaseListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg)
	{
		// A null arg throws in toString() before forwarding.
		MocaaSDK.logResult(requestId, "purchase(" + arg.toString() + ")");
		listener.onResult(arg);
	}
}
