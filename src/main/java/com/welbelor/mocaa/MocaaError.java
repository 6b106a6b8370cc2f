package com.welbelor.mocaa;

/**
 * Two code spaces share this class. 90xxx codes come from the server, and SDK codes of 100000 and
 * up are raised on the device. The values 0 to 19 further down are kinds, not full codes.
 */
public class MocaaError
{
    /**
     * NO_ERROR and SDK_ERROR_EXCEPTION are both 1, so a bare 1 can only be read by knowing where
     * it came from.
     */
    public static final int NO_ERROR = 1;
    /**
     * Server codes group by hundreds: 901xx accounts, 902xx purchase and cash products, 903xx
     * promotions and coupons, 904xx push, and 905xx notices, banners and app settings. The value
     * sets the group, not the declaration order, e.g. 90526 is declared before 90525.
     */
    public static final int INVALID_SERVICE                          = 90001;   //서비스오류
    public static final int INVALID_PARTNER                          = 90002;   //파트너사 오류
    public static final int GAMEACCOUNT_REGISTRATION_FAILED          = 90101;   //계정 기본 정보 등록 실패
    public static final int GAMEACCOUNT_STATUS_LOG_REGISTRATION_FAILED            = 90102;   //계정 상태 로그 등록 실패
    public static final int GAMEACCOUNT_STATUS_CHANGE_FAILED         = 90103;   //계정 상태 정보 변경 실패
    public static final int THERE_IS_NO_DATA_OF_GAMEACCOUNT          = 90104;   //해당 게임계정의 정보를 찾을 수 없습니다.
    public static final int GAMEACCOUNT_PARTNER_CHANGE_FAILED        = 90105;   //파트너사 기본 정보 변경 실패
    public static final int BLOCK_LOG_REGISTRATION_FAILED            = 90106;   //계정 제제 로그 등록 실패
    public static final int BLOCK_FAILED                             = 90107;   //계정 제제 실행 실패
    public static final int BLOCK_CANCEL_LOG_REGISTRATION_FAILED     = 90108;   //계정 제제 해제 로그 등록 실패
    public static final int BLOCK_CANCEL_FAILED                      = 90109;   //계정 제제 해제 실패
    public static final int PINID_GENERATION_FAILED                  = 90110;   //계정 아이디 생성 실패
    public static final int PARTNERUSERID_ALREADY_EXISTS             = 90111;   //계정 아이디 중복
    public static final int MULTI_LOGIN_AVAILABLE_LOAD               = 90130;   //멀티로그인 계정정보 로드
    public static final int MULTI_LOGIN_AVAILABLE_MERGE              = 90131;   //멀티로그인 계정 합치기
    public static final int MULTI_LOGIN_ANOTHER_PARTNER_ALREADY_EXISTS = 90132; //다른 파트너사 계정이 이미 있는 경우
    public static final int USER_CANCEL_APPLE_LOGIN                  = 90135;   //애플 로그인 취소
    public static final int PURCHASE_TRANSACTIONID_REGISTRATION_FAILED       = 90201; //transactionid 생성 실패
    public static final int PURCHASE_PROCESS_LOG_REGISTRATION_FAILED         = 90202; //구매 프로세스 로그 등록 실패
    public static final int RECEIPT_VERIFICATION_RESULT_FAILED               = 90203; //영수증 검증 실패
    public static final int PURCHASE_TRANSACTIONID_IS_FAILED         = 90204 ;
    public static final int PURCHASE_TRANSACTIONID_LIMIT_EXCEEDED    = 90205 ;
    public static final int CASH_PRODUCT_ALREADY_EXISTS              = 90206;        //캐시상품 중복
    public static final int CASH_PRODUCT_REGISTRATION_FAILED         = 90207 ;       //캐시 상품 등록 실패
    public static final int CASH_PRODUCT_LOG_REGISTRATION_FAILED     = 90208 ;       //캐시 상품 로그 등록 실패
    public static final int CASH_PRODUCT_DELETE_FAILED               = 90209 ;       //캐시 상품 삭제 실패
    public static final int CASH_PRODUCT_STATUS_CHANGE_FAILED        = 90210;       //캐시 상품 상태 변경 실패
    public static final int CASH_PRODUCT_DATA_CHANGE_FAILED          = 90211 ;       //캐시 상품 데이터 변경 실패
    public static final int INVALID_CASH_PRODUCT                     = 90212 ;       //비활성 캐시 상품
    public static final int NOT_FOUND_SET_TRANSACTION_DETAIL         = 90231 ;
    public static final int BANNER_REGISTRATION_FAILED               = 90507 ;       //배너 등록 실패
    public static final int BANNER_LOG_REGISTRATION_FAILED           = 90508 ;       //배너 로그 등록 실패
    public static final int INVALID_BANNER                           = 90509 ;       //비활성 배너
    public static final int BANNER_DELETE_FAILED                     = 90510 ;       //배너 삭제 실패
    public static final int BANNER_CHANGE_FAILED                     = 90511 ;       //배너 변경 실패
    public static final int APP_STATUS_REGISTRATION_FAILED           = 90526 ;       //서비스 상태 등록 실패
    public static final int APP_STATUS_LOG_REGISTRATION_FAILED       = 90525 ;       //서비스 상태 로그 등록 실패
    public static final int APP_STATUS_CHANGE_FAILED                 = 90527 ;       //서비스 상태 변경 실패
    public static final int NOTICE_REGISTRATION_FAILED               = 90501 ;       //공지 등록 실패
    public static final int NOTICE_LOG_REGISTRATION_FAILED           = 90502 ;       //공지 로그 등록 실패
    public static final int INVALID_NOTICE                           = 90503 ;       //비활성 공지
    public static final int NOTICE_CHANGE_FAILED                     = 90504 ;       //공지 변경 실패
    public static final int IN_PROGRESS_BANNER_NOT_EXISTS            = 90505 ;
    public static final int NOTICE_DELETE_FAILED                     = 90506 ;       //공지 삭제 실패
    public static final int NOTICE_TYPE_REGISTRATION_FAILED          = 90512 ;       //공지타입 등록 실패
    public static final int NOTICE_TYPE_LOG_REGISTRATION_FAILED      = 90513 ;       //공지타입 로그 등록 실패
    public static final int INVALID_NOTICE_TYPE                      = 90514 ;       //비활성 공지타입
    public static final int NOTICE_TYPE_CHANGE_FAILED                = 90515 ;       //공지타입 변경 실패
    public static final int APP_BASIC_INFORMATION_ALREADY_EXISTS     = 90516 ;       //기본 게임 정보 중복
    public static final int APP_BASIC_INFORMATION_REGISTRATION_FAILED        = 90517 ;//기본 게임 정보 등록 실패
    public static final int APP_BASIC_INFORMATION_CHANGE_FAILED              = 90518 ;//기본 게임 정보 변경 실패
    public static final int APP_CONFIG_INFORMATION_ALREADY_EXISTS            = 90519 ;//게임 설정 정보 중복
    public static final int APP_CONFIG_LOG_REGISTRATION_FAILED              = 90520 ;//게임 설정 로그 등록 실패
    public static final int APP_CONFIG_REGISTRATION_FAILED                  = 90521 ;//게임 설정 등록 실패
    public static final int APP_CONFIG_CHANGE_FAILED                        = 90522 ;//게임 설정 변경 실패
    public static final int INVALID_APP_CONFIG_INFORMATION                  = 90523 ;//게임 설정 정보 오류
    public static final int APP_BASIC_INFORMATION_LOG_REGISTRATION_FAILED   = 90524 ;//기본 게임 정보 로그 등록 실패
    public static final int APP_STATUS_INFORMATION_ALREADY_EXISTS           = 90528 ;//서비스 상태 정보 중복
    public static final int INVALID_PROMOTION                      = 90301 ;	//비활성 프로모션
    public static final int INVALID_COUPON                         = 90303 ;	//비활성 쿠폰
    public static final int USED_THIS_COUPON_ALREADY               = 90302 ;	//쿠폰을 재사용
    public static final int COUPON_USE_LOG_REGISTRATION_FAILED     = 90304 ;	//쿠폰 사용 로그 등록 실패
    public static final int PROMOTION_ALREADY_EXISTS               = 90305 ;	//프로모션 중복
    public static final int PROMOTION_REGISTRATION_FAILED          = 90306 ;	//프로모션 등록 실패
    public static final int PROMOTION_LOG_REGISTRATION_FAILED      = 90307 ;	//프로모션 로그 등록 실패
    public static final int INVALID_PROMOTION_STANDBY_OR_STOP_STATUS =90308 ;	//상태오류—프로모션 대기 또는 중지 상태
    public static final int INVALID_CHANGE_PROMOTION_STATUS        = 90309  ;//상태오류—프로모션 상태 변경 불가
    public static final int INVALID_PROMOTION_START_AND_END_DATE   = 90310 ;	//시작일, 종료일 오류
    public static final int PROMOTION_CHANGE_FAILED                = 90311 ;	//프로모션 변경 실패
    public static final int INVALID_PROMOTION_IN_PROGRESS_STATUS   = 90312 ;	//상태오류—프로모션 진행 상태
    public static final int PROMOTION_DELETE_FAILED                = 90313 ;	//프로모션 삭제 실패
    public static final int REWARDPRODUCT_ALREADY_EXISTS           = 90314 ;	//리워드상품 중복
    public static final int REWARDPRODUCT_REGISTRATION_FAILED      = 90315 ;	//리워드상품 등록 실패
    public static final int REWARDPRODUCT_LOG_REGISTRATION_FAILED  = 90316 ;	//리워드상품 로그 등록 실패
    public static final int INVALID_REWARDPRODUCT                  = 90317 ;	//리워드상품 오류
    public static final int REWARDPRODUCT_CHANGE_FAILED            = 90318 ;	//리워드상품 변경 실패
    public static final int REWARDPRODUCT_DELETE_FAILED            = 90319 ;	//리워드상품 삭제 실패
    public static final int INVALID_PROMOTION_STANDBY_STATUS       = 90320 ;	//상태오류—프로모션 대기 상태
    public static final int INVALID_COUPON_ISSUE_COUNT             = 90321 ;	//쿠폰 발행 수량 오류
    public static final int INVALID_COUPON_CONFIGURATION           = 90322 ;	//쿠폰 설정 오류
    public static final int NOT_ENOUGH_SERIAL_COUNT                = 90323 ;	//쿠폰 발행 수량 부족
    public static final int COUPON_CONFIGURATION_LOG_REGISTRATION_FAILED =90324;	//쿠폰 설정 로그 등록 실패
    public static final int COUPON_CONFIGURATION_CHANGE_FAILED     = 90325 ;	//쿠폰 설정 변경 실패
    public static final int COUPON_GROUP_REGISTRATION_FAILED       = 90326 ;	//쿠폰 그룹 등록 실패
    public static final int COUPON_GROUP_LOG_REGISTRATION_FAILED   = 90327 ;	//쿠폰 그룹 로그 등록 실패
    public static final int COUPON_GROUP_PRODUCT_REGISTRATION_FAILED = 90328;	//쿠폰그룹 상품 등록 실패
    public static final int PROMOTION_COUPON_ALREADY_EXIST         = 90329 ;	//프로모션 쿠폰 중복
    public static final int USER_LIMIT_COUNT_EXCEEDED              = 90331 ;	//사용자제한 횟수 초과
    public static final int USE_COUPON_COUNT_CHANGE_FAILED         = 90332;	//쿠폰 사용 횟수 변경 실패
    public static final int COUPON_GROUP_CHANGE_FAILED             = 90330;	//쿠폰그룹 변경 실패
    public static final int PUSH_REGISTRATION_FAILED               = 90401 ;	//푸시 등록 실패
    public static final int PUSH_LOG_REGISTRATION_FAILED           = 90402 ;	//푸시 로그 등록 실패
    public static final int PUSH_NOTIFICATION_REGISTRATION_FAILED = 90403 ;	//푸시 노티피케이션 등록 실패
    public static final int PUSH_NOTIFICATION_LOG_REGISTRATION_FAILED = 90404;	//푸시 노티피케이션 로그 등록 실패
    public static final int PUSH_DELETE_FAILED                     = 90405 ;	//푸시 삭제 실패
    public static final int PUSH_CANCEL_FAILED                     = 90406 ;	//푸시 취소 실패
    public static final int PUSH_CHANGE_FAILED                     = 90407 ;	//푸시 변경 실패
    //error define end

