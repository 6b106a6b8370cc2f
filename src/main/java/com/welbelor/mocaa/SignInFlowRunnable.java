/*
 * Launches the interactive sign-in flow on the UI thread, passing its outcome to
 * SignInResultListener.
 */
package com.welbelor.mocaa;

class SignInFlowRunnable
  implements Runnable
{
  final SignInAuthListener authListener;
  
  SignInFlowRunnable(SignInAuthListener authListener)
  {
    this.authListener = authListener;
  }
  
  @Override
  public void run()
  {
    this.authListener.client.launchSignInFlow(this.authListener.activity, new SignInResultListener(this));
  }
}
