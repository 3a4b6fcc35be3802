/*
 * Spinner item whose displayed text is its data field, empty by default.
 */
package com.brabeno.kindergarten.spiner;

public class CustemObject {
	public String data = "";

	@Override
	public String toString() {
		return data;
	}
}
