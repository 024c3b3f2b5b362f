/*
 * Lets the user pick a date and hands it back to the caller. The starting date comes from the
 * year, month and day extras, each defaulting to today's value for that field. The picker's values
 * are returned with RESULT_OK whenever the screen is left, whether through the system back key or
 * the layout's back view.
 */
package com.orange.diaadia.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.diaadia.R;

import java.util.Calendar;

public class SelectDateActivity extends DDFragmentActivity {
    private DatePicker mDatePicker;
    protected ImageView navIcon;
    protected TextView navTitle;
    protected TextView txtDateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date);

        navIcon = (ImageView) findViewById(R.id.navIcon);
        navTitle = (TextView) findViewById(R.id.navTitle);
        txtDateView = (TextView) findViewById(R.id.txtDateView);
        mDatePicker = (DatePicker) findViewById(R.id.mDatePicker);
        // From API 11 the calendar beside the date fields is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDatePicker.setCalendarViewShown(false);
        }

        int year = getIntent().getIntExtra("year", Calendar.getInstance().get(Calendar.YEAR));
        // month uses Calendar's zero-based numbering, which DatePicker.updateDate and getMonth
        // also use, so January is 0 both coming in and going back.
        int month = getIntent().getIntExtra("month", Calendar.getInstance().get(Calendar.MONTH));
        int day = getIntent().getIntExtra("day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        mDatePicker.updateDate(year, month, day);
        initListeners();

        Typeface face = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));
        ((TextView)findViewById(R.id.txtBack)).setTypeface(face);
        navTitle.setTypeface(face);
        txtDateView.setTypeface(face);
    }

    protected void initListeners() {
        findViewById(R.id.lLayoutBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the layout's back view also saves.
                onBackPressed();
            }
        });
    }

    private void save(){
        Intent data = new Intent();
        data.putExtra("year", mDatePicker.getYear());
        data.putExtra("month", mDatePicker.getMonth());
        data.putExtra("day", mDatePicker.getDayOfMonth());
        // The result is always RESULT_OK with no cancel path, so leaving the screen always returns
        // the picked date.
        setResult(RESULT_OK, data);
    }

    @Override
    public void onBackPressed() {
        save();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
