/*
 * Shows the preference screen from the config XML resource and replaces Back with a non-cancelable
 * dialog whose single button relaunches the app through its launch intent.
 */
package ge.foreach.photoshop;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Config extends PreferenceActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Runs before super.onCreate, passing this activity and a fixed package name to
		// ADRTLogCatReader.
		ADRTLogCatReader.onContext(this, "com.aide.lts");
		super.onCreate(savedInstanceState);
		setTheme(R.style.Pref);
		addPreferencesFromResource(R.xml.config);
	}
	
	@Override
	public void onBackPressed(){
		// super.onBackPressed is not called, so Back alone leaves this screen open.
		new AlertDialog.Builder(this)
		.setMessage("Settings saved successfully.")
		.setCancelable(false)
		.setPositiveButton("Ok", new RestartListener())
		.show();
	}
	
	// Relaunches the app so the changed settings take effect
	class RestartListener implements DialogInterface.OnClickListener {
		    @Override
            public void onClick(DialogInterface dialog, int which) {
		        Intent i = getBaseContext().getPackageManager()
			        .getLaunchIntentForPackage( getBaseContext().getPackageName());
		        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);
		    }
	}
}
