/*
 * Holds the ad counter and first-run flag, shared by every activity instance in the process.
 */
package com.melvanix.apps.animalwhistlerepeller;

import android.app.Application;

public class GlobalClass extends Application {

    public static int interstitialIdx = 0;
    public static boolean isFirstRun = true;

}
