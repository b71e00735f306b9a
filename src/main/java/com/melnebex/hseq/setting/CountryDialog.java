/*
 * Wraps an AlertDialog list built from the country names passed in; callers set a CountryListener
 * and then call show.
 */
package com.melnebex.hseq.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import no.melnebex.hseq.free.R;

/**
 * Lists the countries; a pick tells the listener its index and closes the list.
 */
public class CountryDialog {

    public interface CountryListener {
        void onCountrySelected(int number);
    }

    private Activity activity;
    private String[] countries;
    private CountryListener listener;

    public CountryDialog(Activity activity, String[] countries) {
        this.activity = activity;
        this.countries = countries;
    }

    /**
     * setListener must come before the user picks, since onClick calls the listener without a null
     * check.
     */
    public void setListener(CountryListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_country)
                .setItems(countries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in countries, so picking the first
                        // name reports 0; setItems closes the dialog after the click.
                        listener.onCountrySelected(which);
                    }
                })
                .show();
    }
}
