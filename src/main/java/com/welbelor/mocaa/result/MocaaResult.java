package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MOCAA 클라이언트 호출 결과 클래스
 */
public class MocaaResult {

    /**
     * 성공 결과 객체
     */
    public static final MocaaResult Success = new MocaaResult(1, null);

    /**
     * ResultCode
     */
    protected int mResultCode;

    /**
     * Error object
     */
    protected Object mErrorObject;

    /**
     * 생성자
     *
     * @param resultCode  ResultCode
     * @param errorObject Error object
     */
    protected MocaaResult(int resultCode, Object errorObject) {
        // Success is one shared instance. Since these fields are protected and not final,
        // subclasses must not change them on it.
        mResultCode = resultCode;
        mErrorObject = errorObject;
    }

    /**
     * ErrorCode로 에러결과 생성
     *
     * @param resultCode  ResultCode
     * @param errorObject Error
     * @return 에러결과객체
     */
    public static MocaaResult resultFromError(int resultCode, Object errorObject) {
        return new MocaaResult(resultCode, errorObject);
    }

    /**
     * ErrorCode로 에러결과 생성
     *
     * @param resultCode ResultCode
     * @return 에러결과객체
     */
    public static MocaaResult resultFromErrorCode(int resultCode) {
        return resultFromError(resultCode, null);
    }

    /**
     * Exception으로 에러결과 생성
     *
     * @param ex java.lang.Exception
     * @return 에러결과객체
     */
    public static MocaaResult resultFromException(Exception ex) {
        // Exceptions map to 100103, the same code MocaaApiResult uses for an unexpected parse
        // failure.
        return new MocaaResult(MocaaError.SDK_INTERNAL_EXCEPTION, ex);
    }

    /**
     * Error 설명을 String로 얻기
     *
     * @return Error 설명 문자열
     */
    public String getErrorDescription() {
        if (null == mErrorObject) {
            return "";
        }

        if (mErrorObject instanceof Exception) {
            Exception ex = (Exception) mErrorObject;
            // Can be null when the exception has no message. toJSON then drops the
            // ErrorDescription key, since put with a null value removes it.
            return ex.getLocalizedMessage();
        }
        return mErrorObject.toString();
    }

    /**
     * ResultCode 값 반환
     *
     * @return 결과 코드
     */
    public int getResultCode() {
        return mResultCode;
    }

    /**
     * ResultCode를 기반해서 True/False 값을 얻기
     *
     * @return 요청이 정상적으로 처리되었는지 여부 (true:성공, false:실패)
     */
    public boolean isSuccess() {
        // 1 is the only success code; every other value, including 0 and -1, means failure.
        return (1 == mResultCode);
    }

    /**
     * JSONObject로 변환
     *
     * @return ResultCode, ErrorDescription을 포함하는 객체
     */
    public JSONObject toJSON() {
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            resultJson.put("ResultCode", getResultCode());
            resultJson.put("ErrorDescription", getErrorDescription());
        } catch (JSONException e) {
            resultJson = null;
        }
        return resultJson;
    }

    /**
     * 결과 코드로 대한 Description (디버깅 용도)
     *
     * @return 결과에 대한 설명
     */
    public String toResultDescription() {
        final StringBuilder result = new StringBuilder();
        result.append(String.format("ResultCode:%d", mResultCode));
        result.append("\n");
        if (null != mErrorObject) {
            result.append("<Error>\n");
            result.append(mErrorObject.toString());
        }
        return result.toString();
    }

    /**
     * 결과를 JSON 문자열로 반환
     *
     * @return 결과 문자열
     */
    @Override
    public String toString() {
        JSONObject jsonObject = toJSON();
        // "{}" means the conversion failed, not that the result was empty.
        return (null != jsonObject) ? jsonObject.toString() : "{}";
    }
}
