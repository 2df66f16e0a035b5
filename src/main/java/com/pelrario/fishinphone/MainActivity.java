/*
 * Main menu: onCreate shows activity_main with its toolbar as the action bar, and three click
 * handlers each open one screen (prank, settings, help) by explicit intent without finishing this
 * one.
 */
package com.pelrario.fishinphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setSupportActionBar takes the support Toolbar type, hence the cast.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    public void onClickPrank(View view) {
        startActivity(new Intent(this, AnimalPrankNotificationActivity.class));
    }

    public void onClickSettings(View view) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void onClickHelp(View view) {
        startActivity(new Intent(this, HelpActivity.class));
    }
}
