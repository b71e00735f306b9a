/*
 * Shows nine schedule values as HH:mm text fields and lets the user change each one with a
 * quarter-hour time picker; each value is an int of minutes in the settings store. onCreate pairs
 * each key in KEYS with the field at the same index in FIELDS, fills the field from the store and
 * hooks a click that opens showTimePicker for that pair. A picked time is written back as minutes,
 * committed at once and shown in the same field, so there is no save step and the back button only
 * closes the screen.
 */
package no.melnebex.timesheets;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.StepTimePickerDialog;

/**
 * Edits the working hours schedule: regular hours, 50 % overtime and lunch break for Monday to
 * Friday, Saturday and Sunday. Each value is stored in minutes and shown as hours:minutes.
 */
public class SettingsScheduleActivity extends BaseHSEQActivity {

    /**
     * Parallel to FIELDS: entry i here is the key for the field at FIELDS[i], so both arrays must
     * keep the same order and length; the loop runs over KEYS.length, so a shorter FIELDS would
     * throw.
     */
    private static final String[] KEYS = {
            SharedPreferencesHelper.SETTING_REGULAR_MONFRI,
            SharedPreferencesHelper.SETTING_REGULAR_SAT,
            SharedPreferencesHelper.SETTING_REGULAR_SUN,
            SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI,
            SharedPreferencesHelper.SETTING_OVERTIME50_SAT,
            SharedPreferencesHelper.SETTING_OVERTIME50_SUN,
            SharedPreferencesHelper.SETTING_LUNCH_MONFRI,
            SharedPreferencesHelper.SETTING_LUNCH_SAT,
            SharedPreferencesHelper.SETTING_LUNCH_SUN
    };
    private static final int[] FIELDS = {
            R.id.etRegularMonFri, R.id.etRegularSat, R.id.etRegularSun,
            R.id.etOvertime50MonFri, R.id.etOvertime50Sat, R.id.etOvertime50Sun,
            R.id.etLunchMonFri, R.id.etLunchSat, R.id.etLunchSun
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_schedule);
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            final EditText editText = findViewById(FIELDS[i]);
            editText.setText(Utils.getHoursAndMinutesStringClock(sph.getInt(key)));
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker(key, editText);
                }
            });
        }
    }

    /** Opens the picker at the stored value; a picked time is stored as minutes and shown. */
    private void showTimePicker(final String key, final EditText editText) {
        // A key never set reads 0 and opens at 00:00; the dialog rounds the start, so a stored 457
        // (07:37) opens at 07:30.
        int minutes = sph.getInt(key);
        StepTimePickerDialog dialog = new StepTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                sph.putInt(key, hourOfDay * 60 + minute);
                sph.commit();
                editText.setText(Utils.getHoursAndMinutesStringClock(hourOfDay * 60 + minute));
            }
        }, minutes / 60, minutes % 60, true);
        dialog.show();
    }
}
