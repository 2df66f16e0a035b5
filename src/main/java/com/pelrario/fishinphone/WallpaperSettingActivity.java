/*
 * Lets the user choose which of three animal types appear in the wallpaper and one of three
 * backgrounds, then saves the choice through PreferenceStore. Each type pairs an ImageView with a
 * CheckBox, and every path that changes a box sets both views the same way. Checked shows the
 * "nonselection" image and the ic_check_box_normal button; unchecked shows the "selection" image
 * and ic_check_box_selected. Saved state is loaded in onCreate, and nothing is written until
 * OnClickSave succeeds, so back or home leaves the preferences as they were.
 */
package com.pelrario.fishinphone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dexati.adclient.AdManager;
import com.pelrario.fishinphone.utils.PreferenceStore;

public class WallpaperSettingActivity extends AppCompatActivity {


    /**
     * Filled in onCreate; every method below assumes that has run.
     */
    private ImageView animalType2Image, animalType4Image, animalType5Image;
    private CheckBox animalType2Check, animalType4Check, animalType5Check;

    private RadioButton firstRadio, secondRadio, thirdRadio;
    private RadioGroup radioGroup;

    /**
     * Positions are 1-based to match the background numbers OnClickSave stores, so a stored 2
     * checks secondRadio.
     */
    private void selectRadio(int position) {

        // Clearing all three first means the switch leaves exactly one checked, or none for a
        // value outside 1 to 3.
        firstRadio.setChecked(false);
        secondRadio.setChecked(false);
        thirdRadio.setChecked(false);

        switch (position) {
            case 1:
                firstRadio.setChecked(true);

                break;

            case 2:
                secondRadio.setChecked(true);
                break;
            case 3:
                thirdRadio.setChecked(true);
                break;
        }
    }

    /**
     * Runs after the checkbox listeners are attached; setChecked notifies them only when the state
     * changes, so the explicit image and button updates here also cover boxes already in the saved
     * state.
     */
    private void refreshAnimalViews() {

        if (PreferenceStore.isWallpaperAnimalType2(this)) {
            animalType2Image.setImageResource(R.drawable.butoon_blue2_nonselection);
            animalType2Check.setChecked(true);
            animalType2Check.setButtonDrawable(R.drawable.ic_check_box_normal);
        } else {
            animalType2Image.setImageResource(R.drawable.butoon_blue2_selection);
            animalType2Check.setChecked(false);
            animalType2Check.setButtonDrawable(R.drawable.ic_check_box_selected);
        }

        if (PreferenceStore.isWallpaperAnimalType4(this)) {
            animalType4Image.setImageResource(R.drawable.butoon_blue1_nonselection);
            animalType4Check.setChecked(true);
            animalType4Check.setButtonDrawable(R.drawable.ic_check_box_normal);
        } else {
            animalType4Image.setImageResource(R.drawable.butoon_blue1_selection);
            animalType4Check.setChecked(false);
            animalType4Check.setButtonDrawable(R.drawable.ic_check_box_selected);
        }

        if (PreferenceStore.isWallpaperAnimalType5(this)) {
            animalType5Image.setImageResource(R.drawable.butoon_yallow_nonselection);
            animalType5Check.setChecked(true);
            animalType5Check.setButtonDrawable(R.drawable.ic_check_box_normal);
        } else {
            animalType5Image.setImageResource(R.drawable.butoon_yallow_selection);
            animalType5Check.setChecked(false);
            animalType5Check.setButtonDrawable(R.drawable.ic_check_box_selected);
        }
    }

    public void OnClickSave(View v) {
        // At least one type must stay selected; with none checked a toast is shown and the screen
        // stays open.
        if (!animalType2Check.isChecked() && !animalType4Check.isChecked() && !animalType5Check.isChecked()) {
            Toast.makeText(this, R.string.option_select_alert, Toast.LENGTH_SHORT).show();
        } else {
            // Each preference is written from its box, true or false, so a type the user unchecked
            // is turned off.
            if (animalType2Check.isChecked()) {
                PreferenceStore.setWallpaperAnimalType2(this, true);
            } else {
                PreferenceStore.setWallpaperAnimalType2(this, false);
            }
            if (animalType4Check.isChecked()) {
                PreferenceStore.setWallpaperAnimalType4(this, true);
            } else {
                PreferenceStore.setWallpaperAnimalType4(this, false);
            }
            if (animalType5Check.isChecked()) {
                PreferenceStore.setWallpaperAnimalType5(this, true);
            } else {
                PreferenceStore.setWallpaperAnimalType5(this, false);
            }


            // getCheckedRadioButtonId returns -1 when nothing is checked, which matches none of
            // the ids below, so the stored background stays unchanged.
            int selectedId = radioGroup.getCheckedRadioButtonId();


            if (selectedId == R.id.radio1) {
                PreferenceStore.setBugWallpaperBackgroundNumber(this, 1);
            }
            if (selectedId == R.id.radio2) {
                PreferenceStore.setBugWallpaperBackgroundNumber(this, 2);
            }
            if (selectedId == R.id.radio3) {
                PreferenceStore.setBugWallpaperBackgroundNumber(this, 3);
            }

            // Closes directly, so the interstitial check in onBackPressed does not run on save.
            finish();
        }
    }

