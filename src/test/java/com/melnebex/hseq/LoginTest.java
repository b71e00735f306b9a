/*
 * Drives the login screen against the test backend and checks what a login leaves in the settings
 * store. The login helper only types and clicks; each test then runs the main looper until the
 * background reply shows, either as the screen finishing and starting MasterActivity or as a new
 * toast. The refusal test counts toasts across one run, so each later case waits for the next
 * count.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/** The login screen against the backend stand-in. */
public class LoginTest extends AppTest {

    /** The app account the backend stand-in knows (seed.properties). */
    private static final String USER = "hseq+", PASSWORD = "APP_PASSWORD_PLACEHOLDER";

    private LoginActivity login(String user, String password) {
        // setup takes the screen through create, start and resume so its fields and button exist
        // before they are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.b_next).performClick();
        // Returns right after the click; the reply comes later, so callers must wait.
        return login;
    }

    @Test
    public void goodLoginStoresTheMemberAndLanguagesAndOpensTheMainScreen() throws Exception {
        LoginActivity login = login(USER, PASSWORD);
        // Waits until the screen is finishing, which a good login reaches after the reply.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());

        SharedPreferencesHelper sph = new SharedPreferencesHelper(login);
        // The expected values match the backend's seeded account.
        assertEquals("42", sph.getValue(SharedPreferencesHelper.USER_ID));
        assertEquals("3", sph.getValue(SharedPreferencesHelper.USER_SUBUID));
        assertEquals(USER, sph.getValue(SharedPreferencesHelper.USER_NAME));
        assertEquals(backend.baseUrl() + "files/logo.png", sph.getValue(SharedPreferencesHelper.USER_LOGO));
        assertEquals(backend.baseUrl() + "files/logo.png", sph.getValue(SharedPreferencesHelper.USER_SPLASH));
        assertEquals("Database", sph.getValue(SharedPreferencesHelper.USER_APP_SEND_TYPE));
        assertEquals("9", sph.getValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID));
        // Read with default true, so false proves the login stored the flag rather than leaving it
        // unset.
        assertFalse(sph.getBoolean(SharedPreferencesHelper.TAB_CD, true));
        // The first language the backend lists becomes the app's language.
        assertEquals("en", sph.getValue(SharedPreferencesHelper.LANGUAGE));
        // The language list is stored as JSON array text; entry 1 is the second language.
        JSONArray languages = new JSONArray(sph.getValue(SharedPreferencesHelper.USER_LANGUAGES));
        assertEquals(2, languages.length());
        assertEquals("nb_NO", languages.getJSONObject(1).getString("sn"));
    }

    @Test
    public void emptyFieldsWrongCredentialsAndAReplyForAnotherUidAreRefused() throws Exception {
        String refused = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.login_bad_credentials);
        // An empty user name or password is refused before any request (no progress dialog).
        login(" ", "secret");
        login("anna", "");
        // Both empty cases give the refusal toast; a name of only a space is refused like an empty
        // one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The typed account is what the backend checks.
        LoginActivity login = login(USER, "secret");
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // A refused login keeps the screen open.
        assertFalse(login.isFinishing());

        // The backend now answers for uid 43 while the app expects AppConfiguration.UID, so the
        // same good account is refused.
        backend.setUid("43");
        login = login(USER, PASSWORD);
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // No backend: the user is told so, not that the credentials are wrong.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket closes when this block ends, leaving a port where nothing listens, so the
            // request fails to connect.
            AppConfiguration.BASE_DOMAIN = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        login(USER, PASSWORD);
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertEquals(login.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
        SharedPreferencesHelper sph = new SharedPreferencesHelper(login);
        // None of the failed attempts in this test stored a user id or languages, and no app
        // language was set.
        assertEquals("", sph.getValue(SharedPreferencesHelper.USER_ID));
        assertEquals("", sph.getValue(SharedPreferencesHelper.USER_LANGUAGES));
        assertEquals("", sph.getValue(SharedPreferencesHelper.LANGUAGE));
    }
}
