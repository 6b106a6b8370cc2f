// Stand-in for the LINE SDK's LineApiClient: reads and ends the session the LineLoginApi stand-in stored for its channel.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

public class LineApiClient {
    private final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        LineLoginResult session = LineLoginApi.getSession(channelId);
        return session == null ? LineApiResponse.createAsError(new LineApiError("The access token is not stored"))
                : LineApiResponse.createAsSuccess(session.getLineCredential().getAccessToken());
    }

    /**
     * Gives the profile saved at login; the SDK fetches it from the server.
     */
    public LineApiResponse<LineProfile> getProfile() {
        LineLoginResult session = LineLoginApi.getSession(channelId);
        if (session == null) {
            return LineApiResponse.createAsError(new LineApiError("The access token is not stored"));
        }
        return session.getLineProfile() == null ? LineApiResponse.createAsError(new LineApiError("The profile scope was not granted"))
                : LineApiResponse.createAsSuccess(session.getLineProfile());
    }

    /**
     * Only drops the stored session; the SDK also revokes the token on the server.
     */
    public LineApiResponse<?> logout() {
        if (LineLoginApi.getSession(channelId) == null) {
            return LineApiResponse.createAsError(new LineApiError("The access token is not stored"));
        }
        LineLoginApi.clearSession(channelId);
        return LineApiResponse.createAsSuccess(null);
    }
}
