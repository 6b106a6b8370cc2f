/*
 * Wraps a CouponListener and relays both of its events. A close is logged as showCoupon and a
 * coupon result as showCoupon.onResult with its text, both keyed by request id, before each is
 * forwarded.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;

class ShowCouponCallback implements MocaaListener.CouponListener
{
	final int requestId;
	final MocaaListener.CouponListener listener;

	ShowCouponCallback(int requestId, MocaaListener.CouponListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showCoupon");
		listener.onClosed();
	}

	@Override
	public void onResult(MocaaCouponResult arg)
	{
		// Concatenation renders a null coupon result as "null".
		MocaaSDK.logResult(requestId, "showCoupon.onResult(" + arg + ")");
		listener.onResult(arg);
	}
}
