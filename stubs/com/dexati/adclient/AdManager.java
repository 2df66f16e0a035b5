// Stand-in for the ad client's interstitial manager: no ad service here, so no ad is ever
// loaded, ready or shown.
package com.dexati.adclient;

import android.app.Activity;
import android.app.Application;

public class AdManager {

    public static boolean hasInterstitial(Application application) {
        return false;
    }

    public static void showInterstitial(Activity activity) {
    }

    public static boolean shouldLoadInterstitial(Application application) {
        return false;
    }

    public static void loadInterstitial() {
    }
}
