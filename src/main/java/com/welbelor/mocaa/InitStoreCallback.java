/*
 * Acts as an ApiListener but forwards to an InitStoreListener: the initStore result goes to
 * MocaaSDK.logResult, then the same object goes to that listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class InitStoreCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.InitStoreListener listener;

	InitStoreCallback(int requestId, MocaaListener.InitStoreListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg)
	{
		// A null arg throws in toString() before forwarding.
		MocaaSDK.logResult(requestId, "initStore(" + arg.toString() + ")");
		listener.onResult(arg);
	}
}
