/*
 * On each close, sends showWebView and the stored request id to MocaaSDK.logResult, then calls the
 * wrapped PopupListener's onClosed.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

class ShowWebViewCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowWebViewCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showWebView");
		listener.onClosed();
	}
}
