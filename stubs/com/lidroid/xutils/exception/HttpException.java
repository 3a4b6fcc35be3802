// Stand-in for xUtils 2's HttpException: a failed HTTP request (connection error or HTTP error status).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private final int code;

	public HttpException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.code = 0;
	}

	public int getExceptionCode() {
		return code;
	}
}
