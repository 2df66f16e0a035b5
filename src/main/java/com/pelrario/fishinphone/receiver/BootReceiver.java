/*
 * Starts AnimalService with the start action after a broadcast, but only when the app's private
 * preferences, stored under the app_name string, hold service_running = true.
 */
package com.pelrario.fishinphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelrario.fishinphone.R;
import com.pelrario.fishinphone.service.AnimalService;
import com.pelrario.fishinphone.service.ServiceActions;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = context.getSharedPreferences(context
                .getString(R.string.app_name), Context.MODE_PRIVATE);

        // The value defaults to false, so the service does not start if the key was never written.
        boolean isRunning = preferences.getBoolean("service_running", false);

        if (isRunning)
            context.startService(new Intent(context, AnimalService.class)
                    .setAction(ServiceActions.startAction));
    }

}
