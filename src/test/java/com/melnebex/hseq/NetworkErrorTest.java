package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.Gson;
import com.melnebex.hseq.document.DocumentActivity;
import com.melnebex.hseq.models.Document;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A backend error reply reaches the screen's onError on the main thread: DocumentActivity shows
 * the message of a failed "mark read" as a toast. (No backend at all: PushTest.)
 */
public class NetworkErrorTest extends AppTest {

    @Test
    public void anErrorReplyReachesOnErrorWithItsMessage() {
        // The stand-in answers ret "error" for a document it does not know.
        Document document = new Gson().fromJson("{\"id\":\"999\",\"type\":\"Content\",\"title\":\"Gone\",\"content\":\"x\"}", Document.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentActivity.class).putExtra("document", document);
        Robolectric.buildActivity(DocumentActivity.class, intent).setup();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("no such document", ShadowToast.getTextOfLatestToast());
    }
}