    public static final int SDK_ERROR_EXCEPTION = 1;
    /**
     * Kinds fill the last two digits of grouped codes, so each must stay below 100 for isKindOf to
     * work. For example, the purchase base 103100 plus kind 16 gives 103116.
     */
    public static final int SDK_ERROR_SYSTEM_ERROR = 2;
    public static final int SDK_ERROR_CONFIG_ERROR = 3;
    public static final int SDK_ERROR_LOGIC_ERROR = 4;
    public static final int SDK_ERROR_NETWORK_ERROR = 5;
    public static final int SDK_ERROR_DATA_ERROR = 6;
    public static final int SDK_ERROR_STATUS_ERROR = 7;
    public static final int SDK_ERROR_PARAM_ERROR = 8;

    public static final int SDK_ERROR_BUSY = 9;
    public static final int SDK_ERROR_NOT_READY = 10;
    public static final int SDK_ERROR_NOT_EXISTS = 11;
    public static final int SDK_ERROR_ALREADY_EXISTS = 12;
    public static final int SDK_ERROR_EMPTY = 13;

    public static final int SDK_ERROR_DENIED = 14;
    public static final int SDK_ERROR_POPUP_REQUIRED = 15;
    public static final int SDK_ERROR_CANCEL = 16;
    public static final int SDK_ERROR_INIT_FAILED = 17;
    public static final int SDK_ERROR_MAINTENANCE = 18;

