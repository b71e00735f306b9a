/*
 * Lists the stored Report rows in a ListView, naming each by its report type from the cached
 * "HSEQEditor" JSON and showing its date and upload state; the back button finishes the screen.
 */
package com.melnebex.hseq.quickreports;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.models.Report;
import com.roscopeco.ormdroid.Entity;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.free.R;

/**
 * The stored quick reports, newest first: type name, date and whether each was sent (upload 1)
 * or waits for the upload (upload 2).
 */
public class ReportsArchiveActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_archive);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The editor JSON is read once here and reused by every row, since getView runs for each
        // row shown.
        final String editorJson = sph.getValue("HSEQEditor");
        List<Report> reports = Entity.query(Report.class).execute200OrderByIdDesc();
        ListView listView = findViewById(R.id.lv_reports);
        // tv_empty is shown in place of the list when the query returns no reports.
        listView.setEmptyView(findViewById(R.id.tv_empty));
        listView.setAdapter(new ArrayAdapter<Report>(this, R.layout.quick_report_item, reports) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused; only a new row is inflated.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.quick_report_item, parent, false);
                }
                // getIndexOfReport holds the type index that QuickReportActivity stored from its
                // "index" extra.
                Report report = getItem(position);
                ((TextView) convertView.findViewById(R.id.tv_title)).setText(
                        HSEQEditorUtils.getReportTypeName(sph, editorJson, report.getIndexOfReport()));
                ((TextView) convertView.findViewById(R.id.tv_date)).setText(report.getDate());
                // upload 1 shows quick_sent and 2 quick_waiting; any other value, such as 0, shows
                // quick_not_sent.
                int status = report.getUpload() == 1 ? R.string.quick_sent
                        : (report.getUpload() == 2 ? R.string.quick_waiting : R.string.quick_not_sent);
                ((TextView) convertView.findViewById(R.id.tv_status)).setText(status);
                return convertView;
            }
        });
    }
}
