package com.welbelor.mocaa.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 쿠폰 등록 결과 클래스
 */
public class MocaaCouponResult extends MocaaResult {
    /**
     * 쿠폰 등록 정보
     */
    private final JSONObject mCouponResultJson;

    /**
     * 생성자
     *
     * @param resultCode           ResultCode
     * @param errorObject          Error
     * @param couponRegistJsonData 쿠폰 등록 결과 json
     */
    protected MocaaCouponResult(int resultCode, Object errorObject, JSONObject couponRegistJsonData) {
        super(resultCode, errorObject);
        mCouponResultJson = couponRegistJsonData;
    }

    /**
     * ErrorCode로 에러결과 생성
     *
     * @param resultCode ResultCode
     * @return 에러결과객체
     */
    public static MocaaCouponResult resultFromErrorCode(int resultCode) {
        return new MocaaCouponResult(resultCode, null, null);
    }

    /**
     * 예외로 에러결과 생성
     *
     * @param ex 예외
     * @return 에러결과객체
     */
    public static MocaaCouponResult resultFromException(Exception ex) {
        // An exception gives code -1 here, unlike MocaaResult.resultFromException, which uses
        // 100103.
        return new MocaaCouponResult(-1, ex, null);
    }

    /**
     * 쿠폰등록 결과로 결과객체 생성
     *
     * @param couponRegistJsonData 쿠폰 등록결과 데이터
     * @return 쿠폰등록 결과객체
     */
    public static MocaaCouponResult resultFromJSONObject(JSONObject couponRegistJsonData) {
        // Success code 1. The JSON is kept as given, without checking its content.
        return new MocaaCouponResult(1, null, couponRegistJsonData);
    }

    /**
     * 쿠폰 등록 응답을 얻기
     *
     * @return 쿠폰 등록 응답
     */
    public JSONObject getResponse() {
        return mCouponResultJson;
    }

    /**
     * JSONObject로 변환
     *
     * @return ResultCode, Response(쿠폰 등록 응답), ErrorDescription을 포함하는 객체
     */
    @Override
    public JSONObject toJSON() {
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            resultJson.put("ResultCode", getResultCode());
            // Uses getErrorDescription, so an exception appears as its message only. If that
            // message or the response is null, put drops the key from the output.
            resultJson.put("ErrorDescription", this.getErrorDescription());
            resultJson.put("Response", mCouponResultJson);
        } catch (JSONException e) {
            resultJson = null;
        }
        return resultJson;
    }

    /**
     * 결과 코드에 대한 Description (디버깅 용도)
     *
     * @return 쿠폰 등록 결과에 대한 설명
     */
    @Override
    public String toResultDescription() {
        final StringBuilder result = new StringBuilder();
        result.append(String.format("ResultCode:%d", mResultCode));
        result.append("\n");
        if (null != mErrorObject) {
            result.append("<Error>\n");
            result.append(mErrorObject.toString());
        }

        // This newline is written even with no error, so the response always starts after a line
        // break.
        result.append("\n");
        if (null != mCouponResultJson) {
            result.append("<Response>\n");
            result.append(mCouponResultJson.toString());
        }

        return result.toString();
    }

    /**
     * 요청 쿠폰 등록 결과를 반환
     *
     * @return 결과 쿠폰 등록 정보
     */
    @Override
    public String toString() {
        JSONObject jsonObject = toJSON();
        return (null != jsonObject) ? jsonObject.toString() : "{}";
    }
}
