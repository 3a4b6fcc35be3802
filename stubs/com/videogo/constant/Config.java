// Stand-in for the Ezviz camera SDK (com.videogo): its logging switch.
package com.videogo.constant;

public class Config {
	public static boolean LOGGING = false;
}
