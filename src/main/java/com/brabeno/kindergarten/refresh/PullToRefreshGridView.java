/*
 * Pull-to-refresh container whose refreshable child is a GridView, fixed at two columns when the
 * child is created.
 */
package com.brabeno.kindergarten.refresh;

import android.content.Context;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	@Override
	protected GridView createRefreshableView(Context context) {
		GridView gridView = new GridView(context);
		gridView.setNumColumns(2);
		return gridView;
	}
}
