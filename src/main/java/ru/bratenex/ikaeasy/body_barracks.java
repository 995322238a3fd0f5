/*
 * Barracks screen: Millitary.getBarracks parses App.LastDocument into items, where row 0 is header
 * data and the later rows go to Adapter_Barracks. The recruit button turns the adapter rows into a
 * query appended to row 0's first field and sends it with openURL. Abort buttons in rows store
 * that row's link and ask for confirmation in dialog 2 before opening it. When
 * AsyncTaskIsFishished receives a new page, it stores it and rebuilds the screen.
 */
package ru.bratenex.ikaeasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import ru.bratenex.ikaeasy.adapters.Adapter_Barracks;
import ru.bratenex.ikaeasy.handlers.Millitary;
import ru.bratenex.ikaeasy.models.Storage;

public class body_barracks extends CommonClass {

	private DisplayMetrics metrics;
	private ArrayList<String[]> items;
	private BaseAdapter adapter;
	/**
	 * Abort link chosen in executeOnClick and read by the confirmation dialog's Yes button.
	 */
	private String URL = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.body_barracks);

		this.initVars("body_barracks");
		
		this.metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
		this.showAdvisor();
	}

	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			result = loadingDialog;
			loadingDialog.setTitle("");
			loadingDialog.setMessage(this.getString(R.string.label_hint_loading));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			break;
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Android creates this dialog once and reuses it, but Yes reads the URL field at click
			// time, so it opens the most recently chosen link.
			builder.setMessage(R.string.label_confirm_abort)
			       .setCancelable(false)
			       .setPositiveButton(R.string.label_Yes, new DialogInterface.OnClickListener() {
			    	   public void onClick(DialogInterface dialog, int id) {
			    		   dialog.cancel();
			    		   body_barracks.this.openURL(URL);
			           }
			       })
			       .setNegativeButton(R.string.label_No, new DialogInterface.OnClickListener() {
			    	   public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			result = builder.create();			
			break;
		}		
		return result;
	}	

	@Override
	public void executeOnClick(final View v) {
		try {
			String s[] = ((String)v.getTag()).split(";");
			int index = Integer.parseInt(s[1]);
			// Tag indexes count adapter rows, which start at items row 1; e.g. "btn_abort;0" reads
			// items.get(1), whose field 5 is the abort link.
			final String[] str = items.get(index+1);
			if (s[0].equals("btn_abort")) {
				URL = App.WORLD_URL + "/index.php" + str[5];
				this.showDialog(2);
			}			
		} catch (Exception e) {
			App.saveReport("body_barracks", "executeOnClick");
			this.ExecuteError(e);
		}
	}
	
	private void showAdvisor() {
		try {
			this.setHeaders(App.LastDocument);
			this.items = Millitary.getBarracks(App.LastDocument);
			
			ListView listview = (ListView) this.findViewById(R.id.listview);				
			// getItems passes rows 1 to the end, while row 0 goes separately as the header.
			adapter = new Adapter_Barracks(this, getItems(), items.get(0), this.metrics, this);		
			listview.setAdapter(adapter);
			
			Button btn_recruit = (Button) this.findViewById(R.id.btn_recruit);

			btn_recruit.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					String tmp = "";
					Boolean _good = false;
					// i runs from 1 to items.size()-1 and reads adapter row i-1, covering every
					// adapter row. Rows of type "turn" or "separator", and rows with an empty
					// field 3, are skipped. E.g. rows named a and b with counts "2" and "0" add
					// "&a=2&b=0", and the request is sent because one count is not "0".
					for (int i=1;i<items.size();i++) {						
						final String[] str = (String[]) adapter.getItem(i-1);
						if (!str[0].equals("turn") && !str[0].equals("separator") && !str[3].equals("")) {
							if (!str[4].equals("0")) {
								_good = true; 
							}
							tmp += "&"+str[3]+"="+str[4];
						}
					}

					if (_good) {
						body_barracks.this.openURL(App.WORLD_URL + "/index.php", items.get(0)[0] + tmp);
					}
				}
			});
		} catch (Exception e) {
			App.saveReport("body_barracks", "showAdvisor");
			this.ExecuteError(e);
		}
	}
	
	/**
	 * Copies items from row 1 onward; if copying fails, the error is reported and the rows copied
	 * so far are returned.
	 */
	private ArrayList<String[]> getItems() {
		ArrayList<String[]> temp = new ArrayList<String[]>();
		try {
			for (int i=1;i<items.size();i++) {
				temp.add(items.get(i));
			}		
		} catch (Exception e) {
			App.saveReport("body_barracks", "getItems");
			this.ExecuteError(e);
		}
		
		return temp;
	}

	@Override
	protected void AsyncTaskIsFishished(Storage res) {
		App.LastDocument = res.getDocument();
		this.showAdvisor();
	}
	
}
