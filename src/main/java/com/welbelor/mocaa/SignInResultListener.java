/*
 * Resolves the sign-in Task with the interactive flow's result, successful or not; initialize then
 * checks isSuccessful.
 */
package com.welbelor.mocaa;

import com.gaa.sdk.auth.OnAuthListener;
import com.gaa.sdk.auth.SignInResult;

class SignInResultListener
  implements OnAuthListener
{
  final SignInFlowRunnable flowRunnable;
  
  SignInResultListener(SignInFlowRunnable flowRunnable)
  {
    this.flowRunnable = flowRunnable;
  }
  
  public void onResponse(SignInResult result)
  {
    this.flowRunnable.authListener.source.setResult(result);
  }
}
