/*
 * Requests the external-storage read and write permissions the app does not yet hold, then closes
 * itself at once without showing any content. On devices older than API 21 it closes without
 * asking. Any exception or error during the check or request is swallowed, so the activity always
 * reaches finish.
 */
package com.seldetra.serversultimate.packc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.seldetra.serversultimate.R;

import java.util.ArrayList;

public class viewPermissions extends Activity {
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppBaseTheme);
		super.onCreate(savedInstanceState);

		// The runtime request below is skipped on these older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			finish();
			return;
		}

		try {
			// Holds only permissions not yet granted, so it may be empty.
			ArrayList<String> permissions = new ArrayList<String>();

            if(checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED)
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            try {
				// Request code 9 tags this request.
				requestPermissions(permissions.toArray(new String[0]), 9);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception ex) {
		} catch (Error ex) {
		}

		finish();
	}

}
