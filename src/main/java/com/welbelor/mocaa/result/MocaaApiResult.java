package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MOCAA API 호출 결과 클래스
 */
public class MocaaApiResult {

    /**
     * ResultCode
     */
    private int mApiResultCode;

    /**
     * 서버 응답 결과
     */
    private JSONObject mServerResponse;

    /**
     * Error 결과
     */
    private Object mErrorObject;

    /**
     * 생성자
     *
     * @param resultCode ResultCode
     * @param response   Server Response
     * @param error      Error
     */
    public MocaaApiResult(int resultCode, JSONObject response, Object error) {
        this.mApiResultCode = resultCode;
        this.mServerResponse = response;
        this.mErrorObject = error;
    }

    /**
     * ErrorCode로 에러결과 생성
     *
     * @param resultCode  ResultCode
     * @param errorObject Error
     * @return 에러결과객체
     */
    public static MocaaApiResult resultFromError(int resultCode, Object errorObject) {
        return new MocaaApiResult(resultCode, null, errorObject);
    }

    /**
     * ErrorCode로 에러결과 생성
     *
     * @param resultCode ResultCode
     * @return 에러결과객체
     */
    public static MocaaApiResult resultFromErrorCode(int resultCode) {
        return resultFromError(resultCode, null);
    }

    /**
     * HTTP Response로부터 결과 객체를 생성
     *
     * @param httpResponseCode HttpResponseCode
     * @param jsonString       수신데이터
     * @param error            Error
     * @return MocaaApiResult
     */
    public static MocaaApiResult resultFromHttpResult(int httpResponseCode, String jsonString, Exception error) {
        // The checks run in this order, so a transport exception wins over the status code, and
        // the status code wins over the body. When there is an exception, the code and body are
        // never looked at.
        if (null != error) {
            return new MocaaApiResult(MocaaError.SDK_NETWORK_ERROR,
                    null,
                    error);
        }
        // Only exactly 200 counts. Any other status, e.g. 204 or 404, gives 100102 with the boxed
        // status as the error object, so getErrorDescription returns "404".
        if (200 != httpResponseCode) {
            return new MocaaApiResult(MocaaError.SDK_INVALID_HTTPSTATUS,
                    null,
                    httpResponseCode);
        }

        try {
            // The body must be a JSON object; a top-level array or plain text fails here.
            final JSONObject jsonResult = new JSONObject(jsonString);
            return new MocaaApiResult(1,
                    jsonResult,
                    null);
        } catch (JSONException e) {
            // The raw body, not the exception, is kept as the error, so it becomes the
            // description.
            return new MocaaApiResult(MocaaError.SDK_PARSE_ERROR,
                    null,
                    jsonString);
        } catch (Exception e) {
            // Any other failure while parsing becomes 100103, the same code
            // MocaaResult.resultFromException uses.
            return new MocaaApiResult(MocaaError.SDK_INTERNAL_EXCEPTION,
                    null,
                    e);
        }
    }

    /**
     * 서버 ReturnCode로 결과 생성
     *
     * @param returnCode 서버 ReturnCode
     * @return 결과객체
     */
    public static MocaaApiResult resultFromServerReturnCode(int returnCode) {
        // The result code is always 1 here, so isSuccess is true whatever the server return code
        // is. Callers must check getServerReturnCode separately.
        MocaaApiResult result = resultFromError(1, null);
        try {
            JSONObject response = new JSONObject();
            response.put("return_code", returnCode);
            response.put("memo", "");
            // If building the object fails, the response stays null and getServerReturnCode
            // returns 0.
            result.setResponse(response);
        } catch (Exception e) {
        }
        return result;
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
            // May be null when the exception carries no message.
            return ex.getLocalizedMessage();
        }
        return mErrorObject.toString();
    }

    /**
     * Server Response를 처리한 결과
     *
     * @return JSON으로 처리된 데이터
     */
    public JSONObject getResponse() {
        return mServerResponse;
    }

    /**
     * ResultCode 값
     *
     * @return 결과 코드
     */
    public int getResultCode() {
        return mApiResultCode;
    }

    /**
     * return_code
     *
     * @return return_code값
     */
    public int getServerReturnCode() {
        if (null != mServerResponse) {
            // optInt gives 0 when the key is missing or not numeric, so 0 cannot tell "no code"
            // from a real 0.
            return mServerResponse.optInt("return_code");
        }
        return 0;
    }

    /**
     * ResultCode를 기반해서 True/False 값을 얻기
     *
     * @return 요청이 정상적으로 처리되었는지 여부 (true:성공, false:실패)
     */
    public boolean isSuccess() {
        return (1 == mApiResultCode);
    }

    /**
     * 서버 응답을 설정하기. 응답결과는 JSONObject
     *
     * @param response 서버 응답
     */
    public void setResponse(JSONObject response) {
        mServerResponse = response;
    }

    /**
     * JSONObject로 변환
     *
     * @return ResultCode, Response(JSONObject), ErrorDescription을 포함하는 객체
     */
    public JSONObject toJSON() {
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            resultJson.put("ResultCode", mApiResultCode);
            // "Response" is always present: either the object, or an empty string when there is
            // none.
            if (null != mServerResponse) {
                resultJson.put("Response", mServerResponse);
            } else {
                resultJson.put("Response", "");
            }

            if (null != mErrorObject) {
                // Uses toString, not getErrorDescription, so an exception is written with its
                // class name here.
                resultJson.put("ErrorDescription", mErrorObject.toString());
            } else {
                resultJson.put("ErrorDescription", "");
            }
        } catch (JSONException e) {
            // Callers get null on failure; toString turns that into "{}".
            return null;
        }
        return resultJson;
    }

    /**
     * 결과 코드에 대한 Description (디버깅 용도)
     *
     * @return 결과에 대한 설명
     */
    public String toResultDescription() {
        final StringBuilder result = new StringBuilder();
        result.append(String.format("ResultCode:%d", mApiResultCode));
        result.append("\n");
        // The response is printed only for a successful result, indented by two spaces. If
        // indenting fails, the header stays with no body.
        if (1 == mApiResultCode && null != mServerResponse) {
            result.append("<Response>\n");
            try {
                result.append(mServerResponse.toString(2));
            } catch (JSONException e) {
            }
            result.append("\n");
        }
        if (null != mErrorObject) {
            result.append("<Error>\n");
            result.append(mErrorObject.toString());
        }
        return result.toString();
    }

    @Override
    public String toString() {
        JSONObject jsonObject = toJSON();
        if (null != jsonObject) {
            return jsonObject.toString();
        }
        return "{}";
    }
}
