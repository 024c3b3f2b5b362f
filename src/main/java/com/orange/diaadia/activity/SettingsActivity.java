/*
 * Shows a screen of on/off switches, each mirroring one boolean preference held through
 * PreferenceUtil. On creation, initGUI looks up every switch and sets its checked state from the
 * stored value. initListeners then attaches one shared click listener, which writes the switch's
 * new state back as soon as it is tapped, so there is nothing left to save on exit. The back row
 * only leaves the screen. The title and back labels are drawn in a font loaded from the app's
 * assets.
 */
package com.orange.diaadia.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.utils.PreferenceUtil;

public class SettingsActivity extends DDBaseActivity {

    /**
     * Clickable back row at the top of the layout. Its listener leaves the screen without setting
     * a result.
     */
    private View lLayoutBack;

    /**
     * Each SwitchCompat field below is paired with one PreferenceUtil getter in initGUI and the
     * matching setter in the shared click listener. Adding a switch means touching the field list,
     * initGUI, the listener switch and the registration block.
     */
    private SwitchCompat switchCover;
    private SwitchCompat switchPeople;
    private SwitchCompat switchPlaces;

    private SwitchCompat switchFieldMoment;
    private SwitchCompat switchFieldText;
    private SwitchCompat switchFieldAudio;
    private SwitchCompat switchFieldVideo;

    private SwitchCompat switchViewYear;
    private SwitchCompat switchViewMonth;
    private SwitchCompat switchViewWeek;
    private SwitchCompat switchViewList;

    private SwitchCompat switchEdition;
    private SwitchCompat switchAccessSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // initGUI must run before initListeners, because the listeners are attached to the fields
        // that initGUI assigns; in the other order every field is still null.
        initGUI();
        initListeners();