    /**
     * Tapping an image flips its checkbox; that setChecked also fires the box's listener, which
     * repeats the same image and button update, so both paths end in the same state. Example: with
     * type 4 checked, a tap unchecks the box and shows butoon_blue1_selection.
     */
    public void onClick(View v) {
        // View ids other than the three animal images are ignored.
        switch (v.getId()) {
            case R.id.imageview_animal_type2:
                if (animalType2Check.isChecked()) {
                    animalType2Image.setImageResource(R.drawable.butoon_blue2_selection);
                    animalType2Check.setChecked(false);
                    animalType2Check.setButtonDrawable(R.drawable.ic_check_box_selected);
                } else {
                    animalType2Image.setImageResource(R.drawable.butoon_blue2_nonselection);
                    animalType2Check.setChecked(true);
                    animalType2Check.setButtonDrawable(R.drawable.ic_check_box_normal);
                }
                break;
            case R.id.imageview_animal_type4:

                if (animalType4Check.isChecked()) {

                    animalType4Image.setImageResource(R.drawable.butoon_blue1_selection);

                    animalType4Check.setChecked(false);
                    animalType4Check.setButtonDrawable(R.drawable.ic_check_box_selected);
                } else {
                    animalType4Image.setImageResource(R.drawable.butoon_blue1_nonselection);
                    animalType4Check.setChecked(true);
                    animalType4Check.setButtonDrawable(R.drawable.ic_check_box_normal);
                }

                break;

            case R.id.imageview_animal_type5:

                if (animalType5Check.isChecked()) {

                    animalType5Image.setImageResource(R.drawable.butoon_yallow_selection);

                    animalType5Check.setChecked(false);
                    animalType5Check.setButtonDrawable(R.drawable.ic_check_box_selected);
                } else {
                    animalType5Image.setImageResource(R.drawable.butoon_yallow_nonselection);
                    animalType5Check.setChecked(true);
                    animalType5Check.setButtonDrawable(R.drawable.ic_check_box_normal);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        animalType2Image = (ImageView) findViewById(R.id.imageview_animal_type2);
        animalType4Image = (ImageView) findViewById(R.id.imageview_animal_type4);
        animalType5Image = (ImageView) findViewById(R.id.imageview_animal_type5);

        animalType2Check = (CheckBox) findViewById(R.id.checkbox_animal_type2);
        animalType4Check = (CheckBox) findViewById(R.id.checkbox_animal_type4);
        animalType5Check = (CheckBox) findViewById(R.id.checkbox_animal_type5);


        firstRadio = (RadioButton) findViewById(R.id.radio1);
        secondRadio = (RadioButton) findViewById(R.id.radio2);
        thirdRadio = (RadioButton) findViewById(R.id.radio3);

        radioGroup = (RadioGroup) findViewById(R.id.radio_group);


        // Keeps the image and button in step when the box is toggled, whether by a tap on it or by
        // setChecked from refreshAnimalViews or onClick.
        animalType2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    animalType2Image.setImageResource(R.drawable.butoon_blue2_nonselection);
                    animalType2Check.setButtonDrawable(R.drawable.ic_check_box_normal);
                } else {
                    animalType2Image.setImageResource(R.drawable.butoon_blue2_selection);
                    animalType2Check.setButtonDrawable(R.drawable.ic_check_box_selected);
                }
            }
        });
        animalType4Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    animalType4Image.setImageResource(R.drawable.butoon_blue1_nonselection);
                    animalType4Check.setButtonDrawable(R.drawable.ic_check_box_normal);
                } else {
                    animalType4Image.setImageResource(R.drawable.butoon_blue1_selection);
                    animalType4Check.setButtonDrawable(R.drawable.ic_check_box_selected);
                }
            }
        });

        animalType5Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    animalType5Image.setImageResource(R.drawable.butoon_yallow_nonselection);
                    animalType5Check.setButtonDrawable(R.drawable.ic_check_box_normal);
                } else {
                    animalType5Image.setImageResource(R.drawable.butoon_yallow_selection);
                    animalType5Check.setButtonDrawable(R.drawable.ic_check_box_selected);
                }
            }
        });


        // Saved state is loaded only after the views and listeners are in place.
        refreshAnimalViews();

        // The stored background number goes straight to selectRadio, which handles 1 to 3.
        selectRadio(PreferenceStore.getBugWallpaperBackgroundNumber(this));

        if (AdManager.shouldLoadInterstitial(this.getApplication()))
            AdManager.loadInterstitial();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving this way discards unsaved changes, since only OnClickSave writes the
        // preferences.
        if (AdManager.shouldLoadInterstitial(getApplication()))
            AdManager.loadInterstitial();
        super.onBackPressed();
    }
}
