/*
 * Maps a LoginProviderType to a concrete AuthProvider. Each builder first checks that it was
 * handed its own type. Where needed, it pulls credentials from the per-type bundle in the SDK
 * config. It then constructs the provider and calls initialize(activity) before returning it, so
 * callers always receive an already-initialized provider. Mismatched types and missing required
 * config surface as RuntimeException rather than a null return.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.os.Bundle;

import com.welbelor.mocaa.client.LoginProviderType;

public class AuthFactory {
	/**
	 * Dispatches by identity comparison of enum constants. A type with no branch throws
	 * RuntimeException. A null authType matches no branch, and its toString() call in the final
	 * branch then throws NullPointerException.
	 */
	public static AuthProvider createAuth(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.NAVER == authType ) {
			return createNaverAuth(activity, authType);
		} else if(LoginProviderType.FACEBOOK == authType ) {
			return createFacebookAuth(activity, authType);
		} else if(LoginProviderType.GOOGLE == authType ) {
			return createGoogleAuth(activity, authType);
		} else if(LoginProviderType.WELBELOR == authType ) {
			return createWelbelorAuth(activity, authType);
		} else if(LoginProviderType.GUEST == authType ) {
			return createWelbelorGuest(activity, authType);
		} else if(LoginProviderType.WELBELOR_GLOBAL == authType) {
			return createWelbelorGlobalAuth(activity, authType);
		} else if(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == authType) {
			return createGooglePlayGameServicesAuth(activity, authType);
		} else if(LoginProviderType.LINE == authType) {
			return createLineAuth(activity, authType);
		} else if(LoginProviderType.TWITTER == authType) {
			return createTwitterAuth(activity, authType);
		} else if(LoginProviderType.WELBELOR_JP == authType) {
			return createWelbelorJPAuth(activity, authType);
		} else if(LoginProviderType.NINTENDO_DEV == authType) {
			return createNintendoDev(activity, authType);
		} else if(LoginProviderType.NINTENDO == authType) {
			return createNintendo(activity, authType);
		} else if(LoginProviderType.APPLE == authType) {
			return createApple(activity, authType);
		} else if(LoginProviderType.KAKAO == authType) {
			return createKakao(activity, authType);
		} else if(LoginProviderType.WELBELOR_EMAIL == authType) {
			return createWelbelorEmail(activity, authType);
		} else if(LoginProviderType.WELBELOR_AD == authType) {
			return createWelbelorAD(activity, authType);
		} else {
			throw new RuntimeException("Not support 3rdpaty Login:" + authType.toString());
		}
	}

	public static AuthProvider createKakao(Activity activity, LoginProviderType authType) {
		throw new NullPointerException();
	}

	/**
	 * Apple needs no config here; only the type guard runs before construction.
	 */
	public static AuthProvider createApple(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.APPLE != authType ) {
			throw new RuntimeException("AuthType must be Apple!");
		}

		AuthProvider authProvider = new AuthForApple(authType);
		authProvider.initialize(activity);

		return authProvider;
	}
	
	public static AuthProvider createNintendo(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.NINTENDO != authType ) {
			throw new RuntimeException("AuthType must be Nintendo!");
		}

		// The bundle is fetched only to fail early when Nintendo config is absent; the provider
		// itself receives just the type.
		Bundle authInfo = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);
		if(authInfo == null) {
			throw new RuntimeException("Nintendo Config is empty");
		}

		AuthProvider authProvider = new AuthForNintendo(authType);
		authProvider.initialize(activity);

		return authProvider;
	}
	
	/**
	 * Shares AuthForNintendo with createNintendo; the two differ only in the type passed to the
	 * provider and the config key checked.
	 */
	public static AuthProvider createNintendoDev(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.NINTENDO_DEV != authType ) {
			throw new RuntimeException("AuthType must be Nintendo Dev!");
		}

		Bundle authInfo = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);
		if(authInfo == null) {
			throw new RuntimeException("Nintendo Dev Config is empty");
		}

		AuthProvider authProvider = new AuthForNintendo(authType);
		authProvider.initialize(activity);

		return authProvider;
	}
	
	public static AuthProvider createWelbelorJPAuth(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.WELBELOR_JP != authType ) {
			throw new RuntimeException("AuthType must be NimbusJP!");
		}

		Bundle authInfo = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);
		if(authInfo == null) {
			throw new RuntimeException("NimbusJP Config is empty");
		}

		// Reads the same three WELBELOR_* keys as the WELBELOR and WELBELOR_GLOBAL builders, but
		// feeds them to JpPortalAuth. A missing key reaches the constructor as null, because
		// Bundle.getString returns null for it.
		String welbelorClientId = authInfo.getString("WELBELOR_CLIENT_ID");
		String welbelorClientSecret = authInfo.getString("WELBELOR_CLIENT_SECRET");
		String welbelorCallbackUrl = authInfo.getString("WELBELOR_CLIENT_CALLBACK_URL");

		AuthProvider authProvider = new JpPortalAuth(welbelorClientId, welbelorClientSecret, welbelorCallbackUrl);
		authProvider.initialize(activity);

		return authProvider;
	}
	
	public static AuthProvider createWelbelorGuest(Activity activity, LoginProviderType authType) {

		if(LoginProviderType.GUEST != authType ) {
			throw new RuntimeException("AuthType must be Nimbus-Guest!");
		}

		// Guest login reads no config and uses the cached device UUID as its token, so the same
		// device presents the same guest identity.
		String token = MocaaDevice.getCachedUUID();

		AuthProvider authProvider = new GuestAuthProvider(token);
		authProvider.initialize(activity);

		return authProvider;

	}

	public static AuthProvider createTwitterAuth(Activity activity, LoginProviderType authType)
	{
		if(LoginProviderType.TWITTER != authType ) {
			throw new RuntimeException("AuthType must be Twitter!");
		}

		Bundle authInfo = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);
		if(authInfo == null) {
			throw new RuntimeException("Twitter Config is empty");
		}

		// Both consumer values come from the TWITTER bundle, and a missing key passes null to the
		// provider.
		String twitterConsumerKey = authInfo.getString("CONSUMER_KEY");
		String twitterConsumerSecret = authInfo.getString("CONSUMER_SECRET");

		AuthProvider authProvider = new TwitterAuthProvider(twitterConsumerKey, twitterConsumerSecret);
		authProvider.initialize(activity);

		return authProvider;
	}

	public static AuthProvider createLineAuth(Activity activity, LoginProviderType authType)
	{
		if(LoginProviderType.LINE != authType ) {
			throw new RuntimeException("AuthType must be Line!");
		}

		Bundle authInfo = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);
		if(authInfo == null) {
			throw new RuntimeException("Line Config is empty");
		}

		// Line needs only the channel id from its bundle.
		String channelId = authInfo.getString("LINE_CHANNEL_ID");

		AuthProvider authProvider = new LineAuthProvider(channelId);
		authProvider.initialize(activity);

		return authProvider;
	}

	public static AuthProvider createGooglePlayGameServicesAuth(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES != authType) {
			throw new RuntimeException("AuthType must be Google Play Game Services!");
		}

		// Unlike the other builders, this one reads the general client config rather than the
		// per-type bundle. The "" default turns an absent key into an empty id, which the check
		// below rejects.
		Bundle googleClient = MocaaSDK.getSdk().getConfig().getClientConfig();

		String webClientId = googleClient.getString("GOOGLE_CLIENT_ID", "");
		if(webClientId == null || webClientId.length() == 0) {
			throw new RuntimeException("Google Client Id is empty");
		}

		AuthProvider authProvider = new AuthForPGS(webClientId);
		authProvider.initialize(activity);

		return authProvider;
	}

	public static AuthProvider createWelbelorAuth(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.WELBELOR != authType) {
			throw new RuntimeException("AuthType must be Nimbus!");
		}

		Bundle authInfo = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);
		if(authInfo == null) {
			throw new RuntimeException("Nimbus Config is empty");
		}

		// These three keys form the credential set for the WELBELOR account provider.
		String welbelorClientId = authInfo.getString("WELBELOR_CLIENT_ID");
		String welbelorClientSecret = authInfo.getString("WELBELOR_CLIENT_SECRET");
		String welbelorCallbackUrl = authInfo.getString("WELBELOR_CLIENT_CALLBACK_URL");

		AuthProvider authProvider = new AccountAuthProvider(welbelorClientId, welbelorClientSecret, welbelorCallbackUrl);
		authProvider.initialize(activity);

		return authProvider;
	}

	public static AuthProvider createFacebookAuth(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.FACEBOOK != authType) {
			throw new RuntimeException("AuthType must be Facebook!");
		}

		// FACEBOOK, GOOGLE, APPLE and WELBELOR_AD read no config in this factory.
		AuthProvider authProvider = new FacebookAuthProvider();
		authProvider.initialize(activity);

		return authProvider;
	}

	public static AuthProvider createGoogleAuth(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.GOOGLE != authType) {
			throw new RuntimeException("AuthType must be Google!");
		}
	
		AuthProvider authProvider = new AuthForGoogle();
		authProvider.initialize(activity);

		return authProvider;
	}
	
	public static AuthProvider createNaverAuth(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.NAVER != authType) {
			throw new RuntimeException("AuthType must be Naver!");
		}
		
		Bundle authInfo = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);
		if(authInfo == null) {
			throw new RuntimeException("Naver Config is empty");
		}

		// Naver needs four values, all read from the NAVER bundle without individual checks.
		String naverClientId = authInfo.getString("NAVER_CLIENT_ID");
		String naverClientSecret = authInfo.getString("NAVER_CLIENT_SECRET");
		String naverClientName = authInfo.getString("NAVER_CLIENT_NAME");
		String naverCallbackUrl = authInfo.getString("NAVER_CLIENT_CALLBACK_URL");

		AuthProvider authProvider = new NaverAuthProvider(naverClientId, naverClientSecret, naverClientName, naverCallbackUrl);
		authProvider.initialize(activity);

		return authProvider;
	}

	public static AuthProvider createWelbelorGlobalAuth(Activity activity, LoginProviderType authType) {
		if(LoginProviderType.WELBELOR_GLOBAL != authType) {
			throw new RuntimeException("AuthType must be Nimbus-Global!");
		}

		Bundle authInfo = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);
		if(authInfo == null) {
			throw new RuntimeException("Nimbus-Global Config is empty");
		}

		// Uses the same key names as the WELBELOR builder, but reads them from the WELBELOR_GLOBAL
		// bundle.
		String welbelorClientId = authInfo.getString("WELBELOR_CLIENT_ID");
		String welbelorClientSecret = authInfo.getString("WELBELOR_CLIENT_SECRET");
		String welbelorCallbackUrl = authInfo.getString("WELBELOR_CLIENT_CALLBACK_URL");

		AuthProvider authProvider = new WelbelorGlobalAuth(welbelorClientId, welbelorClientSecret, welbelorCallbackUrl);
		authProvider.initialize(activity);

		return authProvider;
	}

	public static AuthProvider createWelbelorEmail(Activity activity, LoginProviderType authType) {
		if (LoginProviderType.WELBELOR_EMAIL != authType) {
			throw new RuntimeException("AuthType must be Nimbus-Email!");
		}

		MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(authType);

		// Only the type is passed to the provider, and a missing config bundle does not stop
		// creation here.
		AuthProvider authProvider = new AuthForWelbelorEmail(authType);
		authProvider.initialize(activity);

		return authProvider;
	}

	public static AuthProvider createWelbelorAD(Activity activity, LoginProviderType authType) {
		if (LoginProviderType.WELBELOR_AD != authType) {
			throw new RuntimeException("AuthType must be NimbusAD!");
		}

		// No config is read; the provider receives only its type.
		AuthProvider authProvider = new WelbelorAdLoginProvider(authType);
		authProvider.initialize(activity);

		return authProvider;
	}
}
