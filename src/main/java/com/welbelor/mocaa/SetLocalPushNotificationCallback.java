/*
 * Sends each setLocalPushNotification result with its request id to MocaaSDK.logResult, then hands
 * the same object to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class SetLocalPushNotificationCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	SetLocalPushNotificationCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result throws in toString() before forwarding.
		MocaaSDK.logResult(requestId, "setLocalPushNotification(" + result.toString() + ")");
		listener.onResult(result);
	}
}
