package no.melnebex.privacy;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Shows the privacy text on first run. Accepting stores the PRIVACY flag, so MasterActivity does
 * not open this screen again, and finishes with RESULT_OK.
 */
public class PrivacyActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        Button buttonAccept = findViewById(R.id.buttonAccept);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sph.putBoolean(SharedPreferencesHelper.PRIVACY, true);
                sph.commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
