// Small replacement for the CafeBar snackbar library, which no registry serves: it shows the
// content in a dialog with one button, labelled with the neutral text, that dismisses it.
package com.danimahardhika.cafebar;

import android.app.AlertDialog;
import android.content.Context;

public class CafeBar {

	public static Builder builder(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context context;
		private String content;
		private String neutralText;

		Builder(Context context) {
			this.context = context;
		}

		public Builder content(String content) {
			this.content = content;
			return this;
		}

		public Builder neutralText(String neutralText) {
			this.neutralText = neutralText;
			return this;
		}

		public Builder fitSystemWindow() {
			return this;
		}

		public void show() {
			new AlertDialog.Builder(context)
				.setMessage(content)
				.setNeutralButton(neutralText, null)
				.show();
		}
	}
}
