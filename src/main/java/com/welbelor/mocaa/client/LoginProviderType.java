/*
 * Lists the login account providers and converts strings back into them. Each provider pairs a key
 * name with a server code, except NULL, which pairs two empty strings. parse matches a string
 * exactly and case-sensitively against each provider's key name, its code and a few extra aliases.
 * It returns NULL for a null, empty or "NULL" input, and also for anything unrecognized, after
 * logging an error. parseFromServer uppercases its input before calling parse.
 */
package com.welbelor.mocaa.client;

import android.text.TextUtils;

import com.welbelor.mocaa.MocaaLog;

/*
    해당 클래스는 로그인 할 수 있는 계정의 종류를 정의합니다.
 */

public enum LoginProviderType {
	NULL("",""),
	WELBELOR("WELBELOR","PTN001"),
	NAVER("NAVER","PTN003"),
	GOOGLE("GOOGLE","PTN004"),
	FACEBOOK("FACEBOOK","PTN002"),
	KAKAO("KAKAO","PTN006"),
	TWITTER("TWITTER","PTN005"),
	WELBELOR_CBT("WELBELOR_CBT","PTN000"),
	WELBELOR_GLOBAL("WELBELOR_GLOBAL","PTN008"),
	GUEST("GUEST","PTN007"),
	GOOGLE_PLAY_GAME_SERVICES("GOOGLE_PLAY_GAME_SERVICES", "PTN010"),
	LINE("LINE", "PTN011"),
	WELBELOR_JP("WELBELOR_JP", "PTN012"),
	NINTENDO_DEV("NINTENDO_DEV", "PTN013"),
	NINTENDO("NINTENDO", "PTN014"),
	APPLE("APPLE", "PTN015"),
	WELBELOR_EMAIL("WELBELOR_EMAIL", "PTN016"),
	WELBELOR_AD("WELBELOR_AD", "PTN999"),
	;

	/**
	 * The order of the checks never changes the outcome because every test is an exact equals, so
	 * NINTENDO cannot capture NINTENDO_DEV. A null key fails every equals and falls through to the
	 * TextUtils.isEmpty test.
	 */
	public static LoginProviderType parse(final String providerKey) {
		String key = providerKey;
		if( "WELBELOR".equals(key) || "WEBZENCOKR".equals(key) || "PTN001".equals(key)){
			return WELBELOR;
		}
		if( "NAVER".equals(key) || "PTN003".equals(key) ) {
			return NAVER;
		}
		if( "GOOGLE".equals(key) || "PTN004".equals(key) ){
			return GOOGLE;
		}
		if( "FACEBOOK".equals(key) || "PTN002".equals(key) ){
			return FACEBOOK;
		}
		if( "KAKAO".equals(key) || "PTN006".equals(key) ) {
			return KAKAO;
		}
		if( "TWITTER".equals(key) ||"PTN005".equals(key)){
			return TWITTER;
		}
		// The replace yields "WEBZENCOM", so both "WELBELOR_COM" and "WEBZENCOM" map to
		// WELBELOR_GLOBAL.
		if( "WELBELOR_GLOBAL".equals(key) || "WELBELOR_COM".equals(key) || "WELBELOR_COM".replace("_","").equals(key) || "PTN008".equals(key) ) {
			return WELBELOR_GLOBAL;
		}
		if( "GUEST".equals(key) || "PTN007".equals(key) ){
			return GUEST;
		}
		if( "GOOGLE_PLAY_GAME_SERVICES".equals(key) || "PGS".equals(key) || "PTN010".equals(key)) {
			return GOOGLE_PLAY_GAME_SERVICES;
		}
		if( "LINE".equals(key) || "PTN011".equals(key) ) {
			return LINE;
		}
		if( "WELBELOR_JP".equals(key) || "WELBELOR_JP".replace("_","").equals(key) || "PTN012".equals(key)) {
			return WELBELOR_JP;
		}
		if( "NINTENDO_DEV".equals(key) || "PTN013".equals(key) ) {
			return NINTENDO_DEV;
		}
		if( "NINTENDO".equals(key) || "PTN014".equals(key) ) {
			return NINTENDO;
		}
		if( ("APPLE".equals(key) || "PTN015".equals(key)) ) {
			return APPLE;
		}
		if( "WELBELOR_EMAIL".equals(key) || "PTN016".equals(key) ) {
			return WELBELOR_EMAIL;
		}
		if( "WELBELOR_AD".equals(key) || "WELBELOR_AD".replace("_","").equals(key) || "PTN999".equals(key) ) {
			return WELBELOR_AD;
		}
		if( TextUtils.isEmpty(key) || key.equals("NULL") ) {
			return NULL;
		}

		MocaaLog.logError(MocaaLog.MocaaModule.MocaaAuth.toString(),"LoginProviderType.parse can't convert string : "+providerKey);
		return NULL;
	}
	
	/**
	 * str must not be null because toUpperCase runs before parse. Lowercase server values then
	 * match: for example ptn003 becomes PTN003 and parses to NAVER.
	 */
	public static LoginProviderType parseFromServer(String str) {
		return parse(str.toUpperCase());
	}

	private String mLoginTypeKeyName;
	private String mLoginTypeCodeName;

	LoginProviderType(String keyName, String codeName){
		mLoginTypeKeyName = keyName;
		mLoginTypeCodeName = codeName;
	}
	
	/**
	 * Returns the server code, for example "PTN001" for WELBELOR.
	 */
	public String getLoginTypeCodeName() {
		return mLoginTypeCodeName;
	}

	/**
	 * 편의성을 위해 로그인 키네임 반환
	 */
	public String getLoginTypeKeyName() {return mLoginTypeKeyName;}
}
