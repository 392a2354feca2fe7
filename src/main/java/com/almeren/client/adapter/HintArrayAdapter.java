/*
 * Puts a fixed hint item at position 0, ahead of the stored items. The count is one more than the
 * stored items, and positions shift by one in both directions, so stored item 0 appears at
 * position 1.
 */
package com.almeren.client.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

public class HintArrayAdapter<T> extends ArrayAdapter<T> {

	protected T hintItem;

	public HintArrayAdapter(Context context, int layoutResource, T hintItem) {
		super(context, layoutResource);
		this.hintItem = hintItem;
	}

	public final boolean isHint(T item) {
		return item == hintItem;
	}

	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	@Override
	public T getItem(int position) {
		if (position == 0) return hintItem;
		return super.getItem(position - 1);
	}

	@Override
	public int getPosition(T item) {
		if (item.equals(hintItem)) {
			return 0;
		}
		return super.getPosition(item) + 1;
	}
}
