/*
 * Shows the passed title and fills the editor with the passed value. Save returns the current
 * text. Back finishes without setting a result, so the caller sees RESULT_CANCELED and keeps its
 * own text.
 */
package no.melnebex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.mellorautils.R;

/**
 * Full-screen editor for one long text. Takes the "title" and "value" extras and returns the
 * edited text as "value" with RESULT_OK when saved.
 */
public class LargeTextActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_text);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        final EditText editText = findViewById(R.id.et_value);
        editText.setText(getIntent().getStringExtra("value"));
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply uses the same "value" key as the incoming extra, so a caller reads the
                // edit back under the name it sent.
                setResult(RESULT_OK, new Intent().putExtra("value", editText.getText().toString()));
                finish();
            }
        });
    }
}
