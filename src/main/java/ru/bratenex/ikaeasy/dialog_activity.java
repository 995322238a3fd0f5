/*
 * Shows the dialog_info layout as an activity whose window blurs what lies behind it, and does
 * nothing more.
 */
package ru.bratenex.ikaeasy;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class dialog_activity extends Activity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.dialog_info);
    }
}
