/*
 * Reports each close as showOverlayCommunity with the stored request id, then forwards onClosed to
 * the wrapped PopupListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

class ShowOverlayCommunityCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowOverlayCommunityCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showOverlayCommunity");
		listener.onClosed();
	}
}
