package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * Static builders for request and task objects. Each method only calls the matching constructor
 * with its arguments in the same order.
 */
public class RequestFactory {

	/**
	 * newProvider comes before curProvider. Both are AuthProvider, so the compiler would not catch
	 * a swap.
	 */
	public static AddPartnerTask makeAddPartnerRequest(Activity activity, AuthProvider newProvider,
			AuthProvider curProvider, MocaaListener.ApiListener listener) {
		return new AddPartnerTask(activity, newProvider, curProvider, listener);
	}

	/**
	 * A cancel-partner request is built as a LogoutTask carrying the current provider and a
	 * CancelPartnerListener.
	 */
	public static LogoutTask makeCancelPartnerRequest(Activity activity,
			AuthProvider curProvider, MocaaListener.CancelPartnerListener listener) {
		return new LogoutTask(activity, curProvider, listener);
	}

	public static ChangePartnerRequest makeChangePartnerRequest(Activity activity,
			AuthProvider provider, AuthProvider curProvider, MocaaListener.LoginApiListener listener) {
		return new ChangePartnerRequest(activity, provider, curProvider, listener);
	}

	/**
	 * All five strings pass through positionally. Because every one is a String, a reordering
	 * would still compile.
	 */
	public static CheckGameAccountTask makeCheckExistGameAccountRequest(Activity activity,
			String partnerCode, String userId,
			String partnerSecret, String accountKey, String serviceCode,
			MocaaListener.ApiListener listener) {
		return new CheckGameAccountTask(activity, partnerCode, userId, partnerSecret, accountKey, serviceCode, listener);
	}

	public static PgsGameAccountRequest makeCheckPGSGameAccount(Activity activity, String userPgsId,
			MocaaListener.ApiListener listener) {
		return new PgsGameAccountRequest(activity, userPgsId, listener);
	}

	public static DisconnectRequest makeDisconnectRequest(Activity activity,
			int gameAccountNo, MocaaListener.ApiListener listener) {
		return new DisconnectRequest(activity, gameAccountNo, listener);
	}

	public static AddedPartnersRequest makeGetAddedPartnersRequest(Activity activity,
			MocaaListener.ApiListener listener) {
		return new AddedPartnersRequest(activity, listener);
	}

	/**
	 * The result is a LoadPartnerTask, which receives provider before nowProvider.
	 */
	public static LoadPartnerTask makeLoadPartnerRequest(Activity activity, int gameAccountNo,
			AuthProvider provider, AuthProvider nowProvider,
			MocaaListener.LoadPartnerListener listener) {
		return new LoadPartnerTask(activity, gameAccountNo, provider,nowProvider, listener);
	}

	public static LoginRequest makeLoginRequest(Activity activity,
			AuthProvider provider, MocaaListener.LoginApiListener listener) {
		return new LoginRequest(activity, provider, listener);
	}

	/**
	 * This overload passes only the account number. The overload below also passes a provider.
	 */
	public static LogoutApiTask makeLogoutRequest(Activity activity,
			int gameAccountNo, MocaaListener.ApiListener listener) {
		return new LogoutApiTask(activity, gameAccountNo, listener);
	}

	public static MeRequest makeMeRequest(Activity activity,
			int gameAccountNo, MocaaListener.ApiListener listener) {
		return new MeRequest(activity, gameAccountNo, listener);
	}

	public static OverwritePartnerRequest makeOverwritePartnerRequest(Activity activity,
			AuthProvider newProvider, AuthProvider curProvider,
			MocaaListener.ApiListener listener) {
		return new OverwritePartnerRequest(activity, newProvider, curProvider, listener);
	}

	public static ReleaseRefundBlockRequest makeReleaseRefundBlockRequest(Activity activity,
			MocaaListener.ApiListener listener) {
		return new ReleaseRefundBlockRequest(activity, listener);
	}

	public static EmailTicketRequest makeWelbelorEmailTicketRequest(Activity activity,
			MocaaListener.ApiListener listener) {
		return new EmailTicketRequest(activity, listener);
	}

	/**
	 * Same name as the account-only overload above; this one adds the provider argument.
	 */
	public static LogoutApiTask makeLogoutRequest(Activity activity, int mGameAccountNo,
			AuthProvider mProvider, MocaaListener.ApiListener mApiListener) {
		return new LogoutApiTask(activity, mGameAccountNo, mProvider, mApiListener);
	}


}
