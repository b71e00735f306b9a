package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.SharedPreferencesHelper;

/** The login screen against the backend stand-in. */
public class LoginTest extends AppTest {

    private LoginActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.b_next).performClick();
        return login;
    }

    @Test
    public void goodLoginStoresTheMemberAndLanguagesAndOpensTheMainScreen() throws Exception {
        LoginActivity login = login("anna", "secret");
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());

        SharedPreferencesHelper sph = new SharedPreferencesHelper(login);
        assertEquals("42", sph.getValue(SharedPreferencesHelper.USER_ID));
        assertEquals("3", sph.getValue(SharedPreferencesHelper.USER_SUBUID));
        assertEquals("anna", sph.getValue(SharedPreferencesHelper.USER_NAME));
        assertEquals(backend.baseUrl() + "files/logo.png", sph.getValue(SharedPreferencesHelper.USER_LOGO));
        assertEquals(backend.baseUrl() + "files/logo.png", sph.getValue(SharedPreferencesHelper.USER_SPLASH));
        assertEquals("Database", sph.getValue(SharedPreferencesHelper.USER_APP_SEND_TYPE));
        assertEquals("9", sph.getValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID));
        assertFalse(sph.getBoolean(SharedPreferencesHelper.TAB_CD, true));
        // The first language the backend lists becomes the app's language.
        assertEquals("en", sph.getValue(SharedPreferencesHelper.LANGUAGE));
        JSONArray languages = new JSONArray(sph.getValue(SharedPreferencesHelper.USER_LANGUAGES));
        assertEquals(2, languages.length());
        assertEquals("nb_NO", languages.getJSONObject(1).getString("sn"));
    }

    @Test
    public void emptyFieldsAndAReplyForAnotherUidAreRefused() {
        String refused = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.login_bad_credentials);
        // An empty user name or password is refused before any request (no progress dialog).
        login(" ", "secret");
        login("anna", "");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        backend.setUid("43");
        LoginActivity login = login("anna", "secret");
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        SharedPreferencesHelper sph = new SharedPreferencesHelper(login);
        assertEquals("", sph.getValue(SharedPreferencesHelper.USER_ID));
        assertEquals("", sph.getValue(SharedPreferencesHelper.USER_LANGUAGES));
        assertEquals("", sph.getValue(SharedPreferencesHelper.LANGUAGE));
    }
}
