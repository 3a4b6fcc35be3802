// Stand-in for the Ezviz camera SDK (com.videogo): an error inside the SDK on this phone (files, decoding).
package com.videogo.exception;

public class InnerException extends BaseException {
	public InnerException(String message, int errorCode) {
		super(message, errorCode);
	}
}
