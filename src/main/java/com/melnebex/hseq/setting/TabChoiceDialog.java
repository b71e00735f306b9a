package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Lets the user switch the modules on and off. Each switch stores its TAB_ flag at once; an unset
 * flag counts as on. The timesheets switch is shown only when timesheets are enabled.
 */
public class TabChoiceDialog extends Dialog {

    private static final String[] TABS = {
            SharedPreferencesHelper.TAB_QUICKREPORTS,
            SharedPreferencesHelper.TAB_IA,
            SharedPreferencesHelper.TAB_SJA,
            SharedPreferencesHelper.TAB_TIMESHEETS
    };
    private static final int[] SWITCHES = {R.id.swQuickReports, R.id.swIA, R.id.swSJA, R.id.swTimesheets};

    private SharedPreferencesHelper sph;
    // The flags as they were when the dialog opened.
    private boolean[] initialValues = new boolean[TABS.length];

    public TabChoiceDialog(Context context) {
        super(context);
        sph = new SharedPreferencesHelper(context);
        for (int i = 0; i < TABS.length; i++) {
            initialValues[i] = sph.getBoolean(TABS[i], true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_tab_visibility);
        setContentView(R.layout.tab_choice_dialog);
        for (int i = 0; i < TABS.length; i++) {
            final String tab = TABS[i];
            Switch tabSwitch = findViewById(SWITCHES[i]);
            tabSwitch.setChecked(sph.getBoolean(tab, true));
            tabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    sph.putBoolean(tab, isChecked);
                    sph.commit();
                }
            });
        }
        if (!AppConfiguration.TIMESHEETS_ENABLED) {
            findViewById(R.id.swTimesheets).setVisibility(View.GONE);
        }
        findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** Whether any flag differs from its value when the dialog opened. */
    public boolean isSomethingChanged() {
        for (int i = 0; i < TABS.length; i++) {
            if (sph.getBoolean(TABS[i], true) != initialValues[i]) {
                return true;
            }
        }
        return false;
    }
}
