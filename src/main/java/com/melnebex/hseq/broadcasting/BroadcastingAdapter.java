/*
 * Turns each Broadcasting into a list row for BroadcastingMainFragment, showing the title, date,
 * icon and an unread highlight. Tapping a row calls the fragment's open method with that
 * broadcast.
 */
package com.melnebex.hseq.broadcasting;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.StringUtils;

public class BroadcastingAdapter extends BaseAdapter<Broadcasting> {

	private static final String TAG = "DocumentAdapter";

	private final BroadcastingMainFragment fragment;

	public BroadcastingAdapter(BroadcastingMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Broadcasting broadcasting = getData(position);
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// A new row and ViewHolder are inflated on every call; the incoming convertView is not
		// read.
		convertView = inflater.inflate(R.layout.list_item_click_broadcasting, parent, false);
		final ViewHolder viewHolder = new ViewHolder(convertView);
		convertView.setTag(viewHolder);
		viewHolder.tv_title.setText(broadcasting.getTitle());


		// Same seconds-to-milliseconds conversion and date pattern choice as the detail screen. A
		// non-numeric date leaves the subtitle empty.
		if (!StringUtils.isEmpty(broadcasting.getDate())) {
			SimpleDateFormat sdf;
			if (AppConfiguration.USA_DATEFORMAT) {
				sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			} else {
				sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			}
			try {
				viewHolder.tv_subtitle.setText(sdf.format(new Date(Long.parseLong(broadcasting.getDate()) * 1000)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}


		viewHolder.iv_status.setText(broadcasting.isStar() ? "{fa-star-o}" : "{fa-bell-o}");
		viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.open(broadcasting);
			}
		});

		// A has_read value of null or "yes" gives a transparent background. Any other value, such
		// as "no", highlights the row in light yellow as unread.
		if (broadcasting.getHas_read() == null || broadcasting.getHas_read().equals("yes")) {
			viewHolder.ll_root.setBackgroundColor(fragment.getResources().getColor(R.color.transparent));
		} else {
			viewHolder.ll_root.setBackgroundColor(fragment.getResources().getColor(R.color.light_yellow));
		}

		return convertView;
	}

	void log(String msg) {
		Log.d(TAG, ""+msg);
	}

	class ViewHolder {
		public View rootView;
		IconTextView iv_status;
		TextView tv_title;
		TextView tv_subtitle;
		LinearLayout ll_root;

		public ViewHolder(View rootView) {
			this.rootView = rootView;
			this.iv_status = findView(R.id.itv_status);
			this.tv_title = findView(R.id.tv_title);
			this.tv_subtitle = findView(R.id.tv_subtitle);
			this.ll_root = findView(R.id.ll_root);
		}

		/**
		 * The result is cast to whatever type the caller assigns it to. A mismatched view type
		 * fails with ClassCastException at that assignment.
		 */
		@SuppressWarnings("unchecked")
		public <T extends View> T findView(int id) {
			return (T) rootView.findViewById(id);
		}
	}

}
