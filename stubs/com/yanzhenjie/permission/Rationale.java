// Stand-in for AndPermission's Rationale: after the app explains why it asks, go on with the request or drop it.
package com.yanzhenjie.permission;

public interface Rationale {

	void cancel();

	void resume();
}
