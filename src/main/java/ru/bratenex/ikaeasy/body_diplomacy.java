/*
 * Shows the diplomacy advisor screen, listing inbox or outbox messages parsed from the last loaded
 * page, and lets the user open, mark as read, delete or page through them. App.LAST_BODY picks the
 * mode everywhere: it selects the parser, the check-flag column (10 in the inbox, 5 in the
 * outbox), the POST target and the dialog layout. Row taps reach executeOnClick through a
 * "kind;index" view tag. The number of checked rows decides when the bottom menu slides in or out.
 * Finished page loads return to AsyncTaskIsFishished, which appends the next page, switches to the
 * inbox, or rebuilds the whole screen.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bratenex.ikaeasy.adapters.Adapter_DiplomacyAdvisor;
import ru.bratenex.ikaeasy.handlers.Diplomacy;
import ru.bratenex.ikaeasy.models.Storage;

public class body_diplomacy extends CommonClass {
	
	private TextView tv_inbox;
	private TextView tv_outbox;
	private ArrayList<String[]> items;
	private BaseAdapter adapter;
	private Button btn_mark_as_read;
	private LinearLayout menu_subform;
	private LinearLayout menu_subform2;
	
	/**
	 * Counts the rows whose check flag is "1". It is raised and lowered by checkbox taps and reset
	 * to 0 when a list is reloaded while the menu is showing.
	 */
	private int countCheckedMails = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.body_diplomacyadvisor);
		initVars("diplomacyAdvisor");
		
		// The launch intent goes through onNewIntent first, so a view link starts its own load
		// before showAdvisor renders App.LastDocument.
		onNewIntent(getIntent());
		
		showAdvisor();
		
	}
	
	/**
	 * Builds one POST for a bulk action: button 0 marks as read, button 1 deletes, and any other
	 * value sends no action field. For example, inbox rows with ids 7 and 9 checked give
	 * "deleteId[7]=1&deleteId[9]=1&pos=inbox&555=Mark as read".
	 */
	private void executeOnClickDownButtons(int button) {
		try {
			String url;
			if (App.LAST_BODY.equals("diplomacyAdvisor")) {
				// Both modes post to the same endpoint with City_Info[0] as actionRequest. The
				// outbox URL also carries pos=outbox.
				url = App.WORLD_URL+"/index.php?action=Messages&function=processUserMessage&actionRequest="+City_Info[0];
			} else {
				url = App.WORLD_URL+"/index.php?action=Messages&function=processUserMessage&pos=outbox&actionRequest="+City_Info[0];
			}
			String post = "";
			for (String[] item : items) {
				// Rows with two or fewer fields are skipped. Every other row is read at the flag
				// column of the current mode.
				if (item.length > 2 && (App.LAST_BODY.equals("diplomacyAdvisor") ? item[10] : item[5]).equals("1")) {
					post += (post.equals("") ? "" : "&") + "deleteId["+item[0]+"]=1"; 
				}
			}
			post += App.LAST_BODY.equals("diplomacyAdvisor") ? "&pos=inbox" : "&pos=outbox";
			if (button == 0) {
				post += "&555=Mark as read";
			} else if (button == 1) {
				post += "&666=Delete";
			}
			openURL(url, post);
		} catch (Exception e) {
			App.saveReport("body_diplomacy", "executeOnClickDownButtons");
			ExecuteError(e);
		}
	}
	
	/**
	 * Runs on create and again after every ordinary page load, so views and listeners are bound
	 * again each time before the list for the current mode is filled.
	 */
	private void showAdvisor() {
		try {
			setHeaders(App.LastDocument);
			tv_inbox = (TextView) findViewById(R.id.tv_inbox);
			tv_outbox = (TextView) findViewById(R.id.tv_outbox);
			TextView tv_ally = (TextView) findViewById(R.id.tv_ally);
			btn_mark_as_read = (Button) findViewById(R.id.btn_mark_as_read);
			Button btn_delete = (Button) findViewById(R.id.btn_delete);
			menu_subform = (LinearLayout) findViewById(R.id.menu_subform);
			menu_subform2 = (LinearLayout) findViewById(R.id.menu_subform2);
			
			// Both tabs are reset to unpressed here, and the show method then marks the active tab
			// as pressed.
			tv_inbox.setBackgroundResource(R.drawable.selector_tab);
			tv_outbox.setBackgroundResource(R.drawable.selector_tab);
			
			btn_mark_as_read.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					executeOnClickDownButtons(0);
				}
			});
			
			btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					executeOnClickDownButtons(1);
				}
			});
			
			tv_inbox.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { openURL(App.WORLD_URL+"/index.php?view=diplomacyAdvisor"); }
			});
			
			tv_outbox.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { openURL(App.WORLD_URL+"/index.php?view=diplomacyAdvisorOutBox"); }
			});
			
			tv_ally.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { openURL(App.WORLD_URL+"/index.php?view=diplomacyAdvisorAlly&listAllyMembers=1"); }
			});
			
			if (App.LAST_BODY.equals("diplomacyAdvisor")) {
				showInboxMessages();
			} else {
				showOutboxMessages();
			}
		} catch (Exception e) {
			App.saveReport("body_diplomacy", "executeOnClickDownButtons");
			ExecuteError(e);
		}
	}
	
	private void showInboxMessages() {
		try {
			tv_inbox.setBackgroundResource(R.drawable.selector_tab_pres);
			// If the bulk menu is still open from the previous list, the count is cleared and the
			// menu slides out. Because the count is now 0, executeAnimationEnd then hides the
			// menu.
			if (menu_subform.getVisibility() == LinearLayout.VISIBLE) {
				countCheckedMails = 0;
				AnimNotMenu = true;
				menu_subform.startAnimation(mSlideOut);
			}
			items = Diplomacy.getDiplomacyAdvisor(App.LastDocument);
			btn_mark_as_read.setVisibility(LinearLayout.VISIBLE);
			ListView listview = (ListView) findViewById(R.id.listview);
			TextView tv = (TextView) findViewById(R.id.not_messages);
			// The parser reports an empty box as a single row ["FALSE", message]. That message is
			// shown in place of the list.
			if (items.size() == 1 && items.get(0)[0].equals("FALSE")) {
				listview.setVisibility(ListView.GONE);
				tv.setVisibility(LinearLayout.VISIBLE);
				tv.setText(items.get(0)[1]);
			} else {
				tv.setVisibility(LinearLayout.GONE);
				listview.setVisibility(ListView.VISIBLE);
				listview.setItemsCanFocus(true);
				// Passes mode 0 here. The outbox passes 1 with the same items list, so checkbox
				// taps can change the adapter's rows in place.
				adapter = new Adapter_DiplomacyAdvisor(this, items, this, 0);
				listview.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
			App.saveReport("body_diplomacy", "showInboxMessages");
			ExecuteError(e);
		}
	}
	
	private void showOutboxMessages() {
		try {
			tv_outbox.setBackgroundResource(R.drawable.selector_tab_pres);
			if (menu_subform.getVisibility() == LinearLayout.VISIBLE) {
				countCheckedMails = 0;
				AnimNotMenu = true;
				menu_subform.startAnimation(mSlideOut);
			}
			items = Diplomacy.getDiplomacyAdvisorOutbox(App.LastDocument);
			// The outbox has no mark-as-read action. INVISIBLE hides the button but keeps its
			// space in the layout.
			btn_mark_as_read.setVisibility(LinearLayout.INVISIBLE);
			ListView listview = (ListView) findViewById(R.id.listview);
			TextView tv = (TextView) findViewById(R.id.not_messages);
			if (items.size() == 1 && items.get(0)[0].equals("FALSE")) {
				listview.setVisibility(ListView.GONE);
				tv.setVisibility(LinearLayout.VISIBLE);
				tv.setText(items.get(0)[1]);
			} else {
				tv.setVisibility(LinearLayout.GONE);
				listview.setVisibility(ListView.VISIBLE);
				listview.setItemsCanFocus(true);
				adapter = new Adapter_DiplomacyAdvisor(this, items, this, 1);
				listview.setAdapter(adapter);
			}
		} catch (Exception e) {
			App.saveReport("body_diplomacy", "showInboxMessages");
			ExecuteError(e);
		}
	}
	
	@Override
	public void executeOnClick(View v) {
		try {
			// tag format: "<kind>;<row index>"
			String tag = (String) v.getTag();
			String[] parts = tag.split(";");
			// The index points into items. "city" opens an island, "checkbox" toggles the row
			// flag, and any other kind opens the message or, on the NEXT marker row, loads the
			// next page.
			final int index = Integer.parseInt(parts[1]);
			final String[] row = items.get(index);
			
			if (parts[0].equals("city")) {
				// Nothing opens when row[5] is empty.
				if (!row[5].equals("")) openURL(App.WORLD_URL+"/index.php?view=island&id="+row[5]);
			} else if (parts[0].equals("checkbox")) {
				boolean checked = ((CheckBox) v).isChecked();
				if (checked) {
					if (App.LAST_BODY.equals("diplomacyAdvisor")) {
						items.get(index)[10] = "1";
					} else {
						items.get(index)[5] = "1";
					}
					countCheckedMails++;
					// The menu slides in only when the first row is checked. Later checks only
					// raise the count.
					if (countCheckedMails == 1) {
						AnimNotMenu = true;
						menu_subform.setVisibility(LinearLayout.VISIBLE);
						menu_subform2.setVisibility(LinearLayout.VISIBLE);
						menu_subform.startAnimation(mSlideIn);
						adapter.notifyDataSetChanged();
					}
				} else {
					if (App.LAST_BODY.equals("diplomacyAdvisor")) {
						items.get(index)[10] = "0";
					} else {
						items.get(index)[5] = "0";
					}
					countCheckedMails--;
					// The menu slides out only when the last checked row is cleared.
					if (countCheckedMails == 0) {
						AnimNotMenu = true;
						menu_subform.startAnimation(mSlideOut);
					}
				}
			} else {
				if (!row[0].equals("NEXT")) {
					int mode = 0;
					String text;
					Dialog dialog = new Dialog(this);
					
					dialog.setTitle(row[3]);
					dialog.setContentView(R.layout.dialog_diplomacy_mail);
					
					TextView tv_from_to = (TextView) dialog.findViewById(R.id.tv_from_to);
					TextView tv_city = (TextView) dialog.findViewById(R.id.tv_city);
					TextView tv_date = (TextView) dialog.findViewById(R.id.tv_date);
					WebView webview = (WebView) dialog.findViewById(R.id.webview);
					Button button_answer = (Button) dialog.findViewById(R.id.button_answer);
					Button button_delete = (Button) dialog.findViewById(R.id.button_delete);
					
					if (App.LAST_BODY.equals("diplomacyAdvisor")) {
						text = row[7];
						tv_from_to.setText(row[2]);
						tv_city.setText(row[4]);
						tv_date.setText(row[6]);
						
						// For an unread inbox message, a mark-as-read request is sent as task 3.
						// The local row is set to "read" at once, so the list redraws without
						// waiting for the reply.
						if (!row[1].equals("read")) {
							openURL(App.WORLD_URL+"/index.php", "action=Messages&function=markMessageAsRead&id="+row[0], false, 3, 0, false, true);
							items.get(Integer.parseInt(parts[1]))[1] ="read";
							adapter.notifyDataSetChanged();
						}
						
						// row[8] and row[9] hold the reply and delete paths, and row[11] and
						// row[12] hold their button labels. When there is no reply path, both
						// bottom menus are hidden.
						if (!row[8].equals("")) {
							button_answer.setText(row[11]);
							button_answer.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openURL(App.WORLD_URL+"/index.php"+row[8]);
								}
							});
							button_delete.setText(row[12]);
							button_delete.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openURL(App.WORLD_URL+"/index.php"+row[9]);
								}
							});
						} else {
							menu_subform.setVisibility(LinearLayout.GONE);
							menu_subform2.setVisibility(LinearLayout.GONE);
						}
					} else {
						text = row[4];
						tv_from_to.setText(row[1]);
						tv_date.setText(row[3]);
						tv_city.setVisibility(LinearLayout.GONE);
						
						// Mode 2 hides the dialog's action buttons, so outbox messages are
						// view-only.
						mode = 2;
					}
					
					if (mode == 2) {
						((LinearLayout) dialog.findViewById(R.id.buttons_down)).setVisibility(LinearLayout.GONE);
					}
					// Line breaks survive tag stripping by swapping them for a placeholder first.
					// For example, "Hi<br><b>all</b>" becomes "Hi{NEW_LINE}<b>all</b>", then
					// "Hi{NEW_LINE}all", then "Hi<br />all".
					text = App.replace_all(text, "<br />", "{NEW_LINE}");
					text = App.replace_all(text, "<br>", "{NEW_LINE}");
					text = text.replaceAll("(<[^>]+>)", "");
					text = App.replace_all(text, "{NEW_LINE}", "<br />");
					String html = "<html><head><link href=\"file:///android_asset/diplomacy.css\" rel=\"stylesheet\" type=\"text/css\" media=\"screen\" /></head><body style=\"font-size:11px; color:#612D04;\">"+text+"</body></html>";
					// A transparent background lets the dialog show through behind the HTML, which
					// links the diplomacy.css asset.
					webview.setBackgroundColor(Color.TRANSPARENT);
					webview.loadDataWithBaseURL("x-data://base", html, "text/html", "utf-8", null);
					dialog.show();
				} else {
					String url;
					if (App.LAST_BODY.equals("diplomacyAdvisor")) {
						// The last row is the NEXT marker, so the start offset is the number of
						// real rows. For example, 10 messages plus the marker give start=10.
						url = App.WORLD_URL+"/index.php?view=diplomacyAdvisor&start="+(items.size()-1);
					} else {
						url = App.WORLD_URL+"/index.php?view=diplomacyAdvisorOutBox&start="+(items.size()-1);
					}
					// The marker's field 1 is set to "1" and the list redraws before the page is
					// requested as task 1.
					items.get(items.size()-1)[1] = "1";
					adapter.notifyDataSetChanged();
					openURL(url, "", false, 1);
				}
			}
		} catch (Exception e) {
			App.saveReport("body_diplomacy", "executeOnClick");
			ExecuteError(e);
		}
	}
	
	@Override
	public void onNewIntent(final Intent intent) {
		try {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri data = intent.getData();
				if (data != null) {
					// The first path segment of the view URI is used as the query string after
					// index.php?.
					String query = data.getPathSegments().get(0);
					openURL(App.WORLD_URL+"/index.php?"+query);
				}
			}
		} catch (Exception e) {
			App.saveReport("body_diplomacy", "onNewIntent");
			ExecuteError(e);
		}
	}
	
	@Override
	protected void executeAnimationEnd() {
		try {
			// This also runs after the slide-in animation ends. The menus are hidden only when no
			// mail is still checked.
			if (countCheckedMails == 0) {
				menu_subform2.setVisibility(LinearLayout.GONE);
				menu_subform.setVisibility(LinearLayout.GONE);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			App.saveReport("body_diplomacy", "executeAnimationEnd");
			ExecuteError(e);
		}
	}
	
	@Override
	protected void AsyncTaskIsFishished(Storage res) {
		try {
			// A finished mark-as-read (task 3) only resets the mode to inbox. The screen is not
			// re-rendered.
			if (res.getUrlTask() == 3) {
				App.LAST_BODY = "diplomacyAdvisor";
			} else if (res.getUrlTask() == 1) {
				ArrayList<String[]> newItems;
				if (App.LAST_BODY.equals("diplomacyAdvisor")) {
					newItems = Diplomacy.getDiplomacyAdvisor(res.getDocument());
				} else {
					newItems = Diplomacy.getDiplomacyAdvisorOutbox(res.getDocument());
				}
				// For a next page (task 1), the old NEXT marker is dropped and the new rows are
				// appended. Those rows may end with a marker of their own, so paging can continue.
				items.remove(items.size()-1);
				for (String[] i : newItems) {
					items.add(i);
				}
				adapter.notifyDataSetChanged();
			} else {
				// Any other task replaces the stored document and rebuilds the screen from it.
				App.LastDocument = res.getDocument();
				showAdvisor();
			}
		} catch (Exception e) {
			App.saveReport("body_diplomacy", "AsyncTaskIsFishished");
			ExecuteError(e);
		}
	}
}
