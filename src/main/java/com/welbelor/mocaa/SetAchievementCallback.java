/*
 * Reports setAchievement results under the setAchievement.async label with the request id, then
 * forwards each unchanged to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class SetAchievementCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	SetAchievementCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// toString() needs a non-null result.
		MocaaSDK.logResult(requestId, "setAchievement.async(" + result.toString() + ")");
		listener.onResult(result);
	}
}
