// Small replacement for the Android permissions library, which no registry serves: it checks
// each permission against the context and tells the handler that all were granted, or which were denied.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class Permissions {

	public static void check(Context context, String[] permissions, String rationale,
							 Options options, PermissionHandler handler) {
		ArrayList<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		if (denied.isEmpty()) {
			handler.onGranted();
		} else {
			handler.onDenied(context, denied);
		}
	}

	public static class Options {

		public Options setRationaleDialogTitle(String title) {
			return this;
		}

		public Options setSettingsDialogTitle(String title) {
			return this;
		}
	}
}
