package com.melnebex.hseq;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.HseqBackend;
import com.melnebex.hseq.models.DataManager;
import no.melnebex.utils.AppConfiguration;

/**
 * Base of the app's tests: the app runs under Robolectric against one backend stand-in, and
 * BASE_DOMAIN points at it before the Application starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.TestApp.class)
public abstract class AppTest {

    protected static HseqBackend backend;

    /** The app's own Application, started once the backend stand-in answers in its seeded state. */
    public static class TestApp extends Application {
        @Override
        public void onCreate() {
            if (backend == null) {
                try {
                    backend = new HseqBackend(new File("stubs/backend/seed.properties"));
                    backend.start(0);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            backend.reset();
            AppConfiguration.BASE_DOMAIN = backend.baseUrl();
            // A new process: no sidebar parsed yet.
            DataManager.getInstance().setSidebar(null);
            super.onCreate();
        }
    }

    /** Runs the main looper, letting background work answer, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }
}
