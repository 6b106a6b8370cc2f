/*
 * Signs a user in through Google Sign-In, then fetches an OAuth token for the profile scope on a
 * background thread before reporting to the login listener. login either reuses the last signed-in
 * account or starts the sign-in intent. That intent's result returns through onActivityResult into
 * handleSignInResult. Both routes end in RequestInfoTask, which hands the token to
 * listenerResponse on the main thread. initialize sets mActivity and mOptions, which getClient and
 * getAccount read, so it must run before any other call. Every later outcome goes to the listener
 * stored by the latest login, including a restarted login.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class AuthForGoogle extends AuthProvider {

    /**
     * Request code given to startActivityForResult; onActivityResult acts only on this code, so
     * the two must stay equal.
     */
    private static final int RC_SIGN_IN = 2141;

    private GoogleSignInOptions mOptions = null;
    private Activity mActivity;
    /**
     * Replaced by each login call; handleSignInResult and listenerResponse call it directly, so
     * login must have run before a sign-in result or token arrives.
     */
    private MocaaListener.LoginResultListener mLoginResultListener = null;
    private String mUserId = "";
    /**
     * Filled only by a successful listenerResponse and returned by getToken, so getToken yields an
     * empty string until a token fetch succeeds.
     */
    private String mToken = "";

    public AuthForGoogle() {
        setAuthType(LoginProviderType.GOOGLE);
    }

    private int convertPGSReturnCode(MocaaApiResult result){
        if(result.isSuccess() == true) {
            if (result.getResultCode() == 1) { // success
                return 1;
            }
        }
        if(result.getResultCode() == 100601) { // login cancelled
            return 100202; // cancel
        }
        return 100201; // failure
    }

    private GoogleSignInClient getClient() {
        return GoogleSignIn.getClient(mActivity, mOptions);
    }

    /**
     * getResult with ApiException.class rethrows a failed sign-in task as ApiException, so every
     * sign-in error lands in the catch block below.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // The account id can be null; starting from an empty string keeps setUserId from
            // receiving null.
            String id = "";
            if (account.getId() != null) {
                id = account.getId();
            }
            setUserId(id);
            setEmail(account.getEmail());
			
			// The token fetch blocks on the network, so it runs in an AsyncTask; the login
			// listener is called only once that task finishes.
			new RequestInfoTask(this, account, mActivity).execute();

        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());

            // Only SIGN_IN_CANCELLED counts as a cancel. The flag picks both the log label and the
            // reported code: a user backing out gives "cancel" and 100202, and any other status
            // gives "fail" and 100206.
            boolean failed = true;

            if(e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED){
                failed = false;
            }

            String errorType = getAuthType().getLoginTypeKeyName().toLowerCase();
            setErrorLogData(errorType, e.getStatusCode(), e.getMessage(), ((failed == true)? "fail": "cancel"), null);


            mLoginResultListener.onResult(MocaaAuthResult.resultFromErrorCode((failed == true)? 100206: 100202), "", "", "");
        }
    }



    /**
     * Static and holding the provider through a WeakReference, so a pending task does not keep the
     * provider alive. If the provider is gone, get() returns null, the call in onPostExecute
     * throws, the exception is caught, and no result is delivered.
     */
    private static class RequestInfoTask extends AsyncTask<Void, Void, String> {
        private WeakReference<AuthForGoogle> mSignIn = null;
        private GoogleSignInAccount mAccount = null;
        private Activity mActivity = null;

        public RequestInfoTask(AuthForGoogle signIn, GoogleSignInAccount account, Activity activity){
            mSignIn = new WeakReference<AuthForGoogle> ( signIn );
            mAccount = account;
            mActivity = activity;
        }

        @Override
        protected String doInBackground(Void... params) {
            // stays as the marker value when the user must recover the account
            String token = "UserRecoverableAuthException";
            try {
                // getToken blocks and may throw. A UserRecoverableAuthException leaves the marker
                // value in place. Any other exception is logged, recorded as error data and turns
                // the token into an empty string.
                token = GoogleAuthUtil.getToken(
                        mActivity,
                        mAccount.getAccount(),
                        "oauth2:profile");
            } catch (UserRecoverableAuthException e) {
            } catch (Exception e) {
                MocaaLog.logWarn(MocaaLog.MocaaModule.MocaaAuth.toString(), e.toString());
                // The provider may already be collected, so get() can be null; the inner try keeps
                // that from escaping doInBackground.
                try{
                    AuthProvider signin = mSignIn.get();
                    String errorType = signin.getAuthType().getLoginTypeKeyName().toLowerCase();
                    signin.setErrorLogData(errorType, 0, e.getMessage(), "fail" , null);
                }catch (Exception exp){
                }

                // An empty token makes onPostExecute report isSuccess as false.
                token = "";
            }
            return token;
        }
        @Override
        protected void onPostExecute(String token) {
            try{
                // Runs on the main thread. Success here means only a non-empty token, so the
                // recoverable marker also arrives with isSuccess true; listenerResponse therefore
                // has to test for the marker first.
                mSignIn.get().listenerResponse(token.length() > 0, mAccount.getId(), token);
            }catch(Exception e){
            }
        }
    }

    private void listenerResponse(boolean isSuccess, String id, String token){
	
		// recoverable error: sign out and start the login again
		if (token.equals("UserRecoverableAuthException")) {
			// Signs out, then runs login again on the UI thread with the stored listener, so the
			// caller gets a single result from the second attempt and none from this one.
			logout(mActivity, new MocaaListener.LogoutResultListener() {
				@Override
				public void onResult(MocaaAuthResult result) {
                    mActivity.runOnUiThread(new Runnable() {
						public void run() {
							login(mActivity, mLoginResultListener);
						}
					});
				}
			});
			return;
		}
	
        // The email was already set by handleSignInResult or login before the token task started,
        // so the listener receives the id, that email and the display name together.
        if (isSuccess == true) {
            setUserId(id);
            mToken = token;
            mLoginResultListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
        } else {
            // Uses the same code as a non-cancel sign-in failure, so a failed token fetch looks
            // the same to the caller.
            mLoginResultListener.onResult(MocaaAuthResult.resultFromErrorCode(100206), "", "", "");
        }
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // The inline Executor runs the completion callback on whichever thread completes the
        // sign-out task; runOnUiThread below moves the listener call onto the UI thread. This
        // method does the same sign-out as logout.
        getClient().signOut().addOnCompleteListener( new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        }, new OnCompleteListener<Void>() {

            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // User info is cleared and status refreshed before the listener runs, so the
                    // listener sees the signed-out state.
                    clearUserInfo();
                    updateStatus(activity);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(MocaaAuthResult.resultFromSuccess());
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(MocaaAuthResult.resultFromErrorCode(100201));
                        }
                    });
                }
            }
        });
    }

    public GoogleSignInAccount getAccount() {
        // Returns null when no account is signed in; isConnected relies on that.
        return GoogleSignIn.getLastSignedInAccount(mActivity);
    }

    @Override
    public String getToken(Context context) {
        return mToken;
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        // The id must be requested because handleSignInResult and login read getId from the
        // account.
        mOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();
        mActivity = activity;
        updateStatus(activity);
    }

    public boolean isConnected() {

        GoogleSignInAccount signInAccount = getAccount();
        return signInAccount != null;
    }

    @Override
    public void login(final Activity activity, MocaaListener.LoginResultListener listener) {
        mLoginResultListener = listener;

        // An account is already signed in, so the sign-in UI is skipped and the token fetch starts
        // directly.
        if (isConnected()) {
            GoogleSignInAccount account = getAccount();
            String id = "";
            if (account.getId() != null) {
                id = account.getId();
            }
            setUserId(id);
            setEmail(account.getEmail());
			
			new RequestInfoTask(this, getAccount(), activity).execute();
        } else {
            Intent signInIntent = getClient().getSignInIntent();
            // Limits the intent to components in this app's own package.
            signInIntent.setPackage(activity.getPackageName());
            // Started from the activity stored by initialize rather than the parameter, so that
            // activity has to forward its result to onActivityResult.
            mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {
        getClient().signOut().addOnCompleteListener(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        }, new OnCompleteListener<Void>(){

            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    clearUserInfo();
                    updateStatus(activity);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(MocaaAuthResult.resultFromSuccess());
                        }
                    });

                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(MocaaAuthResult.resultFromErrorCode(100201));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void updateStatus(Activity activity) {
        // Status follows only whether getClient returns a client; isConnected is the check for a
        // signed-in account.
        setStatus((getClient() != null)? AuthStatus.Authenticated: AuthStatus.Initialized);
    }

    @Override
    public String getPartnerCode() {
        return "PTN004";
    }
}
