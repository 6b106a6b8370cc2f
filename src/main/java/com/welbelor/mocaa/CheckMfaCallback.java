/*
 * Tags each result as checkMFA for MocaaSDK.logResult, keyed by the stored request id, before
 * forwarding it to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class CheckMfaCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	CheckMfaCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() requires a non-null result.
		MocaaSDK.logResult(requestId, "checkMFA(" + result.toString() + ")");
		listener.onResult(result);
	}
}
