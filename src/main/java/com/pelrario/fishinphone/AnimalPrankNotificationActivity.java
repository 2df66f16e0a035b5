/*
 * Hub screen for the prank feature: on creation it stops the animal overlay service if it is
 * running, preloads an interstitial ad and fills the bottom banner with cross-promotion entries.
 * Buttons lead to setup, wallpaper and talking-fish screens. Setup is opened for result code 500,
 * and a RESULT_OK reply closes this screen. Permission results for request codes 300 and 400
 * either show a snackbar linking to app settings or reopen setup once overlays are allowed. Back
 * shows a ready interstitial instead of leaving.
 */
package com.pelrario.fishinphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.CrossPromotion;
import com.pelrario.fishinphone.service.AnimalService;
import com.pelrario.fishinphone.service.ServiceActions;
import com.pelrario.fishinphone.talkingfish.StarterActivity;

public class AnimalPrankNotificationActivity extends AppCompatActivity {

    /**
     * prankIds, prankTitles, prankPackages and the icons array built in onCreate are parallel.
     * Index i in each describes the same promoted entry, so all four must keep the same order and
     * length, 12 entries each.
     */
    private static String[] prankIds = {"callerlocation", "drinkmilk", "catinphone", "lickiceream", "girlfriend", "treadmill",
            "zombiecall", "magiccoin", "ghostprank", "lionprank", "snakephone", "ghostcaller"};
    private static String[] prankTitles = {"Caller Location", "Drink Milk", "Cat in Phone", "Lick Icream Prank",
            "GirlFriend Call", "Treadmill Simulator", "Zombie Phone Call", "Magic Coin Prank", "Ghost In Phone", "Lion In Phone",
            "Snake in Phone", "Ghost Caller Prank"};
    private static String[] prankPackages = {"com.mah.calldetailscreen", "com.pelrario.drinkmilksimulator"
            , "com.pelrario.catinphone", "com.pelrario.lickicecreamprank", "com.pelrario.girlfriendphonecall",
            "com.pelrario.treadmill", "com.pelrario.zombiephonecall", "com.pelrario.magiccoin", "com.pelrario.ghostprank",
            "com.pelrario.lionInPhonePrank", "com.pelrario.snakeprank", "com.pelrario.ghostphonecall"};


    /**
     * Builds a "package:<this package>" URI so the system opens this app's details page, where the
     * user can grant permissions. It is static so the snackbar listener below can pass the
     * activity in.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Scans the running-service list for an exact match on the fully qualified class name.
     * Integer.MAX_VALUE asks for every entry, and the method returns false when nothing matches.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean result = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Starting and stopping both go through startService with the same target class; only the
     * action string from ServiceActions differs.
     */
    public void toggleAnimalService(boolean shouldRun) {
        if (shouldRun) {
            Intent intentStart = new Intent(this, AnimalService.class);
            intentStart.setAction(ServiceActions.startAction);
            startService(intentStart);
        } else {
            Intent intentStop = new Intent(this, AnimalService.class);
            intentStop.setAction(ServiceActions.stopAction);
            startService(intentStop);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        ) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    }
                }
                break;
            // Code 300 counts as granted when the first result is granted or the device runs API
            // 14 or 15. An empty grantResults array falls to the else branch and shows the
            // indefinite snackbar with its settings button.
            case 300:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permision_available_rw, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAppSettings(AnimalPrankNotificationActivity.this);
                                }
                            })
                            .show();
                }
                break;
            // Code 400 ignores grantResults and checks the overlay permission directly, only on M
            // and later. Setup opens only when drawing over other apps is now allowed; below M
            // nothing happens.
            case 400:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this))
                        startActivity(new Intent(this, SetUpAnimalActivity.class));
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Stops AnimalService when it is already running; it never starts the service.
     */
    public void stopRunningPrank(View view) {
        // The running check keeps a stop intent from being sent when no prank is active.
        if (isServiceRunning(AnimalService.class)) {
            toggleAnimalService(false);
        }
    }


    /**
     * Request code 500 pairs with onActivityResult below: if setup returns RESULT_OK, this screen
     * finishes.
     */
    public void startStopAnimalPrank(View view) {
        startActivityForResult(new Intent(this, SetUpAnimalActivity.class), 500);
    }

    @Override
    public void onBackPressed() {
        // When an interstitial is ready, this press shows it and the activity stays open; only a
        // press with no ad ready reaches the default back behaviour.
        if (AdManager.hasInterstitial(getApplication())) {
            AdManager.showInterstitial(this);
        } else {
            super.onBackPressed();
        }
    }

    public void onClickGame(View view) {
    }

    public void onClickSetWallpaper(View view) {
        Intent intent = new Intent(this, WallpaperActivity.class);
        startActivity(intent);
    }

    public void onClickSmash(View view) {
        Intent intent = new Intent(this, SetUpAnimalActivity.class);
        startActivity(intent);
    }

    public void onClickTalkingFish(View view) {
        Intent intent = new Intent(this, StarterActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the setup request closes this screen. A cancelled setup or
        // any other request code leaves it open.
        if (resultCode == RESULT_OK && requestCode == 500) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            // Up starts MainActivity as a new activity and finishes this one; the call still falls
            // through to super afterward.
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_animal_prank_notification);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_bug_in_phone_prank);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ///////////////////////////////////////////////////////////////// Start and Stop Button


        stopRunningPrank(findViewById(R.id.startAnimalAnnimationButton));

        if (AdManager.shouldLoadInterstitial(getApplication())) {
            AdManager.loadInterstitial();
        }

        LinearLayout ad_banner = (LinearLayout) findViewById(R.id.adViewBottom);
        Integer[] icons = {R.drawable.callerlocation, R.drawable.drinkmilk, R.drawable.catinphone, R.drawable.icecream
                , R.drawable.girlfriend, R.drawable.treadmill, R.drawable.zombiecall
                , R.drawable.magiccoin, R.drawable.ghostprank, R.drawable.lionprank, R.drawable.snakephone
                , R.drawable.ghostcaller};
        // Passes 6 to the promotion helper along with the four parallel arrays; icons follows the
        // same order as prankIds.
        CrossPromotion.showPromotions(getApplication(), ad_banner, 6
                , prankIds, prankTitles, prankPackages, icons);
    }
}
