/*
 * Reports submitLeaderboardScore results under the submitLeaderboardScore.async label with the
 * request id, then forwards each unchanged to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class SubmitLeaderboardScoreCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	SubmitLeaderboardScoreCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() requires a non-null result.
		MocaaSDK.logResult(requestId, "submitLeaderboardScore.async(" + result.toString() + ")");
		listener.onResult(result);
	}
}
