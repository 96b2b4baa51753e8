package com.drasavio.psk31;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Binds the log rows: each map's values under from go into the row views with the ids in to.
 */
public class SpecialAdapter extends SimpleAdapter {

	public SpecialAdapter(Context context, List<? extends Map<String, ?>> items, int resource,
			String[] from, int[] to) {
		super(context, items, resource, from, to);
	}
}
