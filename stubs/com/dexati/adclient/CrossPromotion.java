// Stand-in for the ad client's cross-promotion banner: no ad service here, so nothing is shown.
package com.dexati.adclient;

import android.app.Application;
import android.widget.LinearLayout;

public class CrossPromotion {

    public static void showPromotions(Application application, LinearLayout banner, int count,
                                      String[] ids, String[] titles, String[] packages, Integer[] icons) {
    }
}
