/*
 * Relays persistLogin replies to a LoginApiListener after reporting the result with its request
 * id; userId and email pass through without being logged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class PersistLoginCallback implements MocaaListener.LoginApiListener
{
	final int requestId;
	final MocaaListener.LoginApiListener listener;

	PersistLoginCallback(int requestId, MocaaListener.LoginApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result, String userId, String email)
	{
		// Concatenation lets a null result through to the listener.
		MocaaSDK.logResult(requestId, "persistLogin(" + result + ")");
		listener.onResult(result, userId, email);
	}
}
