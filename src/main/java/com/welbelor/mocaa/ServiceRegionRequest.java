/*
 * Decides from an earlier API result whether the service region check can pass locally, and
 * otherwise posts the country to the service region endpoint. executeApiCall may answer the
 * listener at once. For the HTTP case it stores the response code, body and exception and sets
 * STATUS_CALLBACK, and onRequestComplete turns those stored fields into the result.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceRegionRequest extends ApiRequestBase {

  private MocaaListener.ApiListener listener;
  private Activity activity;
  private MocaaApiResult apiResult;
  private boolean checkBlock;
  private Exception exception;
  private String responseBody;
  private int responseCode;
  private String countryCode;

  public ServiceRegionRequest(Activity activity, MocaaApiResult apiResult, boolean checkBlock, MocaaListener.ApiListener listener) {
    this.activity = activity;
    this.apiResult = apiResult;
    this.checkBlock = checkBlock;
    this.listener = listener;
  }

  private String buildRequestBody() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("country", countryCode);
    json.put("params", "");
    return json.toString();
  }

  @Override
  protected void onRequestComplete() {
    MocaaApiResult result = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, exception);
    listener.onResult(result);
  }

  @Override
  protected void executeApiCall() {
    try {

      // Without block checking, every request passes with server code 1 and no network call.
      if (!checkBlock) {
        MocaaApiResult result = MocaaApiResult.resultFromServerReturnCode(1);
        listener.onResult(result);
        return;
      }
      // 서비스 국가 차단 여부 판단
      boolean isApiOk = apiResult.isSuccess() && (apiResult.getServerReturnCode() == 1);
      JSONObject apiResponse = apiResult.getResponse() != null ? apiResult.getResponse() : new JSONObject();
      JSONObject block_info = apiResponse.optJSONObject("block_info") == null ? new JSONObject() : apiResponse.optJSONObject("block_info");
      boolean block_popup = Objects.requireNonNull(block_info).optBoolean("block_popup");
      // A failed earlier call passes unless its block_info asks for a popup; block_popup is false
      // when the key or the object is missing.
      if (!isApiOk && !block_popup) {
        MocaaApiResult result = MocaaApiResult.resultFromServerReturnCode(1);
        listener.onResult(result);
        return;
      }

      // Example: with a successful earlier call, terms_country KR becomes kr and leads to a
      // request with country kr and empty params. A1 lowercases to a1 and ends with the invalid
      // service region error.
      String countryCode = apiResponse.optString("terms_country", "").toLowerCase();
      if ((isApiOk) && checkBlock && countryCode.equalsIgnoreCase("a1")) {
        listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_INVALID_SERVICE_REGION_ERROR, "invalid service-region"));
        return;
      }
      // Must be set before buildRequestBody, which reads this field and not the local variable.
      this.countryCode = countryCode;

      String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.SERVICE_REGION_GROUP);
      String body = buildRequestBody();
      HttpURLConnection request = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());
      new HttpRequestExecutor().request(request, body, (int httpResult, String responseString, Exception exception) -> {
        // A 401 expires the stored access token and sets STATUS_NEED_ACCESSTOKEN instead of
        // reporting. Every other outcome, errors included, is stored for onRequestComplete.
        if (HttpURLConnection.HTTP_UNAUTHORIZED == httpResult) {
          getAuthManager().expiredAccessToken();
          setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
        } else {
          responseCode = httpResult;
          responseBody = responseString;
          ServiceRegionRequest.this.exception = exception;
          setStatus(RequestStatus.STATUS_CALLBACK);
        }
      });
    } catch (Exception e) {
      // Exceptions raised here, such as a JSON error while building the body, are reported as
      // SDK_INTERNAL_EXCEPTION.
      listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
    }
  }

  @Override
  protected void onRequestError(int httpResult, String responseString, Exception exception) {
    if (listener != null)
      listener.onResult(MocaaApiResult.resultFromHttpResult(httpResult, responseString, exception));
  }
}
