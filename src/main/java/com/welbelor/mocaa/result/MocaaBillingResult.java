package com.welbelor.mocaa.result;

import android.text.TextUtils;

import com.welbelor.mocaa.MocaaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MOCAA Billing API 호출 결과 클래스
 */
public class MocaaBillingResult {

    /**
     * These keys are shared with toJSON, which writes the same names as literals. A change here
     * must be matched there.
     */
    public static final String kJSON_KEY_PRODUCTID = "product_id";
    protected static final String kJSON_KEY_NAVER_INAPP_JSONTEXT = "jsontext";
    protected static final String kJSON_KEY_NAVER_INAPP_SIGNATURE = "signature";
    public static final String kJSON_KEY_RESULT_CODE = "result_code";
    public static final String kJSON_KEY_PURCHASE_DATA = "purchase_data";
    public static final String kJSON_KEY_DEVELOPERPAYLOAD = "developer_payload";
    public static final String kJSON_KEY_STORE_ERROR_CODE = "store_error_code";
    public static final String kJSON_KEY_TRANSACTIONID = "transaction_id";
    public static final String kJSON_KEY_ERROR_DESCRIPTION = "error_description";
    public static final String kJSON_KEY_STORE_DATA = "store_data";
    /**
     * 구매 요청 product ID
     */
    private String mProductId;

    /**
     * TransactionId
     */
    private String mTransactionId;

    /**
     * Developer Payload
     */
    private String mDeveloperPayload;

    /**
     * 구매결과 코드
     */
    private int mBillingResultCode;

    /**
     * 구매결과 구매 데이터
     */
    private final JSONObject mPurchaseData;

    /**
     * Error
     */
    private final Object mErrorObject;

    /**
     * 스토어 Error 코드
     */
    private final int mStoreErrorCode;

    /**
     * 구매 타입 (기본값 normal)
     */
    private String mPurchaseType = "normal";

    /**
     * 게임계정구분 번호
     */
    private int mGameAccountNo = 0;

    /**
     * 구매수량
     */
    private int mQuantity = 1;

    /**
     * 최종 결제금액
     */
    private long mPriceAmount;

    /**
     * Set after construction, e.g. by parseJsonForSuccessResult. It holds whatever object the
     * caller gives, and toJSON writes it under store_data.
     */
    private Object mStoreData;

    /**
     * 생성자
     *
     * @param productId        구매 요청 product ID
     * @param transactionId    Transaction ID
     * @param developerPayload Developer payload
     * @param resultCode       ResultCode
     * @param purchaseData     스토어 구매 데이터 (JSONObject)
     * @param storeErrorCode   스토어 Error코드
     * @param error            Error 객체 (Exception이면 메시지, 그 외에는 문자열로 전달됨)
     */
    private MocaaBillingResult(String productId, String transactionId,
                               String developerPayload, int resultCode, JSONObject purchaseData, Object error, int storeErrorCode) {
        // Purchase data, error and store error code are final. Only the other fields can change
        // later, through setters.
        mProductId = productId;
        mTransactionId = transactionId;
        mDeveloperPayload = developerPayload;
        mBillingResultCode = resultCode;
        this.mPurchaseData = purchaseData;
        mErrorObject = error;
        mStoreErrorCode = storeErrorCode;
    }

    /**
     * Reads a toJSON-style object back. result_code and store_error_code are ignored, so the
     * result is always a success (code 1). Returns null when the string is not a JSON object.
     */
    public static MocaaBillingResult parseJsonForSuccessResult(String jsonString) {
        MocaaBillingResult result = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            // optString yields "" for a missing key, so these fields are never null here.
            String productId = jsonObj.optString(MocaaBillingResult.kJSON_KEY_PRODUCTID);
            String transactionId = jsonObj.optString(MocaaBillingResult.kJSON_KEY_TRANSACTIONID);
            String developerPayload = jsonObj.optString(MocaaBillingResult.kJSON_KEY_DEVELOPERPAYLOAD);
            JSONObject purchaseData = jsonObj.optJSONObject(MocaaBillingResult.kJSON_KEY_PURCHASE_DATA);
            // Null when store_data is absent or not a JSON object.
            JSONObject storeDataJSON = jsonObj.optJSONObject(MocaaBillingResult.kJSON_KEY_STORE_DATA);
            result = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionId,
                    developerPayload, purchaseData);
            result.setStoreData(storeDataJSON);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * ErrorCode로 에러결과 생성
     *
     * @param productId        구매 요청 product ID
     * @param transactionId    Transaction ID
     * @param developerPayload Developer payload
     * @param resultCode       ResultCode
     * @param error            Error 객체 (Exception이면 메시지, 그 외에는 문자열로 전달됨)
     * @return 에러결과객체
     */
    public static MocaaBillingResult resultFromError(String productId, String transactionId, String developerPayload, int resultCode, Object error) {
        // The store error code is 0 for every non-store result.
        return new MocaaBillingResult(productId, transactionId, developerPayload, resultCode, null, error, 0);
    }

