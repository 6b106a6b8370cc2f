/*
 * Forwards showFBGameRequestDialog results to the caller's ApiListener after sending the request
 * id and the result's text to MocaaSDK.logResult.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class ShowFbGameRequestDialogCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	ShowFbGameRequestDialogCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() needs a non-null result, or the listener is never called.
		MocaaSDK.logResult(requestId, "showFBGameRequestDialog(result: " + result.toString() + ")");
		listener.onResult(result);
	}
}
