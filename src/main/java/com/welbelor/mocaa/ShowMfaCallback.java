/*
 * Wraps an MFAListener: each showMFA result is reported with its request id to MocaaSDK.logResult,
 * then forwarded unchanged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class ShowMfaCallback implements MocaaListener.MFAListener
{
	final int requestId;
	final MocaaListener.MFAListener listener;

	ShowMfaCallback(int requestId, MocaaListener.MFAListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaResult result)
	{
		// A null result throws in toString() before forwarding.
		MocaaSDK.logResult(requestId, "showMFA(" + result.toString() + ")");
		listener.onResult(result);
	}
}