    /**
     * Error코드로 에러결과 생성
     *
     * @param productId        구매 요청 product ID
     * @param transactionId    Transaction ID
     * @param developerPayload Developer payload
     * @param result           ResultCode
     * @return 에러결과객체
     */
    public static MocaaBillingResult resultFromErrorCode(String productId, String transactionId, String developerPayload, int result) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, result, null, null, 0);
    }

    /**
     * 스토어 Error로 에러결과 생성
     *
     * @param productId        구매 요청 product ID
     * @param transactionId    Transaction ID
     * @param developerPayload Developer payload
     * @param storeErrorCode   스토어 Error코드
     * @param error            스토어 Error 객체 (Exception이면 메시지, 그 외에는 문자열로 전달됨)
     * @return 에러결과객체
     */
    public static MocaaBillingResult resultFromStoreError(String productId, String transactionId, String developerPayload, int storeErrorCode, Object error) {
        // Every store error uses result code 100301. The store's own code is kept separately in
        // mStoreErrorCode.
        return new MocaaBillingResult(productId, transactionId, developerPayload, 100301, null, error, storeErrorCode);
    }

    /**
     * 스토어 Error코드로 에러결과 생성
     *
     * @param productId        구매 요청 product ID
     * @param transactionId    Transaction ID
     * @param developerPayload Developer payload
     * @param storeErrorCode   스토어 Error코드
     * @return 에러결과객체
     */
    public static MocaaBillingResult resultFromStoreErrorCode(String productId, String transactionId, String developerPayload, int storeErrorCode) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, 100301, null, null, storeErrorCode);
    }

    /**
     * 구매 성공 데이터로 성공결과 생성
     *
     * @param productId        구매 요청 product ID
     * @param transactionId    Transaction ID
     * @param developerPayload Developer payload
     * @param purchaseData     스토어 구매 데이터 (JSONObject)
     * @return 결과 객체
     */
    public static MocaaBillingResult resultSuccessFromPurchaseData(String productId, String transactionId,
                                                                   String developerPayload, JSONObject purchaseData) {
        return new MocaaBillingResult(productId, transactionId, developerPayload, 1,
                purchaseData, null, 0);
    }

    /**
     * Developer Payload값 얻기
     *
     * @return Developer Payload
     */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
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
            return ex.getLocalizedMessage();
        }
        return mErrorObject.toString();
    }

    /**
     * 게임계정구분 번호
     *
     * @return 게임계정구분 번호
     */
    public int getGameAccountNo() {
        return mGameAccountNo;
    }

    /**
     * 최종결제금액
     *
     * @return 최종결제금액
     */
    public long getPriceAmount() {
        return mPriceAmount;
    }

    /**
     * 구매 Product Id값 얻기
     *
     * @return 구매 요청 Product Id
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * 구매데이터
     *
     * @return 구매데이터 JSONObject
     */
    public JSONObject getPurchaseData() {
        return mPurchaseData;
    }

    /**
     * 구매 타입 반환
     *
     * @return 구매 타입 (기본값 normal)
     */
    public String getPurchaseType() {
        return mPurchaseType;
    }

    /**
     * 구매수량
     *
     * @return 구매수량
     */
    public int getQuantity() {
        return mQuantity;
    }

    /**
     * ResultCode값 얻기
     *
     * @return ResultCode를 값
     */
    public int getResultCode() {
        return mBillingResultCode;
    }

    public Object getStoreData() {
        return this.mStoreData;
    }

    /**
     * 스토어 Error 코드 얻기
     *
     * @return 스토어 Error 코드
     */
    public int getStoreErrorCode() {
        return mStoreErrorCode;
    }

    /**
     * TransactionId값 얻기
     *
     * @return 결과 TransactionId
     */
    public String getTransactionId() {
        return mTransactionId;
    }

    /**
     * ResultCode를 기반해서 True/False 값을 얻기
     *
     * @return 요청이 정상적으로 처리되었는지 여부 (true:성공, false:실패)
     */
    public boolean isSuccess() {
        return (1 == mBillingResultCode);
    }

    /**
     * 게임계정구분 번호
     *
     * @param no 게임계정구분 번호
     */
    public void setGameAccountNo(int no) {
        mGameAccountNo = no;
    }

    /**
     * 최종결제금액
     *
     * @param amount 최종결제금액
     */
    public void setPriceAmount(long amount) {
        mPriceAmount = amount;
    }

    /**
     * 구매 타입 설정
     *
     * @param type 구매타입 (빈 문자열이면 normal)
     */
    public void setPurchaseType(String type) {
        // An empty type falls back to "normal"; a null type throws NullPointerException.
        mPurchaseType = (type.isEmpty() ? "normal" : type);
    }

    /**
     * 구매수량
     *
     * @param quantity 구매수량
     */
    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    /**
     * 구매결과 코드 설정
     *
     * @param resultCode 구매 결과 코드
     */
    public void setResultCode(int resultCode) {
        mBillingResultCode = resultCode;
    }

    public void setStoreData(Object storeData) {
        this.mStoreData = storeData;
    }

    /**
     * TransactionId
     *
     * @param transactionId Transaction ID
     */
    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    /**
     * JSONObject로 변환
     *
     * @return result_code, store_error_code, product_id, transaction_id, developer_payload, purchase_data, error_description, store_data를 포함하는 객체
     */
    public JSONObject toJSON() {
        try {
            JSONObject resultJson = new JSONObject();
            // Purchase type, quantity, game account number and price amount are not written, so
            // they are lost if this output is parsed back.
            resultJson.put("result_code", mBillingResultCode);
            resultJson.put("store_error_code", mStoreErrorCode);
            // Null strings become "", so these keys are always present.
            resultJson.put("product_id", toSafeString(mProductId));
            resultJson.put("transaction_id", toSafeString(mTransactionId));
            resultJson.put("developer_payload", toSafeString(mDeveloperPayload));
            if (null != mPurchaseData) {
                resultJson.put("purchase_data", mPurchaseData);
            } else {
                // JSONObject.NULL keeps the key present with a JSON null; a plain null would drop
                // it.
                resultJson.put("purchase_data", JSONObject.NULL);
            }

            if (null != mErrorObject) {
                // Uses toString, not getErrorDescription, so an exception is written with its
                // class name.
                resultJson.put("error_description", mErrorObject.toString());
            } else {
                resultJson.put("error_description", "");
            }

            // When store data is null, put removes the key, so store_data is absent rather than
            // null.
            resultJson.put("store_data", getStoreData());
            return resultJson;
        } catch (JSONException e) {
            // On failure the error is logged and null is returned; toString then gives "{}".
            MocaaLog.logError(MocaaLog.MocaaModule.MocaaBilling.toString(),
                    e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * 결과 코드에 대한 Description (디버깅 용도)
     *
     * @return 구매 결과에 대한 설명
     */
    public String toResultDescription() {
        // Only fields that carry a value are listed: empty strings, a zero store code and a null
        // error are skipped. Purchase data is shown only for a success.
        final StringBuilder result = new StringBuilder();
        result.append(String.format("ResultCode:%d", mBillingResultCode));
        result.append("\n");
        if (!TextUtils.isEmpty(mProductId)) {
            result.append("ProductId:" + mProductId);
            result.append("\n");
        }
        if (!TextUtils.isEmpty(mTransactionId)) {
            result.append("TransactionId:" + mTransactionId);
            result.append("\n");
        }
        if (!TextUtils.isEmpty(mDeveloperPayload)) {
            result.append("DeveloperPayload:" + mDeveloperPayload);
            result.append("\n");
        }
        if (null != mErrorObject) {
            result.append("<Error>\n");
            result.append(mErrorObject.toString());
            result.append("\n");
        }
        if (0 != mStoreErrorCode) {
            result.append(String.format("StoreErrorCode:%d", mStoreErrorCode));
            result.append("\n");
        }
        if (1 == mBillingResultCode && null != mPurchaseData) {
            try {
                result.append("<PurchaseData>\n");
                result.append(mPurchaseData.toString(2));
            } catch (JSONException e) {
            }
        }
        return result.toString();
    }

    /**
     * 구매 결과를 JSON 문자열로 반환
     *
     * @return 구매 결과에 대한 문자열
     */
    @Override
    public String toString() {
        JSONObject jsonObject = toJSON();
        if (null != jsonObject) {
            return jsonObject.toString();
        }
        return "{}";
    }

    private String toSafeString(String value) {
        return (null != value ? value : "");
    }
}
