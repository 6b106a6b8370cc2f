/*
 * Wraps a LoginApiListener for changePartner: the result's text and the request id go to
 * MocaaSDK.logResult, while userId and email pass straight to the listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class ChangePartnerCallback implements MocaaListener.LoginApiListener
{
	final int requestId;
	final MocaaListener.LoginApiListener listener;

	ChangePartnerCallback(int requestId, MocaaListener.LoginApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result, String userId, String email)
	{
		// Only the result goes into the text; userId and email are forwarded but never included.
		MocaaSDK.logResult(requestId, "changePartner(" + result.toString() + ")");
		listener.onResult(result, userId, email);
	}
}
