/*
 * Wraps a ForceConsumeAllProductsListener: each MocaaResult is reported under
 * forceConsumeAllProduct with the stored request id, then forwarded as the same object.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class ForceConsumeAllProductCallback implements MocaaListener.ForceConsumeAllProductsListener
{
	final int requestId;
	final MocaaListener.ForceConsumeAllProductsListener listener;

	ForceConsumeAllProductCallback(int requestId, MocaaListener.ForceConsumeAllProductsListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaResult arg)
	{
		// Concatenation turns a null result into "null" instead of throwing, so forwarding still
		// happens.
		MocaaSDK.logResult(requestId, "forceConsumeAllProduct(" + arg + ")");
		listener.onResult(arg);
	}
}
