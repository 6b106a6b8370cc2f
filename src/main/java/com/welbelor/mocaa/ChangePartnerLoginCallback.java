/*
 * Relays a login-style reply (result, userId, email) to the wrapped LoginApiListener after
 * reporting it under the changePartner label to MocaaSDK.logResult with the request id.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class ChangePartnerLoginCallback implements MocaaListener.LoginApiListener
{
	final int requestId;
	final MocaaListener.LoginApiListener listener;

	ChangePartnerLoginCallback(int requestId, MocaaListener.LoginApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result, String userId, String email)
	{
		// A null result makes toString() throw, so none of the three values would be forwarded.
		MocaaSDK.logResult(requestId, "changePartner(" + result.toString() + ")");
		listener.onResult(result, userId, email);
	}
}