    public static final int SDK_ERROR_EXPIRED = 19;

    /**
     * A group base such as 103000 reads as kind 0, this value, under isKindOf.
     */
    public static final int SDK_ERROR_UNKNOWN = 0;

    private static final int SDK_ERROR_OFFSET = 100000;

    /**
     * From 1001xx to 1010xx the last two digits are a running number, so isKindOf on these codes
     * matches only by coincidence. For example, SDK_CONFIG_FAILED 100101 reads as kind 1, the
     * exception kind.
     */
    public static final int SDK_BASE = 100000;
    public static final int SDK_CONFIG_FAILED = 100101;
    public static final int SDK_INVALID_HTTPSTATUS = 100102;
    public static final int SDK_INTERNAL_EXCEPTION = 100103;
    public static final int SDK_PARSE_ERROR = 100104;
    public static final int SDK_NETWORK_ERROR = 100105;
    public static final int SDK_NOT_AVAILABLE_URL = 100106;
    public static final int SDK_ALREADY_INITIALIZED = 100107;
    public static final int SDK_PARAMETER_ERROR = 100108;
    public static final int SDK_NOT_INITIALIZED = 100109;
    public static final int SDK_NO_LOGIN = 100110;

    /**
     * Java's % keeps the sign, so isKindOf sees kind -1 here. isIn puts it in group 0 along with
     * the bare kinds.
     */
    public static final int SDK_INTERNAL_ERROR = -1;

