package com.welbelor.mocaa.result;

import com.google.android.gms.games.achievement.Achievement;

import java.util.List;

import org.json.JSONObject;

/**
 * MOCAA Listener 모음
 */
public class MocaaListener {
    /**
     * 결과 리스너
     */
    public interface Listener {
        /**
         * 결과 전달
         *
         * @param resultCode Mocaa ResultCode
         */
        void onResult(int resultCode);
    }

    /**
     * 범용 결과 리스너
     */
    public interface ResultListener<R> {
        /**
         * 결과 전달
         *
         * @param r 결과 객체
         */
        void onResult(R r);
    }

    /**
     * 쿠폰 등록 결과 리스너
     */
    public interface CouponListener {
        /**
         * 쿠폰등록 결과 전달
         *
         * @param result 쿠폰등록 결과
         */
        void onResult(MocaaCouponResult result);


        /**
         * 쿠폰등록 닫기 전달
         */
        void onClosed();
    }

    /**
     * 약관/동의 팝업 결과 리스너
     */
    public interface AgreementListener {

        /**
         * 동의한 경우의 결과 전달
         */
        void onSuccess();

        /**
         * 취소한 경우의 결과 전달
         */
        void onCancel();
    }

    /**
     * MFA 결과 리스너
     */
    public interface MFAListener {

        /**
         * 요청 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaResult result);
    }

    /**
     * AMS 리스너
     */
    public interface AMSListener {

        /**
         * 요청 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaApiResult result);
    }

    /**
     * API 결과 리스너
     */
    public interface ApiListener {
        /**
         * 결과 전달
         *
         * @param apiResult 결과
         */
        void onResult(MocaaApiResult apiResult);
    }

    /**
     * Initialize 리스너
     */
    public interface InitializeListener {
        /**
         * 결과 전달
         *
         * @param result       결과
         * @param isOpen       점검상태 여부
         * @param maintainInfo 점검정보
         */
        void onResult(MocaaResult result, boolean isOpen, String maintainInfo);
    }

    /**
     * Login step result carried as a raw MocaaApiResult, together with the user id and email
     * strings. LoginResultListener gives a MocaaAuthResult instead.
     */
    public interface LoginApiListener {
        /**
         * 결과 전달
         *
         * @param apiResult apiResult
         * @param userId    userId
         * @param email     email
         */
        void onResult(MocaaApiResult apiResult, String userId, String email);
    }

    /**
     * Login 결과 리스너
     */
    public interface LoginResultListener {
        /**
         * 결과 전달
         *
         * @param result      결과
         * @param userId      사용자 아이디
         * @param email       이메일 정보
         * @param displayName displayName
         */
        void onResult(MocaaAuthResult result, String userId, String email, String displayName);
    }

    /**
     * Partner 결과 리스너
     */
    public interface LoadPartnerListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaResult result);
    }

