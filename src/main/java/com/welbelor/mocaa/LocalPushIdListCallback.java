package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LocalPushIdListCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	LocalPushIdListCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg)
	{
		// The label is spelled localPushIDList. The explicit toString() call needs a non-null
		// result.
		MocaaSDK.logResult(requestId, "localPushIDList(" + arg.toString() + ")");
		listener.onResult(arg);
	}
}