    // 3rd party auth
    public static final int SDK_3RDPARTY_AUTH_FAILED = 100201;
    public static final int SDK_3RDPARTY_AUTH_CANCEL = 100202;
    public static final int SDK_3RDPARTY_AUTH_INVALID_USERINFO = 100203;
    public static final int SDK_3RDPARTY_AUTH_NO_AUTOLOGIN = 100204;
    public static final int SDK_3RDPARTY_AUTH_NOT_AVAILABLE = 100205;
    public static final int SDK_3RDPARTY_AUTH_EXCEPTION = 100206;
    public static final int SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP = 100207;
    public static final int SDK_3RDPARTY_AUTH_ALREADY_LOGIN = 100208;
    public static final int SDK_3RDPARTY_AUTH_USER_DISAGREED = 100209;
    public static final int SDK_3RDPARTY_AUTH_OPEN_REFUND_ERROR = 100210;
    public static final int SDK_3RDPARTY_AUTH_OPEN_REFUND_CANCEL = 100211;
    public static final int SDK_3RDPARTY_AUTH_PLAY_TIME_EXCEEDED = 100212;
    public static final int SDK_3RDPARTY_AUTH_BLOCK = 100213;
    public static final int SDK_3RDPARTY_AUTH_INVITE_ERROR = 100214;
    public static final int SDK_3RDPARTY_AUTH_INVALID_SERVICE_REGION_ERROR = 100215;

