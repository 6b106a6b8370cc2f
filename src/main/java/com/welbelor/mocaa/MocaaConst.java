/*
 * Holds the string constants shared across the package: storage and extra keys, partner codes,
 * login type names, a push type value, webview markers, banner types and banner event names.
 * Public constants can be used from outside the package, and the private constructor keeps the
 * class from being instantiated.
 */
package com.welbelor.mocaa;

public class MocaaConst {

    /**
     * Key names and values don't always match. For example kKEY_PRICE holds "PRICE", so callers
     * must use the constant rather than build the string from the name.
     */
    public static final String kPUSH_NOTIFICATION_EXTRA_BUNDLE = "WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE";
    public static final String kLASTSENT_SESSION_TIME = "kLASTSENT_SESSION_TIME";
    public static final String kCURRENCY_CODE = "CURRENCY_CODE";
    public static final String kQUANTITY = "QUANTITY";
    public static final String kGOOGLE_BILLING_PROPERTY = "GOOGLE_BILLING_PROPERTY";
    public static final String kSAVED_TRANSACTION_ID = "SAVED_TRANSACTION_ID";
    public static final String kKEY_PRICE = "PRICE";

    /**
     * All seventeen partner codes are distinct values, so comparisons can tell each partner apart.
     * A new code must not reuse an existing one.
     */
    public static final String kPARTNER_CODE_WELBELOR = "PTN001";
    public static final String kPARTNER_CODE_WELBELOR_CBT = "PTN000";
    public static final String kPARTNER_CODE_WELBELOR_GUEST = "PTN007";
    public static final String kPARTNER_CODE_WELBELOR_GLOBAL = "PTN008";
    public static final String kPARTNER_CODE_WELBELOR_JP = "PTN012";
    public static final String kPARTNER_CODE_WELBELOR_AD = "PTN999";
    public static final String kPARTNER_CODE_WELBELOR_EMAIL = "PTN016";
    public static final String kPARTNER_CODE_GOOGLE = "PTN004";
    public static final String kPARTNER_CODE_FACEBOOK = "PTN002";
    public static final String kPARTNER_CODE_NAVER = "PTN003";
    public static final String kPARTNER_CODE_TWITTER = "PTN005";
    public static final String kPARTNER_CODE_GOOGLE_PLAY_GAME_SERVICES = "PTN010";
    public static final String kPARTNER_CODE_KAKAOTALK = "PTN006";
    public static final String kPARTNER_CODE_LINE = "PTN011";
    public static final String kPARTNER_CODE_NITENDO = "PTN014";
    public static final String kPARTNER_CODE_NITENDO_DEV = "PTN013";
    public static final String kPARTNER_CODE_APPLE = "PTN015";

    /**
     * kLOGIN_GOOGLE_PLAY_GAME_SERVICES and kLOGIN_PGS are different strings, and string comparison
     * treats them as distinct values. kLOGIN_WELBELOR_CO_KR has no underscores.
     */
    public static final String kLOGIN_WELBELOR = "WELBELOR";
    public static final String kLOGIN_WELBELOR_CBT = "WELBELOR_CBT";
    public static final String kLOGIN_WELBELOR_COM = "WELBELOR_COM";
    public static final String kLOGIN_WELBELOR_AD = "WELBELOR_AD";
    public static final String kLOGIN_WELBELOR_CO_KR = "WEBZENCOKR";
    public static final String kLOGIN_WELBELOR_JP = "WELBELOR_JP";
    public static final String kLOGIN_WELBELOR_GLOBAL = "WELBELOR_GLOBAL";
    public static final String kLOGIN_WELBELOR_GUEST = "GUEST";
    public static final String kLOGIN_WELBELOR_EMAIL = "WELBELOR_EMAIL";
    public static final String kLOGIN_GOOGLE = "GOOGLE";
    public static final String kLOGIN_FACEBOOK = "FACEBOOK";
    public static final String kLOGIN_TWITTER = "TWITTER";
    public static final String kLOGIN_NAVER = "NAVER";
    public static final String kLOGIN_GOOGLE_PLAY_GAME_SERVICES = "GOOGLE_PLAY_GAME_SERVICES";
    public static final String kLOGIN_PGS = "PGS";
    public static final String kLOGIN_KAKAO = "KAKAO";
    public static final String kLOGIN_NINTENDO = "NINTENDO";
    public static final String kLOGIN_NINTENDO_DEV = "NINTENDO_DEV";
    public static final String kLOGIN_APPLE = "APPLE";
    public static final String kLOGIN_LINE = "LINE";
    public static final String kLOGIN_MULTI_AUTH = "MULTI_AUTH";

    /**
     * The one value this class defines for the Android push type.
     */
    public static final String kPNS_TYPE_ANDROID = "gcm";

    /**
     * Each marker begins with "#" and mixes case, for example "#Fullscreen" versus "#header".
     * String.equals is case-sensitive, so compared text has to match exactly.
     */
    public static final String kWEBVIEW_HEADER = "#header";
    public static final String kWEBVIEW_HIDDEN_DIM = "#hiddendim";
    public static final String kWEBVIEW_FULLSCREEN = "#Fullscreen";
    public static final String kWEBVIEW_RATE = "#Rate";
    public static final String kWEBVIEW_BUTTON_CLOSE = "#btnclose";
    public static final String kWEBVIEW_MODAL = "#modal";
    public static final String kWEBVIEW_OVERLAY = "#overlay";

    /**
     * Two distinct banner type values, one for image and one for HTML banners.
     */
    public static final String kBANNER_TYPE_IMAGE = "BNT001";
    public static final String kBANNER_TYPE_HTML = "BNT002";

    /**
     * Event names are lowercase, unlike the other constants here, and String.equals treats "View"
     * as different from "view".
     */
    public static final String kBANNER_EVENT_TYPE_VIEW = "view";
    public static final String kBANNER_EVENT_TYPE_CLOSE = "close";
    public static final String kBANNER_EVENT_TYPE_LINK = "link";

    /**
     * These keys are package-private, so they are visible only inside com.welbelor.mocaa.
     */
    static final String kACCESS_TOKEN = "ACCESS_TOKEN";
    static final String kEXPIRE_TIME = "EXPIRE_TIME";
    static final String kREFRESH_TOKEN = "REFRESH_TOKEN";
    static final String kUSE_PLAY_GAME_SERVICE = "USE_PLAY_GAME_SERVICE";
    static final String kGET_PLAY_GAME_SERVICE = "GET_PLAY_GAME_SERVICE";
    static final String kDEVICE_TOKEN = "DEVICE_TOKEN";
    static final String kPUSH_REGIST = "PUSH_REGIST";
    static final String kLAST_LOGIN_GAME_ACCOUNT_NO = "LAST_LOGIN_GAME_ACCOUNT_NO";
    static final String kLAST_LOGIN_AUTH = "LAST_LOGIN_AUTH";
    static final String kLAST_GPG_ORIGINAL_LOGIN_AUTH = "LAST_GPG_ORIGINAL_LOGIN_AUTH";

    /**
     * The private constructor blocks instantiation, so members are reached only statically; the
     * trailing semicolon is an empty member declaration.
     */
    private MocaaConst(){};
}
