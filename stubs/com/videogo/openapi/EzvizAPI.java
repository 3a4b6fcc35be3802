// Stand-in for the Ezviz camera SDK (com.videogo): the cloud's server addresses.
package com.videogo.openapi;

public class EzvizAPI {
	private static final EzvizAPI instance = new EzvizAPI();
	private String apiUrl, authUrl;

	public static EzvizAPI getInstance() {
		return instance;
	}

	public void setServerUrl(String apiUrl, String authUrl) {
		this.apiUrl = apiUrl;
		this.authUrl = authUrl;
	}
}
