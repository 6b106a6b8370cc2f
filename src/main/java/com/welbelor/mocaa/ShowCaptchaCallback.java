/*
 * Wraps an AMSListener for showCaptcha: the result's text goes to MocaaSDK.logResult with the
 * request id, then the result goes to the listener unchanged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class ShowCaptchaCallback implements MocaaListener.AMSListener
{
	final int requestId;
	final MocaaListener.AMSListener listener;

	ShowCaptchaCallback(int requestId, MocaaListener.AMSListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result throws in toString() before forwarding.
		MocaaSDK.logResult(requestId, "showCaptcha(" + result.toString() + ")");
		listener.onResult(result);
	}
}
