/*
 * On each popup close, sends showNotice and the request id to MocaaSDK.logResult, then calls the
 * wrapped PopupListener's onClosed.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

class ShowNoticeCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowNoticeCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showNotice");
		listener.onClosed();
	}
}
