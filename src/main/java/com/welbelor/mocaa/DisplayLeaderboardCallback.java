/*
 * Reports displayLeaderboard results to MocaaSDK.logResult, labelled displayLeaderboard.async and
 * keyed by request id, then passes each on unchanged to the wrapped listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class DisplayLeaderboardCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	DisplayLeaderboardCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result throws in toString() before the listener call.
		MocaaSDK.logResult(requestId, "displayLeaderboard.async(" + result.toString() + ")");
		listener.onResult(result);
	}
}
