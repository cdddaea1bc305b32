/*
 * Passes the launching intent's extras to serviceAll as a started-service request, then closes
 * itself without showing anything.
 */
package com.seldetra.serversultimate.packc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class viewStartedServer extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			Intent myIntent1 = new Intent(this, serviceAll.class);
			myIntent1.putExtras(getIntent().getExtras());
			startService(myIntent1);
		} catch (Exception ex) {
			Log.e("serversultimatesp", "error", ex);
		} catch (Error ex) {
		}
		// Runs after any caught exception or error too, so this activity never stays open.
		finish();
	}

}
