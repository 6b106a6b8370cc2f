/*
 * Reports each popup close as showEventWithOpenOptions, keyed by the stored request id, then
 * forwards onClosed to the wrapped PopupListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

class ShowEventWithOpenOptionsCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowEventWithOpenOptionsCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showEventWithOpenOptions");
		listener.onClosed();
	}
}
