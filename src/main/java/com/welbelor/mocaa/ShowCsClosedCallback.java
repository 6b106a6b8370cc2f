/*
 * On each popup close, sends showCS and the stored request id to MocaaSDK.logResult, then calls
 * the wrapped PopupListener's onClosed.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

class ShowCsClosedCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowCsClosedCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showCS");
		listener.onClosed();
	}
}
