/*
 * Reports localPushIDList results to MocaaSDK.logResult with the stored request id, then forwards
 * each one unchanged to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LocalPushIdListCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	LocalPushIdListCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() requires a non-null result.
		MocaaSDK.logResult(requestId, "localPushIDList(" + result.toString() + ")");
		listener.onResult(result);
	}
}
