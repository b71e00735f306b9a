package com.melnebex.hseq;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items; subclasses build the row views in getView.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

	private List<T> data = new ArrayList<>();

	public T getData(int position) {
		return data.get(position);
	}

	/**
	 * Replaces the items; notify redraws the list at once.
	 */
	public void setData(List<T> data, boolean notify) {
		this.data = data;
		if (notify) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return getData(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