        // The font file name comes from the font_name string resource and is resolved against the
        // assets folder. Only the title and back label get it; the switch labels keep the layout's
        // font.
        Typeface typeBold = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));
        TextView txtTitle = (TextView) findViewById(R.id.txtSettingsTitle);
        txtTitle.setTypeface(typeBold);
        TextView txtBack = (TextView) findViewById(R.id.txtBack);
        txtBack.setTypeface(typeBold);

    }

    private void initListeners() {

        // One listener serves all thirteen switches and tells them apart by view id. Because
        // CompoundButton toggles itself before calling the click listener, isChecked here is
        // already the new state.
        View.OnClickListener switchDemoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast holds only because this listener is registered on SwitchCompat views
                // alone; attaching it to any other view type would throw ClassCastException.
                SwitchCompat switchButton = (SwitchCompat) v;

                // Every case writes the preference at once through the application context. An id
                // with no case is ignored silently, so a new switch needs a case here as well as
                // registration below.
                switch (v.getId()) {
                    case R.id.switchCover:
                        PreferenceUtil.setChildrenCoverActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchPeople:
                        PreferenceUtil.setPeopleActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchPlaces:
                        PreferenceUtil.setPlacesActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchFieldMoment:
                        PreferenceUtil.setFieldMomentActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchFieldText:
                        PreferenceUtil.setFieldTextActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchFieldAudio:
                        PreferenceUtil.setFieldAudioActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchFieldVideo:
                        PreferenceUtil.setFieldVideoActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchViewYear:
                        PreferenceUtil.setViewYearActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchViewMonth:
                        PreferenceUtil.setViewMonthActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchViewWeek:
                        PreferenceUtil.setViewWeekActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchViewList:
                        PreferenceUtil.setViewListActive(getApplicationContext(), switchButton.isChecked());
                        break;

                    // The edition switch is stored as setEditingAllowed, and the access switch as
                    // setAccessSettingsAllowed, rather than under names matching the ids.
                    case R.id.switchEdition:
                        PreferenceUtil.setEditingAllowed(getApplicationContext(), switchButton.isChecked());
                        break;

                    case R.id.switchAccessSettings:
                        PreferenceUtil.setAccessSettingsAllowed(getApplicationContext(), switchButton.isChecked());
                        break;

                }

            }
        };
        // Only switches registered here persist their changes; a switch left out would still
        // toggle on screen but write nothing.
        switchCover.setOnClickListener(switchDemoClickListener);
        switchPeople.setOnClickListener(switchDemoClickListener);
        switchPlaces.setOnClickListener(switchDemoClickListener);

        switchFieldMoment.setOnClickListener(switchDemoClickListener);
        switchFieldAudio.setOnClickListener(switchDemoClickListener);
        switchFieldVideo.setOnClickListener(switchDemoClickListener);
        switchFieldText.setOnClickListener(switchDemoClickListener);

        switchViewYear.setOnClickListener(switchDemoClickListener);
        switchViewMonth.setOnClickListener(switchDemoClickListener);
        switchViewWeek.setOnClickListener(switchDemoClickListener);
        switchViewList.setOnClickListener(switchDemoClickListener);

        switchEdition.setOnClickListener(switchDemoClickListener);
        switchAccessSettings.setOnClickListener(switchDemoClickListener);

        lLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, since every change was already stored when its switch was
                // tapped.
                SettingsActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Fields must be looked up before anything else touches them. Setting the checked state here
     * does not fire the OnClickListener, so loading stored values never writes them back.
     */
    private void initGUI() {
        lLayoutBack = findViewById(R.id.lLayoutBack);

        switchCover = (SwitchCompat) findViewById(R.id.switchCover);
        switchPeople = (SwitchCompat) findViewById(R.id.switchPeople);
        switchPlaces = (SwitchCompat) findViewById(R.id.switchPlaces);

        switchFieldMoment = (SwitchCompat) findViewById(R.id.switchFieldMoment);
        switchFieldAudio = (SwitchCompat) findViewById(R.id.switchFieldAudio);
        switchFieldVideo = (SwitchCompat) findViewById(R.id.switchFieldVideo);
        switchFieldText = (SwitchCompat) findViewById(R.id.switchFieldText);

        switchViewYear = (SwitchCompat) findViewById(R.id.switchViewYear);
        switchViewMonth = (SwitchCompat) findViewById(R.id.switchViewMonth);
        switchViewWeek = (SwitchCompat) findViewById(R.id.switchViewWeek);
        switchViewList = (SwitchCompat) findViewById(R.id.switchViewList);

        switchEdition = (SwitchCompat) findViewById(R.id.switchEdition);
        switchAccessSettings = (SwitchCompat) findViewById(R.id.switchAccessSettings);

        // Each getter reads the current stored value, so reopening the screen always reflects the
        // latest taps.
        switchCover.setChecked(PreferenceUtil.getChildrenCoverActive(getApplicationContext()));
        switchPeople.setChecked(PreferenceUtil.getPeopleActive(getApplicationContext()));
        switchPlaces.setChecked(PreferenceUtil.getPlacesActive(getApplicationContext()));

        switchFieldMoment.setChecked(PreferenceUtil.getFieldMomentActive(getApplicationContext()));
        switchFieldAudio.setChecked(PreferenceUtil.getFieldAudioActive(getApplicationContext()));
        switchFieldVideo.setChecked(PreferenceUtil.getFieldVideoActive(getApplicationContext()));
        switchFieldText.setChecked(PreferenceUtil.getFieldTextActive(getApplicationContext()));

        switchViewYear.setChecked(PreferenceUtil.getViewYearActive(getApplicationContext()));
        switchViewMonth.setChecked(PreferenceUtil.getViewMonthActive(getApplicationContext()));
        switchViewWeek.setChecked(PreferenceUtil.getViewWeekActive(getApplicationContext()));
        switchViewList.setChecked(PreferenceUtil.getViewListActive(getApplicationContext()));

        switchEdition.setChecked(PreferenceUtil.getEditingAllowed(getApplicationContext()));
        switchAccessSettings.setChecked(PreferenceUtil.getAccessSettingsAllowed(getApplicationContext()));
    }


}
