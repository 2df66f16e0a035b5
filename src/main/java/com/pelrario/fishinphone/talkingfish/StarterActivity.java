package com.pelrario.fishinphone.talkingfish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrario.fishinphone.R;

/**
 * Shows the three fish skins; the one picked is the skin FishPlayer loads.
 */
public class StarterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starter);
    }

    // Each skin's image carries its skin number as its tag.
    public void onClickSkin(View view) {
        // FishPlayer reads the skin from a static field, so it must be set before FishPlayer
        // starts. A tag that is not a number makes parseInt throw.
        FishPlayer.skin = Integer.parseInt((String) view.getTag());
        startActivity(new Intent(this, FishPlayer.class));
    }
}
