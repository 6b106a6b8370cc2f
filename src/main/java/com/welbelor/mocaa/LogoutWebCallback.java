/*
 * Sends each result to MocaaSDK.logResult under the logout label with the stored request id, then
 * forwards it to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LogoutWebCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	LogoutWebCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result is still forwarded.
		MocaaSDK.logResult(requestId, "logout(" + result + ")");
		listener.onResult(result);
	}
}
