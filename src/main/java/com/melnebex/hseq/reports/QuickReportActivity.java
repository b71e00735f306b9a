/*
 * Builds a quick report form at run time from one report type of the cached editor JSON, collects
 * the answers into ReportItem objects and stores or sends them as a Report. onCreate adds one
 * label and input view per field, keeping fields and fieldViews in step, and wires the photo
 * slots, receiver spinner and send button. Picker results come back through onActivityResult by
 * request code. send validates and builds the Report, sendReportToHseqreports chooses offline
 * storage, an error or a SendThread post, and mHandler brings the thread's outcome back to the
 * main thread.
 */
package com.melnebex.hseq.reports;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseReportActivity;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * The form of one quick report type: the fields of the index-th type (extra "index", 1..6) of the
 * cached "HSEQEditor", up to three photos and the receiver. Send posts it to the database, or
 * keeps it offline (upload = 2) for QuickReportsFragment to upload later.
 */
public class QuickReportActivity extends BaseReportActivity {

    // Request codes: the large-text field's position, or the photo slot, is added.
    private static final int GET_LARGETEXT = 100;
    /**
     * Photo slots use request codes 200 to 202; onActivityResult tests this range before the
     * large-text range that starts at 100.
     */
    private static final int GET_PHOTO = 200;

    /**
     * The 1-based report type index from the intent, defaulting to 1; it is stored in the Report
     * as indexOfReport.
     */
    private int index;
    /**
     * The chosen type's JSON object, whose "id" becomes the Report's type_id; send uses an empty
     * id when it is null.
     */
    private JSONObject reportType;
    // The form's fields and their input views (EditText or Spinner), in the same order.
    private List<HSEQField> fields = new ArrayList<HSEQField>();
    private List<View> fieldViews = new ArrayList<View>();

    // Photo file names without ".jpg" under the files path; slots fill in order.
    private String[] imagePaths = new String[3];
    private ImageView[] photoViews = new ImageView[3];
    /**
     * photoButton adds a photo to the first empty slot and is hidden once the third slot holds
     * one.
     */
    private Button photoButton;

    private Spinner receiverSpinner;
    /**
     * mailList is only filled when AUTOMAIL_ENABLED; send reads it at the receiver spinner's
     * selected position.
     */
    private List<Mails> mailList;

