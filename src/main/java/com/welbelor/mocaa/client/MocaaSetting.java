/*
 * Holds the string constants used as configuration keys and as the values those keys take.
 * ConfigKey names the settings, and ConfigValue lists the allowed values for some of them. Both
 * nested classes are non-static inner classes, but their fields are static final compile-time
 * constants, so code reads them as MocaaSetting.ConfigKey.kSERVER_MODE with no instance of either
 * class.
 */
package com.welbelor.mocaa.client;

public class MocaaSetting {
	//====================================================================================================================================
	// INNER CLASS : ConfigKey
	//====================================================================================================================================
	public class ConfigKey {

		/**
		 * Each key's string value is its constant name without the leading k, except for four
		 * keys: kMOCAA_WAS_LOGIN, kTWITTER_CONSUMER_KEY, kTWITTER_CONSUMER_SECRET and
		 * kINCUDE_USER_PRIVACY.
		 */
		public final static String kAPP_VERSION = "APP_VERSION";
		public final static String kCLIENT_ID = "CLIENT_ID";
		public final static String kCLIENT_SECRET = "CLIENT_SECRET";

		/** 기본 설정 값 */
		public final static String kMOCAA_IS_SERVICE_REGION_GROUP = "MOCAA_IS_SERVICE_REGION_GROUP";

		/** 사용자 선언시 해당 환경 설정값 이용 */
		public final static String kMOCAA_ALLOW_MULTI_AUTH = "MOCAA_ALLOW_MULTI_AUTH";

		/** 웹 뷰 화면 방향 */
		public final static String kWEBVIEW_ORIENTATION = "WEBVIEW_ORIENTATION";

		/** 서버 모드를 구분 */
		public final static String kSERVER_MODE = "SERVER_MODE";

		/** 서버 리전을 구분 */
		public final static String kMOCAA_REGION = "MOCAA_REGION";
		/**
		 * The country code is its own key, separate from kMOCAA_REGION, whose region strings sit
		 * in ConfigValue as kMOCAA_REGION_GLOBAL, kMOCAA_REGION_WUS1 and kMOCAA_REGION_KR.
		 */
		public final static String kMOCAA_COUNTRY_CODE = "MOCAA_COUNTRY_CODE";


		/** Mocaa 내부적으로 로그인이 이루어진 여부를 판단하기 위한 항목 */
		public final static String kMOCAA_WAS_LOGIN = "kMOCAA_WAS_LOGIN";

        /** 기본 푸시 Layout */
        public final static String kDEFAULT_CUSTOM_PUSH_LAYOUT= "DEFAULT_CUSTOM_PUSH_LAYOUT";

		// RELEASE 원스토어 결재 시 AppID 값 필요.
		public final static String kONESTORE_APP_ID = "ONESTORE_APP_ID";
		public final static String kONESTORE_PUBLIC_KEY = "ONESTORE_PUBLIC_KEY";
		public final static String kGOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";
		public final static String kSERVICE_CODE = "SERVICE_CODE";


		public final static String kMAINTENANCE_WEBVIEW_OPEN = "MAINTENANCE_WEBVIEW_OPEN";

		/**
		 * The matching values are the kSTORETYPE_* constants in ConfigValue, all lowercase, so an
		 * equals test against a differently cased string such as "PlayStore" will not match them.
		 */
		public final static String kSTORE_TYPE = "STORE_TYPE"; // playstore, galaxystore, onestore, thirdparty 등 스토어 종류
		public final static String kPUSH_SENDER_ID = "PUSH_SENDER_ID";
		public final static String kNAVER_CLIENT_ID = "NAVER_CLIENT_ID";
		public final static String kNAVER_CLIENT_SECRET = "NAVER_CLIENT_SECRET";
		public final static String kNAVER_CLIENT_NAME = "NAVER_CLIENT_NAME";
		public final static String kNAVER_CLIENT_CALLBACK_URL = "NAVER_CLIENT_CALLBACK_URL";
		public final static String kFACEBOOK_ADDITIONAL_PERMISSION_LIST = "FACEBOOK_ADDITIONAL_PERMISSION_LIST";

		public final static String kLINE_CHANNEL_ID = "LINE_CHANNEL_ID";
		/**
		 * The value is the bare CONSUMER_KEY with no TWITTER prefix, as is CONSUMER_SECRET below,
		 * so a settings source must use those exact names.
		 */
		public final static String kTWITTER_CONSUMER_KEY = "CONSUMER_KEY";
		public final static String kTWITTER_CONSUMER_SECRET = "CONSUMER_SECRET";

