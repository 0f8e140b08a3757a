// Stand-in for Google Play services' availability check (com.google.android.gms.common.GooglePlayServicesUtil):
// the stand-ins of this folder are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
