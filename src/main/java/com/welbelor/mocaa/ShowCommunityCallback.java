/*
 * Passes each close of the community popup to MocaaSDK.logResult as showCommunity with the request
 * id, then calls the wrapped listener's onClosed.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

class ShowCommunityCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowCommunityCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showCommunity");
		listener.onClosed();
	}
}
