/*
 * Wraps an ApiListener: each result is logged under the plain logout label with the request id,
 * then passed on as the same object.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LogoutSessionCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	LogoutSessionCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// Concatenation logs a null result as "null" instead of throwing.
		MocaaSDK.logResult(requestId, "logout(" + result + ")");
		listener.onResult(result);
	}
}
