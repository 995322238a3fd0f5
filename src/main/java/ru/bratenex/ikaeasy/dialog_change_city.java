/*
 * Lists the player's cities in a dialog-style activity over a blurred background and reports the
 * chosen one back through App. onCreate starts AddStringTask, which shows progress dialog 1, then
 * parses the cities from App.LastDocument and builds the adapter off the main thread. Back on the
 * main thread it attaches the adapter and removes the dialog. The adapter gets this activity as
 * its click listener, so a tap ends in onClick, which stores the resume action {"1", tag} on App
 * and finishes.
 */
package ru.bratenex.ikaeasy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.bratenex.ikaeasy.adapters.Adapter_Easy_Transport_list;
import ru.bratenex.ikaeasy.handlers.Handler;

public class dialog_change_city extends Activity implements View.OnClickListener {
    private App application = null;
    private String [] City_Info = null;
    
    private BaseAdapter adapter;
	private ArrayList<String[]> CITIES;
	/**
	 * Kept as fields so the inner task can pass the activity to the adapter as both context and
	 * click listener.
	 */
	private Context context = this;
    private View.OnClickListener onclicker = this;
    
    private ListView listview;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.dialog_change_city);
		application = (App) getApplicationContext();
		new AddStringTask().execute();
    }
	
    class AddStringTask extends AsyncTask<Void, String, Void> {
		@Override
		protected void onPreExecute() {
			showDialog(1);
		}
 
		@Override
		protected Void doInBackground(Void... unused) {
			CITIES = Handler.getCitiesList(application, App.LastDocument);
			City_Info = application.getCityInfo();
			adapter = new Adapter_Easy_Transport_list(context, CITIES, onclicker, City_Info[4].equals("1"), City_Info[1]);

			return(null);
		}
 
		@Override
		protected void onPostExecute(Void unused) {
			listview = (ListView) findViewById(R.id.listview);
			listview.setAdapter(adapter);
			removeDialog(1);
		}
    }
    
    
    
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = null;

		switch (id) {
			case 1:
				progressDialog = new ProgressDialog(this);
				// Set progress dialog title
				progressDialog.setTitle("");
				// Set progress dialog message
				progressDialog.setMessage(getString(R.string.label_hint_wait));
				progressDialog.setIndeterminate(true);
				// Progress dialog can be closed with the back button
				progressDialog.setCancelable(true);
				break;
			default:
				progressDialog = null;
		}
		return progressDialog;
	}
	
	/**
	 * Expects the clicked view's tag to be a String; any other tag makes the cast throw.
	 */
	public void onClick(View v) {
		String mp = (String) v.getTag();
		application.setResumeAction(new String[] { "1", mp });
		finish();
	}
}
