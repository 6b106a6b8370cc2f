// Stand-in for MSAL's MsalUiRequiredException: the token can only be had interactively.
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String message) {
        super(message);
    }
}