    // captcha code
    public static final int SDK_CAPTCHA_FAILED = 101001;
    public static final int SDK_CAPTCHA_CANCEL = 101002;
    public static final int SDK_CAPTCHA_TIMEOUT = 101003;

    // billing code
    public static final int SDK_BILLING_PURCHASE_USER_CANCEL = 100302;
    public static final int SDK_BILLING_INITIALIZE_ERROR = 100303;
    public static final int SDK_BILLING_EXCEPTION = 100304;
    /**
     * These 1003xx codes form their own group and are not part of the 103xxx billing groups below.
     */
    public static final int SDK_BILLING_STORE_ERROR = 100301;

    // billing code
    public static final int SDK_BILLING_BASE = 103000;

    /**
     * SDK_BILLING_BASE and this constant are both 103000. Each billing action takes one hundred:
     * init store 1030xx, purchase 1031xx, refund 1032xx, restore 1033xx and force consume 1034xx.
     * Every code is its base plus a kind, e.g. 103000 + SDK_ERROR_PARAM_ERROR 8 = 103008.
     */
    public static final int SDK_BILLING_INIT_STORE = 103000;
    public static final int SDK_BILLING_INIT_STORE_EXCEPTION = 103001;
    public static final int SDK_BILLING_INIT_STORE_SYSTEM_ERROR = 103002;
    public static final int SDK_BILLING_INIT_STORE_PARAM_ERROR = 103008;
    public static final int SDK_BILLING_INIT_STORE_EMPTY = 103013;
    public static final int SDK_BILLING_INIT_STORE_INIT_FAILED = 103017;

    /**
     * Purchase codes mirror the kinds one to one, e.g. BUSY 9 → 103109 and NOT_READY 10 → 103110.
     * Kinds 3, 14, 15 and 19 have no purchase code.
     */
    public static final int SDK_BILLING_PURCHASE = 103100;
    public static final int SDK_BILLING_PURCHASE_EXCEPTION = 103101;
    public static final int SDK_BILLING_PURCHASE_SYSTEM_ERROR = 103102;
    public static final int SDK_BILLING_PURCHASE_LOGIC_ERROR = 103104;
    public static final int SDK_BILLING_PURCHASE_NETWORK_ERROR = 103105;
    public static final int SDK_BILLING_PURCHASE_DATA_ERROR = 103106;
    public static final int SDK_BILLING_PURCHASE_STATUS_ERROR = 103107;
    public static final int SDK_BILLING_PURCHASE_BUSY = 103109;
    public static final int SDK_BILLING_PURCHASE_PARAM_ERROR = 103108;
    public static final int SDK_BILLING_PURCHASE_NOT_READY = 103110;
    public static final int SDK_BILLING_PURCHASE_NOT_EXISTS = 103111;
    public static final int SDK_BILLING_PURCHASE_ALREADY_EXISTS = 103112;
    public static final int SDK_BILLING_PURCHASE_EMPTY = 103113;
    public static final int SDK_BILLING_PURCHASE_CANCEL = 103116;
    public static final int SDK_BILLING_PURCHASE_INIT_FAILED = 103117;
    public static final int SDK_BILLING_PURCHASE_MAINTENANCE = 103118;

    // Refund
    public static final int SDK_BILLING_REFUND = 103200;
    public static final int SDK_BILLING_REFUND_EXCEPTION = 103201;
    public static final int SDK_BILLING_REFUND_SYSTEM_ERROR = 103202;
    public static final int SDK_BILLING_REFUND_LOGIC_ERROR = 103204;
    public static final int SDK_BILLING_REFUND_NETWORK_ERROR = 103205;
    public static final int SDK_BILLING_REFUND_DATA_ERROR = 103206;
    public static final int SDK_BILLING_REFUND_STATUS_ERROR = 103207;
    public static final int SDK_BILLING_REFUND_BUSY = 103209;
    public static final int SDK_BILLING_REFUND_PARAM_ERROR = 103208;
    public static final int SDK_BILLING_REFUND_NOT_READY = 103210;
    public static final int SDK_BILLING_REFUND_NOT_EXISTS = 103211;
    public static final int SDK_BILLING_REFUND_ALREADY_EXISTS = 103212;
    public static final int SDK_BILLING_REFUND_EMPTY = 103213;
    public static final int SDK_BILLING_REFUND_CANCEL = 103216;
    public static final int SDK_BILLING_REFUND_INIT_FAILED = 103217;
    public static final int SDK_BILLING_REFUND_MAINTENANCE = 103218;

