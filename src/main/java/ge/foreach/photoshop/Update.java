/*
 * Declares a static updateapp method that takes a Context and does nothing.
 */
package ge.foreach.photoshop;

import android.content.Context;

public class Update
{

	public static void updateapp(final Context c){
	}
}
