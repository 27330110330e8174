// Stand-in for the logcat bridge of the IDE the app was written in: that host program is not
// here, so the app's call to it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

	public static void onContext(Context context, String ide) {
	}
}
