/*
 * Relays cancelLocalPushNotification results: each one is described to MocaaSDK.logResult with its
 * request id, then passed on unchanged to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class CancelLocalPushNotificationCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	CancelLocalPushNotificationCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() needs a non-null result, or the listener is never reached.
		MocaaSDK.logResult(requestId, "cancelLocalPushNotification(" + result.toString() + ")");
		listener.onResult(result);
	}
}
