/*
 * Shows a crash dialog over a blurred background. Its button posts the report from App.getReport()
 * through openURL, inherited from Action, and does nothing when there is no report. When the
 * request finishes, processNewResponse closes the dialog whatever the response.
 */
package ru.bratenex.ikaeasy;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import ru.bratenex.ikaeasy.models.Action;
import ru.bratenex.ikaeasy.models.Storage;

/*
 * Окно: Сообщение об ошибке
 */
public class dialog_error_crash extends Action {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.dialog_error_crash);

		Button send = (Button) findViewById(R.id.btn_sendreport);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String report = App.getReport();
				if (report != null) {
					openURL(	"http://reports.example/savereport.php",
								report, false, 0, 1, false, false, true);
				}
			}
		});
	}
	
	//  вызывается из аснхрона
	@Override
	protected void processNewResponse(Storage res) {
		finish();
	}
}
