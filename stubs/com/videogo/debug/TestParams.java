// Stand-in for the Ezviz camera SDK (com.videogo): its debug switch.
package com.videogo.debug;

public class TestParams {
	private static boolean use;

	public static void setUse(boolean on) {
		use = on;
	}
}
