// Part of the small replacement for the Android permissions library (see Permissions).
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

	public abstract void onGranted();

	public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
