/*
 * Serves as the entry screen for the live wallpaper: one button clears the current wallpaper and
 * opens the system picker, another opens WallpaperSettingActivity. Opening the screen and leaving
 * it by back or home each check whether to load an interstitial. onCreate also picks a layout
 * label from the screen height in dp.
 */
package com.pelrario.fishinphone;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.i;
import com.pelrario.fishinphone.service.AnimalWallpaperService;

import java.io.IOException;

public class WallpaperActivity extends AppCompatActivity {


    public void onClickEnableWallpaper(View view) {
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        try {
            // A failed clear is only logged; the picker still opens.
            wpm.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent;
        // Above JELLY_BEAN the intent names AnimalWallpaperService so its preview opens directly;
        // otherwise the generic live-wallpaper chooser is shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(this, AnimalWallpaperService.class));
        } else {
            intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }

        startActivity(intent);
    }

    public void onClickSettings(View view) {
        Intent intent = new Intent(WallpaperActivity.this, WallpaperSettingActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_wallpaper);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (AdManager.shouldLoadInterstitial(this.getApplication()))
            AdManager.loadInterstitial();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels divided by density give dp; for example 1920 px at density 3 is 640 dp.
        int height = (int) (metrics.heightPixels / metrics.density);
        int width = (int) (metrics.widthPixels / metrics.density);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adViewBottom);
        Log.v("KM", "Loading   w= " + width + " ,h= " + height);
        // Uses 40 percent of the height: 640 dp gives 256, above 250, so "nativelarge"; 400 dp
        // gives 160, so "nativemedium"; 320 dp gives 128 and no call is made.
        if (height * 4 / 10 > 250) {
            i.a(this.getApplication(), adLayout, "nativelarge", width, height * 4 / 10);
        } else if (height * 4 / 10 > 132) {
            i.a(this.getApplication(), adLayout, "nativemedium", width, height * 4 / 10);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routed through onBackPressed so the interstitial check also runs for the toolbar arrow.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (AdManager.shouldLoadInterstitial(getApplication()))
            AdManager.loadInterstitial();
        super.onBackPressed();
    }
}
