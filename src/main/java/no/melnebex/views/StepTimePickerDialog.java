package no.melnebex.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog whose times move in steps of MINUTE_STEP minutes: the time it opens at and
 * the time it reports are rounded to the nearest step (23:53 becomes 00:00).
 */
public class StepTimePickerDialog extends TimePickerDialog {

    public static final int MINUTE_STEP = 15;

    public StepTimePickerDialog(Context context, final OnTimeSetListener listener, int hourOfDay, int minute,
                                boolean is24HourView) {
        super(context, new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                int time = roundToStep(hourOfDay, minute);
                listener.onTimeSet(view, time / 60, time % 60);
            }
        }, roundToStep(hourOfDay, minute) / 60, roundToStep(hourOfDay, minute) % 60, is24HourView);
    }

    /** The time in minutes since midnight, rounded to the nearest step. */
    private static int roundToStep(int hourOfDay, int minute) {
        int time = (hourOfDay * 60 + minute + MINUTE_STEP / 2) / MINUTE_STEP * MINUTE_STEP;
        return time % (24 * 60);
    }
}
