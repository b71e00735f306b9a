package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.melnebex.hseq.free.R;

/**
 * The drag-sort cursor adapter of the SJA risk list. The first two "to" views show the "subtask"
 * and "desc" columns as text, the last two the "riskValue" and "newRiskValue" columns as the
 * green, yellow or red image (nothing for 0). remove and drop are the library's.
 */
public class RiskDragSortCursorAdapter extends SimpleDragSortCursorAdapter {

    public RiskDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        setViewText((TextView) view.findViewById(mTo[0]), cursor.getString(cursor.getColumnIndexOrThrow("subtask")));
        setViewText((TextView) view.findViewById(mTo[1]), cursor.getString(cursor.getColumnIndexOrThrow("desc")));
        setRiskImage((ImageView) view.findViewById(mTo[2]), cursor.getInt(cursor.getColumnIndexOrThrow("riskValue")));
        setRiskImage((ImageView) view.findViewById(mTo[3]), cursor.getInt(cursor.getColumnIndexOrThrow("newRiskValue")));
    }

    private void setRiskImage(ImageView imageView, int value) {
        switch (value) {
            case 1:
                imageView.setImageResource(R.drawable.green_selected);
                break;
            case 2:
                imageView.setImageResource(R.drawable.yellow_selected);
                break;
            case 3:
                imageView.setImageResource(R.drawable.red_selected);
                break;
            default:
                imageView.setImageDrawable(null);
                break;
        }
    }
}
