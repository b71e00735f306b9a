/*
 * Runs the app's start-up path under Robolectric with native graphics on a fixed phone-sized
 * screen. The splash must start MasterActivity whether the sidebar parse is quick, slow or
 * failing. The first test then follows on through the privacy screen to quick reports. Each screen
 * it reaches goes to show, which prints its visible texts and saves a PNG of its window.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import no.melnebex.hseq.free.R;
import no.melnebex.privacy.PrivacyActivity;

/**
 * Starts the app as Android does (the Application, then the launcher activity), follows it to
 * the main screen, prints each screen's texts and writes it to target/screen-NAME.png.
 * Also the README's start command: mvn -q test -Dtest=StartAppTest
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest extends AppTest {

    @Test
    public void splashHandsOverToTheQuickReportsScreen() throws Exception {
        // The user allows notifications when the system asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The splash waits 500 ms for the sidebar: the main thread answers while it waits.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity splash = controller.get();
        // The splash starts MasterActivity from create alone; start, resume and visible follow
        // only so that the window has a size to draw.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // show needs a laid-out window, since Bitmap.createBitmap rejects a width or height of
        // zero.
        show(controller.start().resume().visible().get(), "splash");
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());

        // Built from the splash's own intent, so the main screen gets whatever the splash passed
        // it.
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, next).setup().get();
        // The privacy screen is started first; the quick reports fragment is checked afterwards on
        // the same MasterActivity.
        Intent privacy = shadowOf(master).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        show(Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get(), "privacy");

        waitFor(() -> master.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof QuickReportsFragment);
        show(master, "main");
    }

    @Test
    public void aSidebarParseSlowerThanTheSplashStillHandsOver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // The parse's answer waits on the main thread until past the splash's 500 ms.
        Thread.sleep(800);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    @Test
    @Config(shadows = FailingSidebarParser.class, instrumentedPackages = "com.melnebex.hseq.sidebar")
    public void aFailedSidebarParseStillHandsOver() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MasterActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** A sidebar parse that fails, as one that cannot read its file does. */
    @Implements(SidebarParser.class)
    public static class FailingSidebarParser {
        /**
         * Kept from the constructor so that execute reports to the same listener the splash passed
         * in.
         */
        private SidebarParser.SidebarParserListener listener;

        @Implementation
        protected void __constructor__(Context context, SidebarParser.SidebarParserListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void execute() {
            listener.parsingFailed();
        }
    }

    /**
     * Draws the decor view at its laid-out size; compress returning false fails the test instead
     * of leaving a bad file unnoticed.
     */
    private static void show(Activity activity, String name) throws Exception {
        new java.io.File("target").mkdirs();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    /**
     * Walks the view tree depth first in child order. A view that is not VISIBLE is skipped
     * together with all its children, and empty texts are left out. Buttons and edit fields are
     * TextViews too, so their texts print as well.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