    /**
     * Partner취소 결과 리스너
     */
    public interface CancelPartnerListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaResult result);
    }

    /**
     * 로그아웃 결과 리스너
     */
    public interface LogoutResultListener {
        /**
         * 결과 전달
         *
         * @param result 로그아웃 결과
         */
        void onResult(MocaaAuthResult result);
    }

    /**
     * 연결해제 결과 리스너
     */
    public interface DisconnectResultListener {
        /**
         * 결과 전달
         *
         * @param result 연결해제 결과
         */
        void onResult(MocaaAuthResult result);
    }

    /**
     * 게임제어 점검 확인 리스너
     */
    public interface CheckMaintenanceListener extends ApiListener {
    }

    /**
     * 로그아웃 확인 리스너
     */
    public interface LogoutListener extends ApiListener {
    }

    /**
     * 연결 해제 확인 리스너
     */
    public interface DisconnectListener extends ApiListener {
    }

    /**
     * 팝업 리스너
     */
    public interface PopupListener {
        /**
         * 닫기 전달
         */
        void onClosed();
    }

    /**
     * 팝업 결과 리스너
     */
    public interface PopupResultListener extends PopupListener {
        /**
         * Implementers also inherit onClosed from PopupListener and must provide both.
         */
        void onResult(MocaaResult result);
    }

    /**
     * 팝업 구매결과 리스너
     */
    public interface PopupBillingResultListener extends PopupListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onBillingResult(MocaaBillingResult result);
    }

    /**
     * 사용자 권한에 대한 결과
     */
    public interface PermissionListener {
        /**
         * 권한 그룹에 대한 접근권한이 부여되었는지 여부를 반환
         *
         * @return true:부여됨, false:부여되지 않음
         */
        boolean isGranted();

        /**
         * 결과 전달
         */
        void onResult(MocaaApiResult result);
    }

    /**
     * 스토어 결과 리스너
     */
    public interface StoreListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaResult result);

    }

    /**
     * Store 초기화 결과 리스너
     */
    public interface InitStoreListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaApiResult result);

    }

    /**
     * 구매 결과 리스너
     */
    public interface PurchaseListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaApiResult result);

    }

    /**
     * 구매결과 리스너
     */
    public interface BillingListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaBillingResult result);

    }

    /**
     * ForceConsumeAllProducts 결과 리스너
     */
    public interface ForceConsumeAllProductsListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaResult result);

    }

    /**
     * 미소비 Detail 결과 리스너
     */
    public interface UnconsumeDetailListener {
        /**
         * 결과 전달
         *
         * @param result  결과
         * @param list    결과목록
         * @param details productDetail
         */
        void onResult(MocaaResult result, List<MocaaBillingResult> list, List<JSONObject> details);

    }

    /**
     * 구매 복원 결과 리스너
     */
    public interface RestorePurchaseListener {
        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaApiResult result);
    }

    /**
     * DeepLink 리스너
     */
    public interface DeepLinkListener {
        /**
         * DeepLink 처리
         *
         * @param type DeepLink 타입
         * @param path 타입별 path 정보
         */
        void onDeepLinkRequest(int type, String path);
    }

    /**
     * WebView 투명도 변경 리스너
     */
    public interface WebViewOpacityChangeListener {
        /**
         * WebView 투명도 변경시 처리
         */
        void onWebViewOpacityChange(boolean receiveTouchEventFlag, float opacity);
    }

    /**
     * Push 가입 결과 리스너
     */
    public interface PushRegistListener {

        /**
         * 결과 전달
         *
         * @param result   결과
         * @param deviceId DeviceId
         */
        void onResult(MocaaResult result, String deviceId);
    }

    /**
     * Pause 결과 리스너
     */
    public interface PauseListener {

        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaResult result);
    }

    /**
     * Resume 결과 리스너
     */
    public interface ResumeListener {

        /**
         * 결과 전달
         *
         * @param result 결과
         */
        void onResult(MocaaResult result);
    }

    /**
     * 달성 리스트 요청 리스너
     */
    public interface LoadAchievementsListener {
        /**
         * 결과 전달
         *
         * @param result       결과
         * @param achievements 달성 리스트
         */
        void onResult(MocaaResult result, List<Achievement> achievements);
    }

    /**
     * PlayService로그인시 actionListener
     */
    public interface PGSAuthenticateListener {
        /**
         * The PGS listeners all report their outcome through MocaaResult, where isSuccess means
         * code 1. The strings in the variants below arrive alongside it.
         */
        void onResult(MocaaResult result);
    }

    /**
     * PlayService로그인하며 파트너토큰 받을 때 tokenListener
     */
    public interface PGSTokenListener {
        void onResult(MocaaResult result, String partnerToken);
    }

    /**
     * PlayService로그인하며 플레이어정보 받을 때 playerIdListener
     */
    public interface PGSPlayerIdListener {
        void onResult(MocaaResult result, String playerId);
    }

    /**
     * PlayService로그인시 signinListener
     */
    public interface PGSSignInListener {
        /**
         * Gives the partner name and token in one call, unlike PGSTokenListener, which gives only
         * the token.
         */
        void onResult(MocaaResult result, String partnerName, String partnerToken);
    }

    /**
     * Unlike the other listeners, no result object is passed. The outcome comes as a string, a
     * numeric code, a message, the name of the request API and a JSON object of details.
     */
    public interface ErrorListener {
        void onResult(String result, int code, String message, String requestApi, JSONObject errorInfo);

    }
}
