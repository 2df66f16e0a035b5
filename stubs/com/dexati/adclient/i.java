// Stand-in for the ad client's native ad loader, under the name WallpaperActivity calls: no ad
// service here, so nothing is shown.
package com.dexati.adclient;

import android.app.Application;
import android.widget.LinearLayout;

public class i {

    public static void a(Application application, LinearLayout container, String type, int width, int height) {
    }
}
