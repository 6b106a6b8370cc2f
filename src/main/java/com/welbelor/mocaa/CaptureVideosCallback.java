/*
 * Forwards captureVideos results to the caller's ApiListener after giving MocaaSDK.logResult the
 * request id and the result's text.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class CaptureVideosCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	CaptureVideosCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// Calling toString() means a null result throws here and never reaches the listener.
		MocaaSDK.logResult(requestId, "captureVideos(result: " + result.toString() + ")");
		listener.onResult(result);
	}
}
