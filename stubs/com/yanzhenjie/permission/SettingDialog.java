// Stand-in for AndPermission's setting dialog: an android.app.AlertDialog whose positive button opens the app's
// system settings page (for a permission refused for good), with startActivityForResult and the given code.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class SettingDialog {

	private final android.app.AlertDialog.Builder builder;
	private final DialogInterface.OnClickListener openSettings;

	SettingDialog(final Activity activity, final int requestCode) {
		builder = new android.app.AlertDialog.Builder(activity);
		openSettings = (d, w) -> activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
		builder.setPositiveButton(android.R.string.ok, openSettings);
	}

	public SettingDialog setTitle(int titleId) {
		builder.setTitle(titleId);
		return this;
	}

	public SettingDialog setMessage(int messageId) {
		builder.setMessage(messageId);
		return this;
	}

	public SettingDialog setPositiveButton(int textId) {
		builder.setPositiveButton(textId, openSettings);
		return this;
	}

	public SettingDialog setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(textId, listener);
		return this;
	}

	public void show() {
		builder.show();
	}
}
