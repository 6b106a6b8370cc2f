/*
 * Relays web view billing results and closes. The stored field is typed PopupListener, but billing
 * results are delivered by casting it to PopupBillingResultListener, so the listener given to the
 * constructor must implement that interface too.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

class ShowWebViewBillingCallback implements MocaaListener.PopupBillingResultListener
{
	final int requestId;
	final MocaaListener.PopupListener listener;

	ShowWebViewBillingCallback(int requestId, MocaaListener.PopupListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onBillingResult(MocaaBillingResult arg)
	{
		// Both events log the same showWebView label, so the log text alone does not tell a
		// billing result from a close.
		MocaaSDK.logResult(requestId, "showWebView");
		((MocaaListener.PopupBillingResultListener) listener).onBillingResult(arg);
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showWebView");
		listener.onClosed();
	}
}
