/*
 * Shows the alliance tab of the diplomacy advisor from the page held in App.LastDocument.
 * showAdvisor sets the headers and makes the three tab labels open the inbox, outbox and alliance
 * pages. It then calls showAlly, which parses the alliance rows into items and either shows a
 * single message or hands the rows to a list adapter. List taps reach executeOnClick with a tag of
 * the form "kind;index;...". When AsyncTaskIsFishished receives a new page, it stores it in
 * App.LastDocument and rebuilds the screen through showAdvisor.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bratenex.ikaeasy.adapters.Adapter_DiplomacyAdvisor_Ally;
import ru.bratenex.ikaeasy.handlers.Diplomacy;
import ru.bratenex.ikaeasy.models.Storage;

public class body_ally extends CommonClass {
	
	/**
	 * Rows parsed from the current page; the index in each click tag points into this list, and a
	 * list of size one carries a message in row 0 instead of members.
	 */
	private ArrayList<String[]> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.body_diplomacyadvisor_ally);
        initVars("body_ally");
        
		this.showAdvisor();
	}
	
	@Override
	public void executeOnClick(final View v) {
		// The tag holds the action, then the row index, then for "circular" a query part appended
		// to "/index.php"; e.g. "member;3" reads items.get(3). The index is parsed before either
		// branch, so every tag needs one.
		String s[] = ((String)v.getTag()).split(";");
		int index = Integer.parseInt(s[1]);
		final String[] str = items.get(index);
		
		if (s[0].equals("circular")) {
			// An empty link part means there is no page to open, so the tap does nothing.
			if (!s[2].equals("")) {
				this.openURL(App.WORLD_URL + "/index.php" + s[2]);
			}			
		} else if (s[0].equals("member")) {
			// Field 6 is the member's message link; when it is empty there is no action to offer,
			// so a toast replaces the dialog.
			if (!str[6].equals("")) {
				Dialog dialog = new Dialog(this);
				dialog.setTitle(R.string.label_actions);
				dialog.setContentView(R.layout.dialog_diplomacy_ally);
				Button btn_send_pm = (Button) dialog.findViewById(R.id.btn_send_pm);
				btn_send_pm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						body_ally.this.openURL(App.WORLD_URL + "/index.php" + str[6]);
					}
				});
				dialog.show();
			} else {
				this.showToast(R.string.label_error_not_actions_2);				
			}
		}
	}

	private void showAdvisor() {
		try {
			this.setHeaders(App.LastDocument);
			TextView tv_inbox = (TextView)this.findViewById(R.id.tv_inbox);
			TextView tv_outbox = (TextView)this.findViewById(R.id.tv_outbox);
			TextView tv_ally = (TextView)this.findViewById(R.id.tv_ally);
			
			tv_inbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					body_ally.this.openURL(App.WORLD_URL + "/index.php?view=diplomacyAdvisor");
				}
			});

			tv_outbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					body_ally.this.openURL(App.WORLD_URL + "/index.php?view=diplomacyAdvisorOutBox");
				}
			});

			tv_ally.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					body_ally.this.openURL(App.WORLD_URL + "/index.php?view=diplomacyAdvisorAlly&listAllyMembers=1");
				}
			});			
			this.showAlly();
		} catch (Exception e) {
			App.saveReport("body_ally", "showAdvisor");
			this.ExecuteError(e);
		}	
	}
	
	private void showAlly() {
		try {
			this.items = Diplomacy.getDiplomacyAdvisor_Ally(App.LastDocument);
			ListView listview = (ListView) this.findViewById(R.id.listview);
			TextView not_ally = (TextView) this.findViewById(R.id.not_ally);
			// A single row means the page had no member list; its first field is shown as text and
			// the list is hidden.
			if (this.items.size() == 1) {
				not_ally.setVisibility(View.VISIBLE);
				not_ally.setText(this.items.get(0)[0]);
				listview.setVisibility(View.GONE);
			} else {
				not_ally.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				listview.setItemsCanFocus(true);
				BaseAdapter adapter = new Adapter_DiplomacyAdvisor_Ally(this, this.items, this);		
				listview.setAdapter(adapter);
			}
		} catch (Exception e) {
			App.saveReport("body_ally", "showAlly");
			this.ExecuteError(e);
		}	
	}
	
	@Override
	protected void AsyncTaskIsFishished(Storage res) {
		App.LastDocument = res.getDocument();
		this.showAdvisor();		
	}
}
