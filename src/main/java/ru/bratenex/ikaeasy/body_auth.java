/*
 * Login screen that picks a host from the hosts_list resource, where entries are "name;url". It
 * loads that host's page to collect worlds from the "#logServer option" elements, fills in stored
 * credentials for a world, and posts the login form. Both responses arrive at processNewResponse:
 * task 1 is the login answer, and any other task is the world-list page. LoadingWorlds stops world
 * loads from overlapping, and a host change during a load sets reloadNewWorlds so the list is
 * fetched again afterwards. Dialog ids 1 to 4 are loading, host picker, world picker and login
 * progress; both pickers share dialog_listview.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.bratenex.ikaeasy.models.Action;
import ru.bratenex.ikaeasy.models.Storage;

@SuppressWarnings("deprecation")
public class body_auth extends Action {

	private Button combo_host, combo_world;
	private EditText edit_login, edit_pass;
	private CheckBox check_remember;
	/**
	 * Each entry is {display name, world URL}; hosts entries are {name, url} from splitting the
	 * resource strings on ";".
	 */
	private ArrayList<String[]> worlds = new ArrayList<String[]>();
	private ArrayList<String[]> hosts = new ArrayList<String[]>();
	/**
	 * Becomes true only after a world list has been parsed; login and the world picker refuse to
	 * act until then.
	 */
	private Boolean WorldsIsGetted = false;
	private String _login = "", _pass = "";
	/**
	 * Index into worlds of the selected world; it is reset to 0 whenever a new list starts
	 * loading.
	 */
	private Integer _world = 0;
	private ListView dialog_listview;
	private String WORLD_URL = "";
	private String HOST_URL = "";
	private DataHelper dh;
	private Boolean reloadNewWorlds = false;	
	private Boolean LoadingWorlds = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auth);

		dh = new DataHelper(this);
		App.NOW_BODY = "A";
		// Resets the shared science values to four zeros and marks them as not yet fetched.
		App.SCIENCES = new int[] {0,0,0,0};
		application.SCIENCES_GETTED = false;
		application.clearCookie();
		
		// The info dialog appears once per app version: when the stored "version" setting differs
		// from App.APP_VERSION, the setting is saved first and then the dialog activity starts.
		if (!dh.getSettings("version")[0].equals(App.APP_VERSION)) {
			dh.setSettings("version", App.APP_VERSION);
			
			showInfoDialog();
		}
		
		String lastHost = dh.getSettings("last_host")[0];
		// An empty stored host falls back to the default_host string.
		if (lastHost.equals("")) lastHost = this.getString(R.string.default_host);
		HOST_URL = lastHost; 
		
		combo_host = (Button) findViewById(R.id.btn_hostselect);
		combo_world = (Button) findViewById(R.id.btn_worldselect);
		Button btn_login = (Button) findViewById(R.id.btn_login);
		edit_login = (EditText) findViewById(R.id.text_login);
		edit_pass = (EditText) findViewById(R.id.text_pass);
		check_remember = (CheckBox) findViewById(R.id.check_remember);
		TextView infoText = (TextView) findViewById(R.id.InfoText);
		TextView translate_by = (TextView) findViewById(R.id.translate_by);

		infoText.setText(this.getString(R.string.label_version) +" "+ App.APP_VERSION);
		
		String autor = this.getString(R.string.translate_by);
		if (autor.equals("")) {
			translate_by.setVisibility(View.GONE);
		} else {
			translate_by.setText(autor);
		}
		combo_host.setText(this.getHostName(HOST_URL));
		
		// This must run after the fields above are looked up, because getWorldList clears
		// edit_login, edit_pass, check_remember and writes to combo_world.
		getWorldList();
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				
				if (WorldsIsGetted) {
					_login = edit_login.getText().toString();
					_pass = edit_pass.getText().toString();
					
					// Accepted lengths are 3 to 15 characters for the login and 8 to 30 for the
					// password; otherwise a toast names the missing login, the missing password,
					// or a bad login length.
					if (_login.length() >= 3 && _login.length() <= 15 && _pass.length() >= 8 && _pass.length() <= 30) {
						
						// A checked box stores the login for this host and world pair, and an
						// unchecked box deletes any stored pair.
						if(check_remember.isChecked()) {
							dh.saveLogin(HOST_URL, WORLD_URL, _login, _pass);
						} else {
							dh.deleteLogin(HOST_URL, WORLD_URL);
						}
						
						// These globals are set before the request so that later screens see the
						// chosen world, host and user.
						App.WORLD_URL = WORLD_URL;
						App.HOST_URL = HOST_URL;
						App.USER_LOGIN = _login;
			
						//params - url, post
						String url = WORLD_URL + "/index.php?action=loginAvatar&function=login";
						Map<String, String> post=new HashMap<String, String>();
						post.put("uni_url", WORLD_URL);
						post.put("name", _login);
						post.put("password", _pass);
						
						body_auth.this.openURL(url, post, false, 1, 4, true, false, false);
					} else {
						if (_login.length() == 0) {
							Toast.makeText(body_auth.this, R.string.label_hint_error_login_lost, Toast.LENGTH_SHORT).show();
						} else if (_pass.length()==0) {
							Toast.makeText(body_auth.this, R.string.label_hint_error_pass_lost, Toast.LENGTH_SHORT).show();
						} else if (_login.length()<3 || _login.length()>15) {
							Toast.makeText(body_auth.this, R.string.label_hint_error_login_length, Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(body_auth.this, R.string.label_hint_error_worlds, Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		combo_world.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (WorldsIsGetted) {
					// removeDialog drops Android's cached copy, so onCreateDialog runs again and
					// builds the picker from the current worlds list.
					removeDialog(3);	
					showDialog(3);	
				} else {
					Toast.makeText(body_auth.this, R.string.label_hint_error_worlds, Toast.LENGTH_SHORT).show();
				}
			}
		});

		combo_host.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				removeDialog(2);	
				showDialog(2);	
			}
		});
		
		// Built from the same resource getHostName reads; the picker shows rows in this order, so
		// a row index is an index into hosts.
		hosts = new ArrayList<String[]>();
		String[] hostItems = getResources().getStringArray(R.array.hosts_list);
		for(String s: hostItems) {
			String[] str = s.split(";");
			hosts.add(str);
		}
		
	}

	/**
	 * Returns the name of the first entry whose URL equals hosturl, or the default_host string
	 * when none matches.
	 */
	private String getHostName(String hosturl) {
		String ret = this.getString(R.string.default_host);
		String[] hostItems = getResources().getStringArray(R.array.hosts_list);
		for(String s: hostItems) {
			String[] str = s.split(";");
			if (str[1].equals(hosturl)) {
				ret = str[0];
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Replaces the list rather than appending to it; a page without the selector yields an empty
	 * list.
	 */
	private void updateWorldList(Document doc) {
		Elements options = doc.select("#logServer option");
		worlds = new ArrayList<String[]>();
		for (Element opt : options) {
			worlds.add(new String[] {opt.text(), opt.val()});
		} 
	}

	/**
	 * Each row maps "name" to element 0 of the source entry, the only field the SimpleAdapter in
	 * showCombo displays.
	 */
	private List<Map<String, ?>> createListForListView(ArrayList<String[]> from_list) {
		List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
		for (String[] fromItem : from_list) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", fromItem[0]);
			items.add(map);
		}
		return items;
	}
	
	private void showInfoDialog() {
		Intent intent = new Intent();
		intent.setClass(this, dialog_activity.class);
		startActivity(intent);
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			dialog = loadingDialog;
			loadingDialog.setTitle("");
			loadingDialog.setMessage(getString(R.string.label_hint_loading));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			break;
		case 2:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_combo);
			dialog.setTitle(R.string.label_hint_select_host);
			this.dialog_listview = (ListView) dialog.findViewById(R.id.listview);
			this.dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					// Picking the current host only closes the dialog. A new host is saved as
					// last_host, and its worlds are either loaded now or queued through
					// reloadNewWorlds if a load is running.
					String[] str = hosts.get(index);
					if (!HOST_URL.equals(str[1])) {
						combo_host.setText(str[0]);
						HOST_URL = str[1];
						
						dh.setSettings("last_host", HOST_URL);
						
						if (LoadingWorlds) {
							reloadNewWorlds = true;
						} else {
							getWorldList();
						}
					}
					removeDialog(2);
				}
			});
			showCombo(hosts);
			break;
		case 3:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_combo);
			dialog.setTitle(R.string.label_hint_select_world);
			this.dialog_listview = (ListView) dialog.findViewById(R.id.listview);
			this.dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					// Credentials stored for the chosen world URL fill the fields (element 1 is
					// the login, element 2 the password); with none stored, the fields and the box
					// are cleared.
					_world = index;
					String[] str = worlds.get(index);
					combo_world.setText(str[0]);				
					WORLD_URL = str[1];
					
					if (dh.HOST_LOGIN.get(WORLD_URL) != null) {
						edit_login.setText(dh.HOST_LOGIN.get(WORLD_URL)[1]);
						edit_pass.setText(dh.HOST_LOGIN.get(WORLD_URL)[2]);
						check_remember.setChecked(true);
					} else {
						edit_login.setText("");
						edit_pass.setText("");
						check_remember.setChecked(false);
					}
					
					removeDialog(3);
				}
			});	
			showCombo(worlds);
			break;
		case 4:
			ProgressDialog loginDialog = new ProgressDialog(this);
			dialog = loginDialog;
			loginDialog.setTitle("");
			loginDialog.setMessage(getString(R.string.label_login_authorization));
			loginDialog.setIndeterminate(true);
			loginDialog.setCancelable(true);
			break;
		}
		return dialog;
	}
	
	private void showCombo(ArrayList<String[]> from_list) {
		List<Map<String, ?>> list = createListForListView(from_list);
	    // dialog_listview must already point at the new dialog's list, which is why each picker
	    // case looks it up before calling showCombo.
	    SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_1, new String[] {"name"}, new int[] {android.R.id.text1});
	    dialog_listview.setAdapter(adapter);
	}
	
	private void getWorldList() {
		
		// Does nothing while a load is running. Otherwise it blanks the credentials, resets the
		// selection and shows loading text before requesting the host page.
		if (!LoadingWorlds) {
			LoadingWorlds = true;
			edit_login.setText("");
			edit_pass.setText("");
			check_remember.setChecked(false);
			
			_world = 0;
			combo_world.setText(R.string.label_hint_loading_worlds);
			WorldsIsGetted = false;
			openURL(HOST_URL, "", true, 0, 0);
		}
	}
	
	@Override
	protected Storage AsyncTaskIsExecute(Storage res) {
		dh.getLogin(HOST_URL);
		return res;
	}
	
	protected void executeErrorConnectionButtonNo() {
		// After a connection error is declined, the world button shows the no-worlds text and
		// LoadingWorlds is cleared so a later load can start.
		combo_world.setText(R.string.label_hint_no_worlds);
		LoadingWorlds = false;
	}
	
	protected void getDecimalPoint(Document doc) {
		String s = doc.select("head").html();
		// Reads the quoted decimalPoint value from the page head; e.g.
		// "LocalizationStrings['decimalPoint'] = ','" gives ",". With no match, "." is used.
		Pattern p = Pattern.compile("LocalizationStrings\\['decimalPoint'\\][^=]+= '([^']+)'");
        Matcher m =  p.matcher(s);
            
		if(m.find()) {
            try {
            	App.DecimalPoint = m.group(1);
            } catch(Exception e) {
            	e.printStackTrace();
            }
        } else
			App.DecimalPoint = ".";
	}	
	
	@Override
	protected void processNewResponse(Storage res) {
		Document doc = res.getDocument();
		if (res.getUrlTask() == 1) {
			// An errorLoggedOut element marks rejected credentials, so only a toast is shown and
			// the screen stays.
			if (doc.getElementById("errorLoggedOut") != null) {
				Toast.makeText(body_auth.this, R.string.label_hint_error_wrong_pass, Toast.LENGTH_SHORT).show();
			} else {

				if (App.LAST_BODY.equals("no-login-umod")) {
					
					// Joins the text of each paragraph under "#text" with newlines into the error
					// dialog's message.
					Elements p_list = doc.select("#text p");
					String err = "";
					for (Element p : p_list) {						
						err += p.text().replaceAll("(<[^>]+>)", "").trim() + "\n";
					}
					
					customDialog(getString(R.string.label_error_title), err);
				} else {
					// On success, the number format is read and the page is handed to body_city
					// through App.LastDocument.
					getDecimalPoint(doc);
					App.LastDocument = doc;
					createNewActivity(body_city.class);
				}
				
			}
		} else {
			
			try {
				updateWorldList(doc);
				WorldsIsGetted = true;
				
				// Selects the first world, in list order, that has stored credentials, and fills
				// them in; otherwise _world stays 0 and the fields stay empty.
				if (dh.HOST_LOGIN.size() > 0) {
					for (int i = 0; i < worlds.size(); i++) {
						if (dh.HOST_LOGIN.get(worlds.get(i)[1]) != null) {
							_world = i;
							edit_login.setText(dh.HOST_LOGIN.get(worlds.get(i)[1])[1]);
							edit_pass.setText(dh.HOST_LOGIN.get(worlds.get(i)[1])[2]);
							check_remember.setChecked(true);
							
							break;
						}
					}
				}
			
				combo_world.setText(worlds.get(_world)[0]);				
				WORLD_URL = worlds.get(_world)[1];
			} catch (Exception e) {
				// A page without worlds leaves the list empty, as a failed load does.
				WorldsIsGetted = false;
				combo_world.setText(R.string.label_hint_no_worlds);
				e.printStackTrace();
			}
			
			// LoadingWorlds is cleared before the queued reload; otherwise getWorldList would
			// return at once and the new host's worlds would never load.
			LoadingWorlds = false;
			if (reloadNewWorlds) {
				reloadNewWorlds = false;
				getWorldList();
			}
			
		}
	}
	
}
