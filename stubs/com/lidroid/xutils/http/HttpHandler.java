// Stand-in for xUtils 2's HttpHandler: the running request that HttpUtils.send returns.
package com.lidroid.xutils.http;

public class HttpHandler<T> {

	volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
