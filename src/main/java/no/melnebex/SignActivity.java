/*
 * onCreate puts a SignView into the pad frame and wires the three buttons. SignView gathers all
 * strokes into one Path from touch events and paints it over white, and clear resets that path.
 * Save renders the view into a bitmap of its laid-out size and writes it to the file path built
 * from the files directory and the extra.
 */
package no.melnebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.Utils;

/**
 * A drawing pad for a signature. Save writes the drawing as a JPEG on white under the name of the
 * "signatureName" extra in CommonUtil.getFilesPath and returns RESULT_OK; Clear empties the pad;
 * back cancels.
 */
public class SignActivity extends BaseHSEQActivity {

    private SignView signView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_activity);
        signView = new SignView(this);
        ((FrameLayout) findViewById(R.id.signPad)).addView(signView);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signView.clear();
            }
        });
        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is appended directly to what getFilesPath returns; no separator is
                // added here.
                String path = CommonUtil.getFilesPath(SignActivity.this) + getIntent().getStringExtra("signatureName");
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    // JPEG has no alpha, which is why onDraw fills white first; the quality is 90
                    // of 100.
                    signView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    setResult(RESULT_OK);
                } catch (IOException e) {
                    Log.d("SignActivity", e.getMessage());
                }
                finish();
            }
        });
    }

    /** Draws the finger's path in black on white. */
    static class SignView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Utils.pxFromDp(context, 3));
        }

        /** As wide as the pad and a third as high: the 3:1 strip SJAActivity shows a signature in. */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: a pad 900 px wide measures 900 by 300, whatever height the parent offers.
            setMeasuredDimension(width, width / 3);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Masking drops the pointer index bits so the action compares with the plain
            // constants. DOWN starts a new stroke without a line from the last one, and MOVE and
            // UP extend it. Returning true for DOWN keeps the later MOVE events coming. Other
            // actions return false and are not consumed.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        void clear() {
            path.reset();
            invalidate();
        }

        /** The drawing at the pad's size, white behind the path. */
        Bitmap getBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // draw runs onDraw, so the saved image gets the same white background as the screen.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
