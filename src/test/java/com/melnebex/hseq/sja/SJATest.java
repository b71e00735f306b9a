package com.melnebex.hseq.sja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melnebex.hseq.AppTest;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.mobeta.android.dslv.DragSortListView;
import com.roscopeco.ormdroid.Entity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.HseqBackend.Upload;
import no.melnebex.SignActivity;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;

/** The safe job analysis: subtasks, signatures, checks, sending, PDF and mail, offline keeping, reordering. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SJATest extends AppTest {

    /** Each test has its own data folder: the FileProvider roots an earlier test cached are dropped. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void aCompleteSjaIsSentWithItsSubtasksSignaturesAndPdf() throws Exception {
        SJAActivity a = filledForm();
        addSubtask(a, "Lift", R.id.RiskGreen);
        addSubtask(a, "Weld", R.id.RiskRed, R.id.PerformedYes, R.id.NewRiskGreen);
        sign(a, R.id.buttonAdd1);
        sign(a, R.id.buttonAdd2);
        a.findViewById(R.id.buttonSend).performClick();
        waitFor(a::isFinishing);

        String json = backend.sjas().get("57");
        assertTrue(json, json.matches("(?s).*\"project_name\":\"Bridge\".*\"title\":\"Lift\".*\"title\":\"Weld\""
                + ".*\"action_need\":\"Weld actions\".*\"comments\":\"Ola\".*"));
        Map<String, Upload> uploads = backend.uploads();
        for (String name : new String[] {"sja_57_sign1.jpg", "sja_57_sign2.jpg"}) {
            assertEquals("57", uploads.get(name).fields().get("id"));
            byte[] jpeg = uploads.get(name).data();
            // The stroke drawn from (10,10) to (100,60) passes (55,35).
            assertTrue((BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(55, 35) & 0xff) < 128);
        }
        assertEquals(1, Entity.query(SJA.class).execute().upload);

        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        PdfReader pdf = new PdfReader(a.getContentResolver().openInputStream(streams.get(0)));
        assertEquals(new File(CommonUtil.getFilesPath(a) + "HSEQ Report/Bridge sja.pdf").length(), pdf.getFileLength());
        String text = new PdfTextExtractor(pdf).getTextFromPage(1);
        for (String part : new String[] {"Bridge", "Pier 4", "Cast the deck", "Lift", "Weld actions", "Ola", "Safe to go"}) {
            assertTrue(part, text.contains(part));
        }
    }

    @Test
    public void aMissingFieldOrAnUnfinishedRiskIsRefused() {
        SJAActivity a = filledForm();
        addSubtask(a, "Lift", R.id.RiskGreen);
        a.findViewById(R.id.buttonAdd1).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        EditText location = a.findViewById(R.id.editTextLocation);
        location.setText(" ");
        a.findViewById(R.id.buttonSend).performClick();
        location.setText("Pier 4");
        addSubtask(a, "Dig", R.id.RiskYellow);
        a.findViewById(R.id.buttonSend).performClick();

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineWithSyncItIsKeptUnsent() {
        SJAActivity a = filledForm();
        addSubtask(a, "Lift", R.id.RiskGreen);
        sign(a, R.id.buttonAdd1);
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a.findViewById(R.id.buttonSend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        SJA kept = Entity.query(SJA.class).execute();
        assertEquals(0, kept.upload);
        assertEquals(1, kept.complete);
        assertTrue(backend.sjas().isEmpty());
    }

    @Test
    public void aFailedSendIsShown() {
        SJAActivity a = filledForm();
        addSubtask(a, "Lift", R.id.RiskGreen);
        sign(a, R.id.buttonAdd1);
        AppConfiguration.BASE_DOMAIN = backend.baseUrl() + "nowhere/";
        a.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> a.getString(R.string.failToDatabase).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(0, Entity.query(SJA.class).execute().upload);
    }

    @Test
    public void movingASubtaskStoresTheShownOrder() {
        SJAActivity a = Robolectric.buildActivity(SJAActivity.class).setup().get();
        for (String title : new String[] {"A", "B", "C"}) {
            addSubtask(a, title, R.id.RiskGreen);
        }
        DragSortListView list = a.findViewById(android.R.id.list);
        list.moveItem(0, 2);

        StringBuilder stored = new StringBuilder();
        for (Risk risk : Entity.query(Risk.class).executeOrderBySort(Entity.query(SJA.class).execute().id)) {
            stored.append(risk.getSubtask());
        }
        assertEquals("BCA", stored.toString());
        View row = list.getInputAdapter().getView(0, null, list);
        assertEquals("B", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        assertEquals("B", ((Risk) shadowOf(a).getNextStartedActivity().getSerializableExtra("risk")).getSubtask());
    }

    /** A new SJA with every field filled (the conclusion through the large-text editor), no signature. */
    private static SJAActivity filledForm() {
        SJAActivity a = Robolectric.buildActivity(SJAActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextNameOfPerson)).setText("Kari Nord");
        ((EditText) a.findViewById(R.id.editTextProjectName)).setText("Bridge");
        ((EditText) a.findViewById(R.id.editTextLocation)).setText("Pier 4");
        ((EditText) a.findViewById(R.id.editTextMainTask)).setText("Cast the deck");
        a.findViewById(R.id.YesRadioButton).performClick();
        a.findViewById(R.id.editTextConclusion).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("value", "Safe to go"));
        return a;
    }

    /** Adds a subtask through its editor: the checked radio buttons, and actions and responsible when more than one. */
    private static void addSubtask(SJAActivity a, String title, int... checked) {
        a.findViewById(R.id.buttonAddSubTask).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        SJASubTaskActivity sub = Robolectric.buildActivity(SJASubTaskActivity.class, add).setup().get();
        ((EditText) sub.findViewById(R.id.editTextSubtask)).setText(title);
        ((EditText) sub.findViewById(R.id.editTextSubtaskDesc)).setText(title + " hazards");
        for (int id : checked) {
            sub.findViewById(id).performClick();
        }
        if (checked.length > 1) {
            ((EditText) sub.findViewById(R.id.editTextWhichActions)).setText(title + " actions");
            ((EditText) sub.findViewById(R.id.editTextResponsible)).setText("Ola");
        }
        sub.findViewById(R.id.buttonSave).performClick();
        shadowOf(a).receiveResult(add, shadowOf(sub).getResultCode(), null);
    }

    /** Signs on the pad with one stroke and saves. */
    private static void sign(SJAActivity a, int button) {
        a.findViewById(button).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        SignActivity signActivity = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
        View pad = ((ViewGroup) signActivity.findViewById(R.id.signPad)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 60, 0));
        signActivity.findViewById(R.id.buttonSave).performClick();
        shadowOf(a).receiveResult(intent, shadowOf(signActivity).getResultCode(), null);
    }
}