    // RESTORE
    public static final int SDK_BILLING_RESTORE = 103300;
    public static final int SDK_BILLING_RESTORE_NOT_READY = 103310;

    /**
     * Restore names only NOT_READY and force consume only EXCEPTION. Other kinds on these bases
     * have no constant, but isIn still matches them.
     */
    public static final int SDK_BILLING_FORCE_CONSUME = 103400;
    public static final int SDK_BILLING_FORCE_CONSUME_EXCEPTION = 103401;

    // coupon code
    public static final int SDK_COUPON_USER_CANCEL = 100401;
    public static final int SDK_CONTENTS_EXCEPTION = 100402;

    // push code
    public static final int SDK_PUSH_REGISTRATION_FAILED = 100501;
    public static final int SDK_PUSH_UPDATE_FAILED = 100502;
    public static final int SDK_PUSH_NO_PUSHINFO = 100503;
    public static final int SDK_PUSH_CANCEL_FAILED = 100504;
    public static final int SDK_PUSH_NOT_EXIST = 100505;
    public static final int SDK_PUSH_PENDING = 100506;
    public static final int SDK_PUSH_NOT_ALLOWED = 100507;
    public static final int SDK_PUSH_NOT_NIGHT_ALLOWED = 100508;

    // google pgs
    public static final int SDK_GOOGLE_PGS_CONNECTION_CANCEL = 100601;
    public static final int SDK_GOOGLE_PGS_CONNECTION_FAIL = 100602;

    // onestore
    public static final int SDK_BILLING_ONESTORE_ERROR_DISCONNECTED = 100701;
    public static final int SDK_BILLING_ONESTORE_ERROR_NEED_UPDATE = 100702;
    public static final int SDK_BILLING_ONESTORE_ERROR_REMOTE_EXCEPTION = 100703;
    public static final int SDK_BILLING_ONESTORE_ERROR_SECURITY_EXCEPTION = 100704;
    public static final int SDK_BILLING_ONESTORE_ERROR_PRODUCT_DETAIL_EXCEPTION = 100705;
    public static final int SDK_BILLING_ONESTORE_ERROR_PRODUCT_NOT_IN_MAPI = 100706;

    // maintenance
    public static final int SDK_MAINTENANCE_IO_ERROR = 100801;

    // mocaa
    public static final int SDK_MOCAA_MAINTENANCE = 100802;

    // service maintenance
    public static final int SDK_SERVICE_MAINTENANCE = 100803;

    // mfa auth
    public static final int SDK_MFA_FAILED = 100901;

    public static final int SDK_MFA_CANCEL = 100902;

    /** error 의 하위 두 자리를 뺀 값이 group 과 같은지 */
    public static boolean isIn(
            int error, int group) {
        // Drops the last two digits, so 103116 - 16 = 103100 and isIn(103116,
        // SDK_BILLING_PURCHASE) is true. The left side is always a multiple of 100 (-1 gives 0),
        // so a group not ending in 00 never matches.
        return (error - (error % 100)) == group;
    }

    /** error 의 하위 두 자리가 kind 와 같은지 */
    public static boolean isKindOf(
            int error, int kind) {
        // Compares only the last two digits. isKindOf(103116, SDK_ERROR_CANCEL) is true, but so is
        // any code ending in 16, such as 90316. Pair it with isIn when the group matters.
        return (error % 100) == kind;
    }

    public static String getLocalizedErrorMessage(
            int error) {
        // TODO: get Localized Error Message
        throw new RuntimeException("not implement");
    }
}