		//SSO 설정
		public final static String kWELBELOR_SSO_USE = "WELBELOR_SSO_USE";
		public final static String kWELBELOR_THIRDPARTY = "WELBELOR_THIRDPARTY";
		public final static String kWELBELOR_CLIENT_ID = "WELBELOR_CLIENT_ID";
		public final static String kWELBELOR_CLIENT_SECRET = "WELBELOR_CLIENT_SECRET";
		public final static String kWELBELOR_CLIENT_CALLBACK_URL = "WELBELOR_CLIENT_CALLBACK_URL";

		/**
		 * The constant name reads INCUDE, but its string value is INCLUDE_USER_PRIVACY, and
		 * lookups go by that string value.
		 */
		public final static String kINCUDE_USER_PRIVACY = "INCLUDE_USER_PRIVACY";
		/*! 웹 뷰 언어를 설정한다. */
		public final static String kMOCAA_WEBVIEW_LANGUAGE = "MOCAA_WEBVIEW_LANGUAGE";
		/*! Push 시 Service Wake UP 을 하기 위한 시간을 설정한다. */
		public final static String kPUSH_WAKE_UP_DURATION_TIME = "PUSH_WAKE_UP_DURATION_TIME";
		public final static String kMOCAA_LOG_LEVEL = "MOCAA_LOG_LEVEL";
	}


	//====================================================================================================================================
	//	InnerClass : ConfigValue
	//====================================================================================================================================
	public class ConfigValue {

		/**
		 * These are the values for kSERVER_MODE. All three strings keep a SERVER_ prefix that the
		 * constant names drop.
		 */
		public final static String kSERVERMODE_LIVE = "SERVER_LIVE";
		public final static String kSERVERMODE_DEV = "SERVER_DEV";
		public final static String kSERVERMODE_ALPHA = "SERVER_ALPHA";

		/** 서비스 하는 지역 구분 */
		public final static String kMOCAA_REGION_GLOBAL = "GLOBAL";
		public final static String kMOCAA_REGION_WUS1 = "WUS1";
		public final static String kMOCAA_REGION_KR = "KR";

		/** 단일 로그인 사용자를 위한 ServiceCode */
		public final static String kMOCAA_SINGLE_AUTH = "SVC001";
		/** 다중 로그인 사용자를 위한 ServiceCode */
		public final static String kMOCAA_MULTI_AUTH = "SVC999";
		//임의로 정의한 권한 상수값
		public final static String kMOCAA_PERMISSION_CAMERA = "MOCAA_PERMISSION_CAMERA";
		/**
		 * The value adds POST_ and a plural that the constant name lacks. Like the camera
		 * constant, it is an SDK-defined string, not an Android manifest permission name.
		 */
		public final static String kMOCAA_PERMISSION_NOTIFICATION = "MOCAA_PERMISSION_POST_NOTIFICATIONS";

		/** 웹 뷰가 보여지는 화면 방향 */
		public final static String kWEBVIEW_ORIENTATION_ALL = "WEBVIEW_ORIENTATION_ALL";
		/**
		 * The orientation values repeat the WEBVIEW_ORIENTATION_ prefix of their key
		 * kWEBVIEW_ORIENTATION and differ only in the suffix.
		 */
		public final static String kWEBVIEW_ORIENTATION_LANDSCAPE = "WEBVIEW_ORIENTATION_LANDSCAPE";
		public final static String kWEBVIEW_ORIENTATION_PORTRAIT = "WEBVIEW_ORIENTATION_PORTRAIT";
		public final static String kMOCAA_WEBVIEW_LANGUAGE_NULL = "";
		/**
		 * The values are ISO 639-1 language codes, and the constant suffixes do not always match
		 * them: _ML holds ms, _PH holds tl and _SG holds zh.
		 */
		public final static String kMOCAA_WEBVIEW_LANGUAGE_ID = "id";
		public final static String kMOCAA_WEBVIEW_LANGUAGE_ML = "ms";
		public final static String kMOCAA_WEBVIEW_LANGUAGE_TH = "th";
		public final static String kMOCAA_WEBVIEW_LANGUAGE_PH = "tl";
		public final static String kMOCAA_WEBVIEW_LANGUAGE_SG = "zh";

		/**
		 * These four strings match the store kinds named in the comment on kSTORE_TYPE.
		 */
		public final static String kSTORETYPE_GOOGLEPLAY = "playstore";
		public final static String kSTORETYPE_GALAXYSTORE = "galaxystore";
		public final static String kSTORETYPE_ONESTORE = "onestore";
		public final static String kSTORETYPE_THIRDPARTY = "thirdparty";
		/**
		 * Lowercase permission strings, unlike the uppercase key and value strings elsewhere in
		 * this class.
		 */
		public final static String kMOCAA_FB_PERMISSION_EMAIL = "email";
		public final static String kMOCAA_FB_PERMISSION_PUBLIC_PROFILE = "public_profile";

	}
}
