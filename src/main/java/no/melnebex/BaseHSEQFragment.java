/*
 * Fragment counterpart of the base activity: it creates sph in onCreateView, applies the stored
 * language there and after every configuration change, and offers the same settings dialog and
 * login gate. Unlike the activity, setLanguage here does nothing while sph is null and never saves
 * the default language, and wrong login credentials close the dialog without any message.
 */
package no.melnebex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class BaseHSEQFragment extends Fragment {
    protected interface LoginListener {
        void onLoginSucceeded();
    }

    protected SharedPreferencesHelper sph;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new helper is made each time the view is created. Subclasses must call super here,
        // since this is the only place sph is assigned.
        sph = new SharedPreferencesHelper(getActivity());
        setLanguage();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the first onCreateView, sph is null and this call does nothing.
        setLanguage();
    }

    public void setLanguage() {
        if(sph != null) {
            String preferedLanguage = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            // Unlike the activity version, the default is used only for this call and is not
            // stored.
            if(preferedLanguage == null || preferedLanguage.length() < 1) { // no stored language, use the default
                preferedLanguage = AppConfiguration.DEFAULT_LANG;
            }
            LanguageUtil.setDefaultLocale(getActivity(), preferedLanguage);
        }
    }

    protected void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.PleaseSettingFirst)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
                });
        builder.setNegativeButton(R.string.OpenSettings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The broadcast is sent only while the fragment is still attached and its activity
                // is not finishing; otherwise the click does nothing.
                if(getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().sendBroadcast(new Intent("OPEN_SETTINGS"));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses sph, so it may only be called after onCreateView has run.
     */
    protected void checkLogin(LoginListener listener) {
        boolean loggedin = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
        if(!AppConfiguration.LOGIN_ENABLED || loggedin) {
            listener.onLoginSucceeded();
        } else {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View loginDialogLayout = inflater.inflate(R.layout.login_dialog, null);

            final EditText userEt = loginDialogLayout.findViewById(R.id.AccountEditText);
            final EditText passwordEt = loginDialogLayout.findViewById(R.id.PasswordEidtText);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.login_title))
                    .setView(loginDialogLayout)
                    .setPositiveButton(getString(R.string.login_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            String user = userEt.getText().toString();
                            String password = passwordEt.getText().toString();
                            // Same lowercase comparison as in the activity. On a mismatch nothing
                            // is shown and the dialog simply closes.
                            if (user.toLowerCase().equals(AppConfiguration.LOGIN_USERNAME) && password.toLowerCase().equals(AppConfiguration.LOGIN_PASSWORD)) {
                                sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
                                sph.commit();
                                listener.onLoginSucceeded();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.login_cancel), null)
                    .create()
                    .show();
        }
    }
}
