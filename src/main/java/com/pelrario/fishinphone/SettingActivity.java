/*
 * Provides a settings screen with a speed spinner, a size spinner and an on/off toggle for
 * AnimalService. The toggle starts out matching whether the service is running, and flipping it
 * sends an intent with the start or stop action through startService. Picking a spinner item saves
 * its position as the speed or size preference. While the toggle is on, it also restarts the
 * service by sending stop then start. The two initialized flags skip that restart on the first
 * selection callback, which the spinner delivers for the restored position.
 */
package com.pelrario.fishinphone;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.pelrario.fishinphone.service.AnimalService;
import com.pelrario.fishinphone.service.ServiceActions;
import com.pelrario.fishinphone.utils.PreferenceStore;

public class SettingActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * False until the size spinner's first callback, so the restored selection never restarts the
     * service.
     */
    private boolean sizeInitialized;

    /**
     * Matches running services by fully qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both branches go through startService; only the action string tells the service what to do.
     */
    public void toggleService(boolean isStart) {
        if (isStart) {
            Intent intent = new Intent(SettingActivity.this, AnimalService.class);
            intent.setAction(ServiceActions.startAction);
            startService(intent);
        } else {
            Intent intent = new Intent(SettingActivity.this, AnimalService.class);
            intent.setAction(ServiceActions.stopAction);
            startService(intent);
        }
    }

    Spinner speedSpinner;
    Spinner sizeSpinner;

    private boolean speedInitialized = false;

    private String[] speedLabels;

    private String[] sizeLabels;


    ToggleButton toggleOnOff;

    /**
     * Registered on both spinners in onCreate, but replaced there by the anonymous listeners,
     * since a spinner holds one item-selected listener.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes to the parent activity declared for this screen; super still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // string resources are only reachable once the activity is attached
        speedLabels = new String[]{
                getString(R.string.slow), getString(R.string.medium), getString(R.string.fast)
        };
        sizeLabels = new String[]{
                getString(R.string.small), getString(R.string.medium), getString(R.string.large)
        };

        sizeSpinner = (Spinner) findViewById(R.id.spinner_size);
        // Adapters are built from the label arrays, so spinner positions 0 to 2 map to small,
        // medium, large and to slow, medium, fast.
        ArrayAdapter<String> adapterSize = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sizeLabels);
        adapterSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(adapterSize);
        sizeSpinner.setOnItemSelectedListener(this);

        speedSpinner = (Spinner) findViewById(R.id.spinner_speed);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, speedLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedSpinner.setAdapter(adapter);
        speedSpinner.setOnItemSelectedListener(this);

        toggleOnOff = (ToggleButton) findViewById(R.id.toggle_on_off);
        // Set before the toggle listener below is attached, so applying the initial state sends no
        // intent.
        boolean running = isServiceRunning(AnimalService.class);
        if (running) {
            toggleOnOff.setChecked(true);
        } else {
            toggleOnOff.setChecked(false);
        }

        toggleOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    Intent intent = new Intent(SettingActivity.this, AnimalService.class);
                    intent.setAction(ServiceActions.startAction);
                    startService(intent);
                } else {
                    Intent intent = new Intent(SettingActivity.this, AnimalService.class);
                    intent.setAction(ServiceActions.stopAction);
                    startService(intent);
                }

            }
        });

        // The stored size is a position in sizeLabels, 0 to 2; AnimalSpawner passes getSize to
        // each new FrameSprite as its size type.
        sizeSpinner.setSelection(PreferenceStore.getSize(this));

        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                PreferenceStore.setSize(SettingActivity.this, position);
                // Example: opening with the service on, the first callback saves the same position
                // and only sets the flag; picking "large" later saves 2 and sends stop then start.
                if (toggleOnOff.isChecked() && sizeInitialized) {
                    toggleService(false);
                    toggleService(true);
                }
                sizeInitialized = true;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Same pattern as the size spinner, guarded by speedInitialized.
        speedSpinner.setSelection(PreferenceStore.getSpeed(this));
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                PreferenceStore.setSpeed(SettingActivity.this, position);
                if (toggleOnOff.isChecked() && speedInitialized) {
                    toggleService(false);
                    toggleService(true);
                }
                speedInitialized = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }


}
