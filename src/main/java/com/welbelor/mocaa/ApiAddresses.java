/*
 * Builds full REST URLs by joining a host name taken from the SDK config with an endpoint path
 * from the nested enum. getFullRestApiAddress hands off to the HTTPS builder for the versioned
 * mapi host, while the SAPI builder uses plain http. getServerRootAddress reads the config on
 * every call, so each URL reflects the server mode and region in effect when the request is built.
 */
package com.welbelor.mocaa;

public class ApiAddresses {
	public enum ApiEndpoint {
		ROOT(""),

		OAUTH("/oauth/token"),

		// push
		REGIST_DEVICE("/push/regist-device"),
		UPDATE_DEVICE("/push/update-device"),
		OPEN("/push/open"),
		DELETE_DEVICE("/push/delete-device"),
		REGIST_TAG("/push/regist-tag"),
		DELETE_TAG("/push/delete-tag"),
		SET_PUSH_NOTIFICATION("/push/set-push-notification"),
		UPDATE_PUSH_NOTIFICATION("/push/update-push-notification"),
		GET_PUSH_NOTIFICATION("/push/get-push-notification"),

		// user
		LOGIN("/user/login"),
		LOGOUT("/user/logout"),
		DISCONNECT("/user/disconnect"),
		ME("/user/me"),
		CHANGE_PARTNER("/user/change-partner"),
        CHECK_EXIST_GAMEACCOUNT("/user/check-exist-gameaccount"),

		// purchase
		PURCHASE("/billing/purchase"),
		PRODUCT("/billing/product"),
		
		// contents
		NOTICE("/contents/start"),
		BANNER("/contents/banner"),
		MAINTENANCE("/contents/maintenance"),
		SERVICE_REGION_GROUP("/contents/service-region-group"),

		// log
		LOG_PLATFORM("/log/platform"),
		LOG_GAME("/log/game"),
		LOG_DEVICE("/log/device"),
		/**
		 * LOG_SESSION sits under /session, unlike the other log entries under /log.
		 */
		LOG_SESSION("/session/on"),

		LOGGING("/logging"),

        GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN("/game/google-play-game-service-sign-in"),
        GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT("/game/google-play-game-service-sign-out"),

        UPLOAD_BINARY("/file/upload-from-binary"),
        UPDATE_TOKEN("/user/update-gameaccount-token"),

		// 이메일 티켓
		WELBELOR_EMAIL_TICKET("/account/nimbusemail/ticket"),

        //추가 파트너 사용
        ADD_PARTNER("/user/multi-add-partner"),
        //추가 파트너 로그인 정보 설정
		OVERWRITE_PARTNER("/user/multi-overwrite-partner"),
		//계정 연결 분리
		DISCONNECT_BY_LOAD("/user/disconnect-by-load"),
		//추가 파트너 조회
		GET_ADDED_PARTNERS("/user/get-added-partner-list"),
		
		SET_PURCHASE_DEVELOPER_INFO("/billing/set-purchase-developer-info"),
		GET_PURCHASE_DEVELOPER_INFO("/billing/get-purchase-developer-info"),

		//MFA 확인
		CHECK_MFA("/mfa/user-auth-info"),

		// billing online product list
		BILLING_ONLINE_PRODUCT("/billingonline/product"),
		// billing online unconsume list
		BILLING_ONLINE_UNCOUNSUME_LIST("/billingonline/unconsume-list"),

		// Google Play Games Services
		CHECK_PGS_GAMEACCOUNT("/user/check-pgs-gameaccount"),	// PGS ID 기준으로 부터, 연결된 계정 확인.

		// Refund API
		REFUND_LIST("/billing/refund-list"), 				// 미처리 환불 요청 목록 조회
		REFUND_VERIFY("/billing/purchase-complete"), 	// 요청하신 반품 주문에 대한 상태 취소완료 처리
		RELEASE_REFUND_BLOCK("/user/block-cancel-gameaccount-bulk"),	// 차단해제
		BILLING_PRODUCT_LIST("/billing/product-list"),
		BILLING_VERIFY("/billing/verify"),

		BILLING_TID("/billing/tid");

		private String path;
		
		ApiEndpoint(String path) {
			this.path = path;
		}
		
		public String getApiName() {
			return path;
		}
	};
	
	/**
	 * Callers of this method always get the https form built by getFullRestApiSSLAddress.
	 */
	public static String getFullRestApiAddress(ApiEndpoint endPoint) {
		return getFullRestApiSSLAddress(endPoint);
	}

    public static String getFullRestApiAddressSAPI(ApiEndpoint endPoint) {
        return "http://" + getServerRootAddress("sapi.nimbus.example") + endPoint.getApiName();
    }

    public static String getFullRestApiSSLAddress(ApiEndpoint endPoint) {
		return "https://" + getServerRootAddress("mapi.nimbus.example/v4") + endPoint.getApiName();
	}
	
	public static String getServerRootAddress(String rootHost) {
		MocaaConfig config = MocaaSDK.getSdk().getConfig();
		// Strips the prefix and the word LIVE, then lowercases: "SERVER_DEV" becomes "dev", while
		// "SERVER_LIVE" becomes the empty string, so live gets no phase prefix.
		String phase = config.getServerMode().replace("SERVER_", "").replace("LIVE", "").toLowerCase();
		String region = config.getMapiLocation().toLowerCase();

		// With phase "dev" and region "KR" this yields "dev-kr-mapi.nimbus.example/v4". With the
		// live phase the leading dash is dropped, giving "kr-mapi.nimbus.example/v4". The dash
		// after the region is always written.
		return String.format("%s%s%s-%s", phase, (phase.isEmpty() ? "" : "-"), region, rootHost);
    }
}