    /**
     * report is built in send and then read by keepOffline and SendThread; mProgressDialog is
     * shown before the thread starts and dismissed by mHandler.
     */
    private Report report;
    private AlertDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_report);

        index = getIntent().getIntExtra("index", 1);
        String editorJson = sph.getValue("HSEQEditor");
        reportType = HSEQEditorUtils.getReportType(editorJson, index);
        ((TextView) findViewById(R.id.tv_title)).setText(HSEQEditorUtils.getReportTypeName(sph, editorJson, index));

        findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout fieldsLayout = findViewById(R.id.ll_fields);
        // Fields appear in the map's iteration order, and addField keeps that same order in fields
        // and fieldViews for send.
        Map<String, HSEQField> fieldMap = HSEQEditorUtils.getHSEQFieldMap(null, editorJson, index);
        for (HSEQField field : fieldMap.values()) {
            addField(fieldsLayout, field);
        }

        photoViews[0] = findViewById(R.id.iv_photo1);
        photoViews[1] = findViewById(R.id.iv_photo2);
        photoViews[2] = findViewById(R.id.iv_photo3);
        for (int i = 0; i < photoViews.length; i++) {
            final int slot = i;
            // Tapping a preview replaces that photo.
            photoViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickPhoto(slot);
                }
            });
        }
        photoButton = findViewById(R.id.bt_photo);
        photoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks into the first empty slot; with slots 0 and 1 filled, pickPhoto(2) starts
                // request 202.
                for (int i = 0; i < imagePaths.length; i++) {
                    if (imagePaths[i] == null) {
                        pickPhoto(i);
                        return;
                    }
                }
            }
        });

        receiverSpinner = findViewById(R.id.spinner_receiver);
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            mailList = HSEQReportsUtils.getReceiverList(sph);
            // The spinner shows the full-name list while send indexes mailList by the same
            // position, so both lists must come in the same order.
            receiverSpinner.setAdapter(newSpinnerAdapter(HSEQReportsUtils.getReceiverFullNameList(sph)));
            // The receiver chosen in the settings is preselected.
            int receiverIndex = HSEQReportsUtils.getReceiverIndexBySettingId(mailList,
                    sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
            // Position 0 stays the default selection when the returned index is 0 or below.
            if (receiverIndex > 0) {
                receiverSpinner.setSelection(receiverIndex);
            }
        } else {
            // Without automail the receiver row is hidden and send sets no receiver fields.
            findViewById(R.id.ll_receiver).setVisibility(View.GONE);
        }

        findViewById(R.id.bt_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Adds the field's label (with " *" when required) and its input: a Spinner with a blank first
     * row for "dropdown", otherwise an EditText that opens the date (and time) pickers for "date"
     * and "datetime" and LargeTextActivity for "largetext".
     */
    private void addField(LinearLayout layout, HSEQField field) {
        String label = HSEQEditorUtils.getLanguageLabelByLabels(sph, field.getLabel()).getValue();
        TextView labelView = new TextView(this);
        // A required field has required "1" and gets " *", matching the "*" named in send's
        // empty_message toast.
        labelView.setText("1".equals(field.getRequired()) ? label + " *" : label);
        layout.addView(labelView);

        View view;
        String type = field.getType();
        if ("dropdown".equals(type)) {
            List<String> titles = new ArrayList<String>();
            // A blank first row makes spinner position 0 mean nothing chosen, so option k sits at
            // position k.
            titles.add("");
            for (HSEQOption option : field.getOptions()) {
                titles.add(HSEQEditorUtils.getLanguageLabelByLabels(sph, option.getLabels()).getValue());
            }
            Spinner spinner = new Spinner(this);
            spinner.setAdapter(newSpinnerAdapter(titles));
            view = spinner;
        } else {
            final EditText editText = new EditText(this);
            if ("largetext".equals(type)) {
                // Edited in LargeTextActivity; the text comes back in onActivityResult.
                editText.setFocusable(false);
                // fieldViews.size() is still this field's position because the view is added
                // below, so the third field uses request code 102 and its result goes back to
                // fieldViews.get(2).
                setupLargeTextField(editText, label, GET_LARGETEXT + fieldViews.size());
            } else if ("date".equals(type) || "datetime".equals(type)) {
                final boolean withTime = "datetime".equals(type);
                // Not focusable, so a tap opens the pickers instead of the keyboard.
                editText.setFocusable(false);
                editText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDateDialog(editText, withTime);
                    }
                });
            }
            view = editText;
        }
        layout.addView(view);
        // fields and fieldViews grow together, so index i of one matches index i of the other.
        fields.add(field);
        fieldViews.add(view);
    }

    private ArrayAdapter<String> newSpinnerAdapter(List<String> titles) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * An empty stored language falls back to AppConfiguration.DEFAULT_LANG for date formatting.
     */
    private String getLanguage() {
        String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        return language.length() == 0 ? AppConfiguration.DEFAULT_LANG : language;
    }

    /**
     * Shows the picked date as Utils.formatDate gives it, with " HH:mm" from a time picker when
     * withTime is set.
     */
    private void showDateDialog(final EditText editText, final boolean withTime) {
        // The date picker starts on today's date.
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // Only year, month and day are replaced, so calendar keeps the current time of
                // day, which becomes the time picker's starting hour and minute.
                calendar.set(year, monthOfYear, dayOfMonth);
                final String dateText = Utils.formatDate(getLanguage(), calendar.getTime());
                if (!withTime) {
                    editText.setText(dateText);
                    return;
                }
                new TimePickerDialog(QuickReportActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The time is passed as minutes since midnight, so 14:05 becomes 14 * 60 +
                        // 5 = 845.
                        editText.setText(dateText + " " + Utils.getHoursAndMinutesStringClock(hourOfDay * 60 + minute));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickPhoto(int slot) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The request code carries the slot: slot 1 starts request 201.
        startActivityForResult(intent, GET_PHOTO + slot);
    }

    /**
     * Copies the picked image to the files path as "<name>.jpg" and shows it in its slot.
     */
    private void savePhoto(int slot, Uri uri) {
        // The name holds the current time in milliseconds and the 1-based slot, such as
        // quick_<millis>_2 for slot 1; imagePaths keeps it without ".jpg".
        String name = "quick_" + System.currentTimeMillis() + "_" + (slot + 1);
        String path = CommonUtil.getFilesPath(this) + name + ".jpg";
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            FileOutputStream out = new FileOutputStream(path);
            // The whole image is read into memory by inputStream2Byte and written in one call.
            out.write(CommonUtil.inputStream2Byte(in));
            out.close();
            // The slot is only recorded and shown after the copy succeeds; if the copy throws, the
            // slot keeps its previous name and preview and the stack trace is printed.
            imagePaths[slot] = name;
            photoViews[slot].setImageBitmap(BitmapFactory.decodeFile(path));
            photoViews[slot].setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after success or failure: the button stays visible while the last slot is empty.
        photoButton.setVisibility(imagePaths[imagePaths.length - 1] == null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers, or results without an Intent, change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Codes 200 to 202 are photo slots; codes from 100 up to 100 plus the field count are
        // large-text fields whose "value" extra replaces that field's text.
        if (requestCode >= GET_PHOTO && requestCode < GET_PHOTO + imagePaths.length) {
            // data.getData() is the content Uri of the picked image, copied by savePhoto.
            savePhoto(requestCode - GET_PHOTO, data.getData());
        } else if (requestCode >= GET_LARGETEXT && requestCode < GET_LARGETEXT + fieldViews.size()) {
            ((EditText) fieldViews.get(requestCode - GET_LARGETEXT)).setText(data.getStringExtra("value"));
        }
    }

    /**
     * Checks the settings and the required fields, then builds the Report and sends it.
     */
    private void send() {
        // Without the settings set up, the settings dialog is shown and nothing is built or sent.
        if (!sph.alreadySetup()) {
            showSettingsDialog();
            return;
        }
        List<ReportItem> items = new ArrayList<ReportItem>();
        for (int i = 0; i < fields.size(); i++) {
            HSEQField field = fields.get(i);
            View view = fieldViews.get(i);
            ReportItem item = new ReportItem();
            // dbId is the field's database column.
            item.setDbId(field.getColumn());
            boolean empty;
            if (view instanceof Spinner) {
                // Position 0 is the blank row, so 1 is the first option.
                int position = ((Spinner) view).getSelectedItemPosition();
                item.setFieldType(ReportItem.FieldTypeEnum.spinner);
                // The position is stored as the 1-based option index: the second option is
                // position 2, index 2.
                item.setIndex(position);
                empty = position <= 0;
            } else {
                String value = ((EditText) view).getText().toString();
                item.setValue(value);
                if ("largetext".equals(field.getType())) {
                    item.setFieldType(ReportItem.FieldTypeEnum.largetext);
                } else {
                    item.setFieldType(ReportItem.FieldTypeEnum.textfield);
                    if ("date".equals(field.getType())) {
                        item.setTextfieldType(ReportItem.TextFieldTypeEnum.date);
                    } else if ("datetime".equals(field.getType())) {
                        item.setTextfieldType(ReportItem.TextFieldTypeEnum.datetime);
                    } else {
                        item.setTextfieldType(ReportItem.TextFieldTypeEnum.text);
                    }
                }
                // Text counts as empty when it is only whitespace, but the untrimmed value is what
                // is stored.
                empty = value.trim().length() == 0;
            }
            // Validation stops at the first empty required field in form order, and nothing is
            // saved.
            if (empty && "1".equals(field.getRequired())) {
                Toast.makeText(this, getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
                return;
            }
            // A blank spinner is left out: postString reads option index - 1 for every spinner.
            if (!(empty && view instanceof Spinner)) {
                items.add(item);
            }
        }

        // A new Report is built on each send, replacing any earlier one in this field.
        report = new Report();
        report.setType_id(reportType != null ? reportType.getString("id") : "");
        report.setIndexOfReport(index);
        // The items become the Report's JSON through Gson, in form order.
        report.setJson(new Gson().toJson(items));
        // The report date uses the same language-based format as the date fields.
        report.setDate(Utils.formatDate(getLanguage(), new Date()));
        // Empty photo slots leave null image paths.
        report.setImagePath1(imagePaths[0]);
        report.setImagePath2(imagePaths[1]);
        report.setImagePath3(imagePaths[2]);
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            Mails mail = mailList.get(receiverSpinner.getSelectedItemPosition());
            report.setReceiverMailAddress(mail.getEmail());
            report.setReceiverMailSettingId(mail.getSetting_id());
        }
        sendReportToHseqreports();
    }

    /**
     * Offline with SYNC the report is kept for later; offline without it an error is shown.
     * Online it is saved and posted off the main thread.
     */
    @Override
    public void sendReportToHseqreports() {
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
            keepOffline();
            return;
        }
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
            showFailDialog(getString(R.string.noInternet));
            return;
        }
        // When SEND_TO_DB is off, the connection is not checked and the thread only saves the
        // report locally.
        mProgressDialog = CommonUtil.loadProgressDialog(this, getString(R.string.sentingToDatabase));
        mProgressDialog.show();
        // The save and post run on a new thread; its result comes back through mHandler.
        new Thread(new SendThread()).start();
    }

    /**
     * Stores the report with upload = 2; QuickReportsFragment uploads it when online again.
     */
    private void keepOffline() {
        // Upload 2 is the waiting state that ReportsArchiveActivity shows as quick_waiting.
        report.setUpload(2);
        report.save();
        backAndShowMessage(getString(R.string.quick_saved_offline));
    }

    /** The failToDatabase dialog, with the message when there is one. */
    private void showFailDialog(String message) {
        // A null message shows only the title.
        new AlertDialog.Builder(this)
                .setTitle(R.string.failToDatabase)
                .setMessage(message)
                .setNegativeButton(R.string.OK, null)
                .show();
    }

    // what 1: sent, what 0: failed
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler runs on the main looper, so it can dismiss the progress dialog and
            // update the UI after SendThread ends.
            mProgressDialog.dismiss();
            if (msg.what == 1) {
                // Success reads successToDatabase when the report was posted and SaveSuccess when
                // it was only saved locally.
                backAndShowMessage(getString(AppConfiguration.SEND_TO_DB ? R.string.successToDatabase : R.string.SaveSuccess));
            } else if (AppConfiguration.SYNC) {
                // With SYNC a failed post falls back to saving the report again with upload 2.
                keepOffline();
            } else {
                showFailDialog(null);
            }
        }
    };

    /**
     * Saves the report, then posts it and its photos through QuickReportsFragment.uploadReport,
     * which marks it sent (upload = 1).
     */
    private class SendThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // The report is saved before the post, so a failed post still leaves a local copy.
                report.save();
                if (AppConfiguration.SEND_TO_DB) {
                    QuickReportsFragment.uploadReport(QuickReportActivity.this, sph, report);
                }
                msg.what = 1;
            } catch (Exception e) {
                // An exception from the save or the post sends what 0 instead of 1.
                e.printStackTrace();
                msg.what = 0;
            }
            // A new Message per run is delivered to mHandler on the main thread.
            mHandler.sendMessage(msg);
        }
    }
}
