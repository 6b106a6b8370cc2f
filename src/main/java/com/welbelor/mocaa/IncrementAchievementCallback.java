/*
 * Reports incrementAchievement results under the incrementAchievement.async label with the request
 * id, then forwards each unchanged to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class IncrementAchievementCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	IncrementAchievementCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// result must be non-null for toString().
		MocaaSDK.logResult(requestId, "incrementAchievement.async(" + result.toString() + ")");
		listener.onResult(result);
	}
}
