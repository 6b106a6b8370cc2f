// Stand-in for ONE store's auth OnAuthListener.
package com.gaa.sdk.auth;

public interface OnAuthListener {
    void onResponse(SignInResult result);
}
