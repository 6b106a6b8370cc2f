/*
 * Completes the sign-in Task created by silentSignIn. A successful silent result resolves it
 * directly; a failure posts SignInFlowRunnable to the UI thread to run the interactive flow.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.gaa.sdk.auth.GaaSignInClient;
import com.gaa.sdk.auth.OnAuthListener;
import com.gaa.sdk.auth.SignInResult;
import com.google.android.gms.tasks.TaskCompletionSource;

class SignInAuthListener
  implements OnAuthListener
{
  final Activity activity;
  final GaaSignInClient client;
  /**
   * Shared with SignInResultListener, which resolves it once the interactive flow ends.
   */
  final TaskCompletionSource source;
  final OneStoreBillingProvider provider;
  
  SignInAuthListener(OneStoreBillingProvider provider, TaskCompletionSource source, Activity activity, GaaSignInClient client)
  {
    this.provider = provider;
    this.source = source;
    this.activity = activity;
    this.client = client;
  }
  
  public void onResponse(SignInResult result)
  {
    if (result.isSuccessful()) {
      this.source.setResult(result);
    } else {
      this.activity.runOnUiThread(new SignInFlowRunnable(this));
    }
  }
}
