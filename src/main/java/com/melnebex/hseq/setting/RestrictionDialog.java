/*
 * Keeps the message from the constructor until onCreate builds the view, which sets the title,
 * puts the message in its text view and wires OK to dismiss. Nothing else is stored or returned.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import no.melnebex.hseq.free.R;

/**
 * Shows the warning message of a company restriction; OK closes it.
 */
public class RestrictionDialog extends Dialog {

    /**
     * Kept only until onCreate puts it into the message view.
     */
    private String message;

    public RestrictionDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_restriction_title);
        setContentView(R.layout.restriction_dialog);
        ((TextView) findViewById(R.id.tvMessage)).setText(message);
        findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
