/*
 * Spinner adapter for plain strings, adding nothing to its base class.
 */
package com.brabeno.kindergarten.spiner;

import android.content.Context;

public class NormalSpinerAdapter extends AbstractSpinerAdapter<String> {

	public NormalSpinerAdapter(Context context) {
		super(context);
	}
}
