package com.welbelor.mocaa;

import com.google.android.gms.games.achievement.Achievement;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.List;

class LoadAchievementsCallback implements MocaaListener.LoadAchievementsListener
{
	final int requestId;
	final MocaaListener.LoadAchievementsListener listener;

	LoadAchievementsCallback(int requestId, MocaaListener.LoadAchievementsListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaResult result, List<Achievement> achievements)
	{
		// Only the achievement count is logged, not the list. achievements.size() needs a non-null
		// list, or nothing reaches the listener.
		MocaaSDK.logResult(requestId, "loadAchievements(result: " + result.toString() + ", achcnt: " + achievements.size() + ")");
		listener.onResult(result, achievements);
	}
}
