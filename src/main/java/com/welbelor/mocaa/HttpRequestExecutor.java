/*
 * Sends one JSON request over an already prepared HttpURLConnection on an AsyncTask and hands the
 * outcome to a RequestCallback. In the background it adds shared device, session and config fields
 * to the body, logs it and writes it encrypted as UTF-8. It then reads the response code and body
 * and decrypts the body. onPostExecute stores the body and calls the callback with code, body and
 * any exception. The ignoreBodyCrypto flag turns off the extra fields, the encryption and the
 * decryption together. Results travel through instance fields, so each request needs its own
 * instance, as the callers here create.
 */
package com.welbelor.mocaa;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestExecutor {

	public interface RequestCallback {
		void onRequestResult(int responseCode, String responseBody,
				Exception requestException);
	}

	private static final String logTag = MocaaLog.MocaaModule.MocaaAPI.toString();

	/**
	 * Replaced on every request call, and notifyCallback uses the latest one.
	 */
	private RequestCallback callback;

	/**
	 * Set on the background thread and read by notifyCallback after onPostExecute; it stays 0 if
	 * no response code could be read.
	 */
	private int responseCode;
	private String responseBody;
	private Exception requestException;

    /**
     * When true, the body is sent and read as plain text and the shared fields are not added.
     */
    private boolean ignoreBodyCrypto = false;
    public boolean getIgoreBodyCrypto() {
        return ignoreBodyCrypto;
    }

    public void setIgoreBodyCrypto(boolean ignoreBodyCrypto) {
        this.ignoreBodyCrypto = ignoreBodyCrypto;
    }

	public void request(final HttpURLConnection connection,
			String requestBody, RequestCallback callback) {

		this.callback = callback;
		try {

			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... arg0) {
					String result = null;
					try {

						// Starts as the caller's body, so a body that fails to parse as JSON is
						// sent unchanged.
						String realRequest = requestBody;
                        if(getIgoreBodyCrypto() == false) {
                            try {
                                MocaaSDKImp mocaaSDKImp = MocaaSDK.getSdk();
                                MocaaConfig config = mocaaSDKImp.getConfig();

                                JSONObject object = new JSONObject(requestBody);
                                String serviceCode = config.getServiceCode();
                                String cachedUUID = MocaaDevice.getCachedUUID();
                                String sessionId = MocaaDevice.getSessionId();
                                String store = config.getStoreTypeName();
                                object.put("service_code", StringUtil.nullToEmpty(serviceCode));
                                object.put("uuid", StringUtil.nullToEmpty(cachedUUID));
                                object.put("session_id", StringUtil.nullToEmpty(sessionId));
                                // A caller's own store_type wins. Every other shared field
                                // overwrites a value of the same name already in the body; for
                                // example, a caller's app_version is replaced by the configured
                                // one.
                                if (!object.has("store_type")) {
                                    object.put("store_type", StringUtil.nullToEmpty(store));
                                }
                                object.put("os_type", StringUtil.nullToEmpty(MocaaDevice.getOSType()));
                                object.put("app_version", StringUtil.nullToEmpty(config.getAppVersion()));
                                object.put("sdk_version", StringUtil.nullToEmpty("4.8.0"));
                                object.put("client_ip", StringUtil.nullToEmpty(MocaaDevice.getClientIp(null)));
                                realRequest = object.toString();
                            } catch (JSONException e) {

                            }
                        }
                        // Logging must come before getOutputStream, because HttpURLConnection
                        // refuses getRequestProperties once connected. The logged body is the
                        // plain text before encryption.
                        logRequestData(connection, realRequest);

						DataOutputStream wr = new DataOutputStream(
								connection.getOutputStream());
						wr.write(encryptBody(realRequest));
						wr.flush();

						// The code is read before the body so that it survives if getInputStream
						// throws. HttpURLConnection throws there for error statuses such as 401,
						// and the callers' 401 check depends on this.
						responseCode = connection.getResponseCode();

						InputStream is = connection.getInputStream();
						InputStreamReader isr = new InputStreamReader(is);
						BufferedReader rd = new BufferedReader(isr);
						String line;
						StringBuilder response = new StringBuilder();
						// readLine drops line breaks, so a two-line reply "ab\ncd" is decrypted as
						// "abcd".
						while ((line = rd.readLine()) != null) {
							response.append(line);
						}
						String received = response.toString();

						result = decryptBody(received);

						wr.close();
						is.close();
						isr.close();
						rd.close();

					} catch (Exception e) {
						// On failure, result stays null, so the callback gets a null body together
						// with this exception.
						requestException = e;

						try {
							// Second attempt, in case the failure came before the code was read;
							// if this also fails, the code keeps its earlier value.
							responseCode = connection.getResponseCode();
						} catch (Exception ex) {
						}
					}

					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					logResponseData(result);
					responseBody = result;
					notifyCallback();
				}
			}.execute();

		} catch (Exception e) {
			this.requestException = e;
		}
	}



	private byte[] encryptBody(String httpBody)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {

		String body;

        if(getIgoreBodyCrypto() == true) {
			MocaaLog.logDebug(logTag, "Ignored Body Encrypt");
            body = httpBody;
        }
        else {
            MocaaLog.logDebug(logTag, "Encrypt HttpBody");
            body = CryptoUtil.encryptWithSession(httpBody);
        }

        // Whichever text is chosen is sent as UTF-8 bytes.
        return body.getBytes("utf-8");
    }

	private String decryptBody(String httpBody) throws KeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException, GeneralSecurityException, IOException {

		String bodyReceived;

        if(getIgoreBodyCrypto()) {
			MocaaLog.logDebug(logTag, "Ignored Body Decrypt");
            bodyReceived = httpBody;
        }
        else {
            MocaaLog.logDebug(logTag, "Decrypt HttpBody");
            bodyReceived = CryptoUtil.decryptWithSession(httpBody);
        }

		return bodyReceived;
	}

	private void logResponseData(String responseData) {
		Map<String, String> logObject = new HashMap<String, String>();
		if(responseData != null) {
			logObject.put(">>>>>>>>>>>>>>>>>>>> ReceivedData", responseData);
		}
		else {
			logObject.put(">>>>>>>>>>>>>>>>>>>> ReceivedData", "null");
		}
		MocaaLog.logDebug(logTag, logObject);
	}

	/**
	 * Collects the address, the method and each request header into one map for a single debug log
	 * entry. A header with several values has them joined by commas.
	 */
	private void logRequestData(final HttpURLConnection connection, final String requestData) {
		String strServerAddress = connection.getURL().toString();
		final String strHttpMethod = connection.getRequestMethod();

		Map<String, String> logObject = new HashMap<String, String>(){{
			put("ServerAddress",strServerAddress);
			put("HttpMethod",strHttpMethod);

		}};

		Map<String, List<String>> reqProps = connection.getRequestProperties();
		Set<String> keySet = reqProps.keySet();
		for(String k: keySet) {
			String value = TextUtils.join(",",reqProps.get(k));
			logObject.put("HttpProperty["+k+"]",value);
		}

		logObject.put(">>>>>>>>>>>>>>>>>>>> SendData", requestData);

		MocaaLog.logDebug(logTag, logObject);
	}

	private void notifyCallback() {
		this.callback.onRequestResult(this.responseCode, this.responseBody,
				this.requestException);
	}
}
