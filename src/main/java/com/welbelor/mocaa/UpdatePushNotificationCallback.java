/*
 * Wraps an ApiListener for updatePushNotification and keeps the push message given at
 * construction, which is what gets logged in place of the result.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class UpdatePushNotificationCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;
	final String pushMessage;

	UpdatePushNotificationCallback(int requestId, String pushMessage, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.pushMessage = pushMessage;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// The text is built only from pushMessage and never touches the result, so this line works
		// the same for any result, null included.
		MocaaSDK.logResult(requestId, "updatePushNotification(" + pushMessage + ")");
		listener.onResult(result);
	}
}
