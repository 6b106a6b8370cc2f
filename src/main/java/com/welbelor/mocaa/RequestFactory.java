/*
 * Gathers static helpers that each just call one request or task constructor, passing the
 * arguments through in the same order. Callers get the constructed object back and start it
 * themselves. Nothing is cached or shared between calls, and each call makes a new instance.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

public class RequestFactory {

	/**
	 * currentProvider comes before newProvider. Both are AuthProvider, so the compiler would not catch
	 * a swap.
	 */
	public static AddPartnerTask makeAddPartnerRequest(Activity activity, AuthProvider currentProvider,
			AuthProvider newProvider, MocaaListener.ApiListener listener) {
		return new AddPartnerTask(activity, currentProvider, newProvider, listener);
	}

	/**
	 * A cancel-partner request is built as a LogoutTask carrying the given provider and a
	 * CancelPartnerListener.
	 */
	public static LogoutTask makeCancelPartnerRequest(Activity activity,
			AuthProvider authProvider, MocaaListener.CancelPartnerListener listener) {
		return new LogoutTask(activity, authProvider, listener);
	}

	/**
	 * The source provider comes before the target provider, and the listener is a LoginApiListener
	 * rather than a plain ApiListener.
	 */
	public static ChangePartnerRequest makeChangePartnerRequest(Activity activity,
			AuthProvider sourceProvider, AuthProvider targetProvider, MocaaListener.LoginApiListener listener) {
		return new ChangePartnerRequest(activity, sourceProvider, targetProvider, listener);
	}

	/**
	 * The six partner and device strings are passed to the task unchanged and in the same order.
	 */
	public static CheckGameAccountTask makeCheckExistGameAccountRequest(Activity activity,
			String partnerCode, String partnerUserId,
			String partnerToken, String osType, String countryCode,
			MocaaListener.ApiListener listener) {
		return new CheckGameAccountTask(activity, partnerCode, partnerUserId, partnerToken, osType, countryCode, listener);
	}

	/**
	 * The PGS user id is passed on unchanged, with no check for null or empty.
	 */
	public static PgsGameAccountRequest makeCheckPGSGameAccount(Activity activity, String userPgsId,
			MocaaListener.ApiListener listener) {
		return new PgsGameAccountRequest(activity, userPgsId, listener);
	}

	public static DisconnectRequest makeDisconnectRequest(Activity activity,
			int gameAccountNo, MocaaListener.ApiListener listener) {
		// The account number is passed as given; the factory adds no default.
		return new DisconnectRequest(activity, gameAccountNo, listener);
	}

	/**
	 * Needs only the activity and listener, so which account is queried depends on the request
	 * itself.
	 */
	public static AddedPartnersRequest makeGetAddedPartnersRequest(Activity activity,
			MocaaListener.ApiListener listener) {
		return new AddedPartnersRequest(activity, listener);
	}

	/**
	 * The result is a LoadPartnerTask, which receives currentProvider before newProvider.
	 */
	public static LoadPartnerTask makeLoadPartnerRequest(Activity activity, int gameAccountNo,
			AuthProvider currentProvider, AuthProvider newProvider,
			MocaaListener.LoadPartnerListener listener) {
		return new LoadPartnerTask(activity, gameAccountNo, currentProvider,newProvider, listener);
	}

	public static LoginRequest makeLoginRequest(Activity activity,
			AuthProvider provider, MocaaListener.LoginApiListener listener) {
		return new LoginRequest(activity, provider, listener);
	}

	/**
	 * This overload has no provider. The overload further down also passes an AuthProvider to a
	 * different LogoutApiTask constructor.
	 */
	public static LogoutApiTask makeLogoutRequest(Activity activity,
			int gameAccountNo, MocaaListener.ApiListener listener) {
		return new LogoutApiTask(activity, gameAccountNo, listener);
	}

	/**
	 * Produces the MeRequest that adds add_partner_user_info to a successful reply.
	 */
	public static MeRequest makeMeRequest(Activity activity,
			int gameAccountNo, MocaaListener.ApiListener listener) {
		return new MeRequest(activity, gameAccountNo, listener);
	}

	/**
	 * Source and target have the same type, so swapping them would compile without warning.
	 */
	public static OverwritePartnerRequest makeOverwritePartnerRequest(Activity activity,
			AuthProvider sourceProvider, AuthProvider targetProvider,
			MocaaListener.ApiListener listener) {
		return new OverwritePartnerRequest(activity, sourceProvider, targetProvider, listener);
	}

	/**
	 * Like the banner, maintenance and notice helpers, this one takes only the activity and
	 * listener.
	 */
	public static ReleaseRefundBlockRequest makeReleaseRefundBlockRequest(Activity activity,
			MocaaListener.ApiListener listener) {
		return new ReleaseRefundBlockRequest(activity, listener);
	}

	public static EmailTicketRequest makeWelbelorEmailTicketRequest(Activity activity,
			MocaaListener.ApiListener listener) {
		return new EmailTicketRequest(activity, listener);
	}

	/**
	 * The provider-carrying logout overload; the arguments are passed on in their given order.
	 */
	public static LogoutApiTask makeLogoutRequest(Activity activity, int gameAccountNo,
			AuthProvider authProvider, MocaaListener.ApiListener listener) {
		return new LogoutApiTask(activity, gameAccountNo, authProvider, listener);
	}

	public static BannerRequest makeBannerRequest(Activity activity, MocaaListener.ApiListener listener) {
		return new BannerRequest(activity, listener);
	}

	public static MaintenanceRequest makeMaintenanceRequest(Activity activity, MocaaListener.ApiListener listener) {
		return new MaintenanceRequest(activity, listener);
	}

	public static NoticeRequest makeNoticeRequest(Activity activity, MocaaListener.ApiListener listener){
		return new NoticeRequest(activity, listener);
	}


	/**
	 * Forwards an earlier API result and the isLoginGetAuth flag unchanged to the region request.
	 */
	public static ServiceRegionRequest makeServiceRegionGroupRequest(Activity activity,
			MocaaApiResult error,
			boolean isLoginGetAuth, MocaaListener.ApiListener listener) {
		return new ServiceRegionRequest(activity,error,isLoginGetAuth,listener);
	}
}
