/*
 * Pull-to-refresh container whose refreshable child is a plain ExpandableListView created with
 * default settings.
 */
package com.brabeno.kindergarten.refresh;

import android.content.Context;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context) {
		super(context);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context) {
		return new ExpandableListView(context);
	}
}
