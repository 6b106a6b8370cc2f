/*
 * Wraps a PopupListener: each close is logged as showPostBox with the request id, then onClosed is
 * passed on.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

class ShowPostBoxCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowPostBoxCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showPostBox");
		listener.onClosed();
	}
}
