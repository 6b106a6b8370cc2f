// Stand-in for Play services' GoogleApiClient: only the type is used (MocaaSDKImp.getApiClient returns null).
package com.google.android.gms.common.api;

/**
 * None of the real class's methods, such as connect(), are declared here.
 */
public abstract class GoogleApiClient {
}
