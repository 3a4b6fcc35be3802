// Stand-in for xUtils 2's HttpException: a failed HTTP request (connection error or HTTP error status).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(int code, String msg) {
		super(code + " " + msg);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
