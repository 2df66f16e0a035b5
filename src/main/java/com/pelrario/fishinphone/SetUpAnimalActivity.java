/*
 * Lets the user tick which of three sprite kinds the overlay shows. onCreate restores each
 * checkbox from PreferenceStore. onClickStart writes all three back, sends AnimalService its start
 * action, then reports RESULT_OK and closes. PreferenceStore commits each value before returning,
 * so the service finds the new choice when it starts.
 */
package com.pelrario.fishinphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.pelrario.fishinphone.service.AnimalService;
import com.pelrario.fishinphone.service.ServiceActions;
import com.pelrario.fishinphone.utils.PreferenceStore;

/**
 * Chooses the animals the overlay draws and starts the prank.
 */
public class SetUpAnimalActivity extends Activity {
    private CheckBox greenBugCheck, spriteOneCheck, spriteTwoCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up_animal);
        greenBugCheck = (CheckBox) findViewById(R.id.checkbox_green_bug);
        spriteOneCheck = (CheckBox) findViewById(R.id.checkbox_sprite_one);
        spriteTwoCheck = (CheckBox) findViewById(R.id.checkbox_sprite_two);
        // Keys never written read as false, so on first launch all three boxes start unticked.
        greenBugCheck.setChecked(PreferenceStore.isGreenBugSelected(this));
        spriteOneCheck.setChecked(PreferenceStore.isSpriteOneSelected(this));
        spriteTwoCheck.setChecked(PreferenceStore.isSpriteTwoSelected(this));
    }

    public void onClickStart(View view) {
        PreferenceStore.setGreenBugSelected(this, greenBugCheck.isChecked());
        PreferenceStore.setSpriteOneSelected(this, spriteOneCheck.isChecked());
        PreferenceStore.setSpriteTwoSelected(this, spriteTwoCheck.isChecked());
        Intent intent = new Intent(this, AnimalService.class);
        intent.setAction(ServiceActions.startAction);
        startService(intent);
        // RESULT_OK tells the calling screen the prank was started; ScreensTest shows the prank
        // screen finishing itself only on this result.
        setResult(RESULT_OK);
        finish();
    }
}
