/*
 * Wraps a PopupListener: each close is reported as showEvent with the request id before onClosed
 * is passed on.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;

class ShowEventCallback implements MocaaListener.PopupListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowEventCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showEvent");
		listener.onClosed();
	}
}
