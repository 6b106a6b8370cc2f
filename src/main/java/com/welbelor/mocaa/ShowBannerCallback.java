/*
 * Wraps a PopupListener: when the popup closes, the fixed label showBanner and the request id go
 * to MocaaSDK.logResult, then onClosed is forwarded.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * onClosed carries no data, so only the label and id are logged.
 */
class ShowBannerCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowBannerCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showBanner");
		listener.onClosed();
	}
}
