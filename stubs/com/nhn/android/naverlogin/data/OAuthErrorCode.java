// Stand-in for the Naver login SDK's OAuthErrorCode.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE, CLIENT_USER_CANCEL, ERROR_NO_CLIENT_INFO
}
