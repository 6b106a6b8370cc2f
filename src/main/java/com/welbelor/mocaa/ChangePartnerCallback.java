package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class ChangePartnerCallback implements MocaaListener.LoginApiListener
{
	final int requestId;
	final MocaaListener.LoginApiListener listener;

	ChangePartnerCallback(int requestId, MocaaListener.LoginApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg1, String arg2, String arg3)
	{
		// This shares the changePartner label with ChangePartnerLoginCallback. The two strings are
		// forwarded without being logged.
		MocaaSDK.logResult(requestId, "changePartner(" + arg1.toString() + ")");
		listener.onResult(arg1, arg2, arg3);
	}
}
