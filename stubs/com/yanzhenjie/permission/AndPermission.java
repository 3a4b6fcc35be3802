// Stand-in for AndPermission: hands on to Android's own runtime permission check and request, then calls the
// callback object's @PermissionYes(code) method (all granted) or @PermissionNo(code) method (any refused) by reflection.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndPermission {

	public static Request with(Activity activity) {
		return new Request(activity);
	}

	public static class Request {

		private final Activity activity;
		private int requestCode;
		private String[] permissions = new String[0];
		private RationaleListener rationaleListener;

		Request(Activity activity) {
			this.activity = activity;
		}

		public Request requestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public Request permission(String... permissions) {
			this.permissions = permissions;
			return this;
		}

		public Request rationale(RationaleListener listener) {
			this.rationaleListener = listener;
			return this;
		}

		/**
		 * Calls checkSelfPermission and requestPermissions, which exist only from Android 6.0 (API
		 * 23), with no version check; AndPermission reports every permission granted on older
		 * versions instead.
		 */
		public void send() {
			final List<String> denied = new ArrayList<>();
			boolean explain = false;
			for (String p : permissions) {
				if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
					denied.add(p);
					explain |= activity.shouldShowRequestPermissionRationale(p);
				}
			}
			if (denied.isEmpty()) {
				call(activity, PermissionYes.class, requestCode, Arrays.asList(permissions));
				return;
			}
			final String[] ask = denied.toArray(new String[0]);
			if (explain && rationaleListener != null) {
				rationaleListener.showRequestPermissionRationale(requestCode, new Rationale() {
					@Override
					public void cancel() {
						call(activity, PermissionNo.class, requestCode, denied);
					}

					@Override
					public void resume() {
						activity.requestPermissions(ask, requestCode);
					}
				});
			} else {
				activity.requestPermissions(ask, requestCode);
			}
		}
	}

	public static void onRequestPermissionsResult(Object target, int requestCode, String[] permissions,
			int[] grantResults) {
		List<String> granted = new ArrayList<>();
		List<String> denied = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++)
			(i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied)
					.add(permissions[i]);
		if (permissions.length > 0 && denied.isEmpty())
			call(target, PermissionYes.class, requestCode, granted);
		else
			call(target, PermissionNo.class, requestCode, denied);
	}

	public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
		for (String p : deniedPermissions)
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
					&& !activity.shouldShowRequestPermissionRationale(p))
				return true;
		return false;
	}

	public static SettingDialog defaultSettingDialog(Activity activity, int requestCode) {
		return new SettingDialog(activity, requestCode);
	}

	private static void call(Object target, Class<? extends Annotation> type, int requestCode, List<String> perms) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Annotation a = m.getAnnotation(type);
				int code = a instanceof PermissionYes ? ((PermissionYes) a).value()
						: a instanceof PermissionNo ? ((PermissionNo) a).value() : -1;
				if (a == null || code != requestCode)
					continue;
				try {
					m.setAccessible(true);
					if (m.getParameterTypes().length == 1)
						m.invoke(target, perms);
					else
						m.invoke(target);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
				}
				return;
			}
		}
	}
}
