/*
 * Shows the military advisor as two tabs, troop movements and combat reports, each a list parsed
 * from the loaded page, plus a dialog for a single report. showAdvisor wires the tab buttons and,
 * based on App.LAST_BODY, fills the items field through one of the two list builders; row clicks
 * come back to executeOnClick, which indexes that same items field. Each tab or link opens a URL,
 * and when the page arrives AsyncTaskIsFishished routes it by App.LAST_BODY to a redraw of the
 * whole screen or to the report dialog.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

import ru.bratenex.ikaeasy.adapters.Adapter_MilitaryAdvisor;
import ru.bratenex.ikaeasy.adapters.Adapter_MilitaryAdvisor_Reports;
import ru.bratenex.ikaeasy.adapters.Adapter_MilitaryAdvisor_Reports_View;
import ru.bratenex.ikaeasy.handlers.Advisors;
import ru.bratenex.ikaeasy.models.Storage;

public class body_militaryAdvisor extends CommonClass {

    /**
     * Tab headers; both are reset to the normal background in showAdvisor and the active one is
     * then switched to the pressed background.
     */
    private TextView tv_movements, tv_reports;
    /**
     * Rows of whichever tab was drawn last; click tags index into it, so it changes each time a
     * tab is shown.
     */
    private ArrayList<String[]> items;
    /**
     * Filled from the default display in onCreate before showAdvisor runs, since the movements
     * adapter is given it.
     */
    private DisplayMetrics metrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.body_military_advisor);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        initVars("militaryAdvisor");
        showAdvisor(App.LastDocument);
    }

    private void showAdvisor(Document doc) {
        try {
            setHeaders(doc);

            tv_movements = (TextView) findViewById(R.id.tv_movements);
            tv_reports = (TextView) findViewById(R.id.tv_reports);


            tv_movements.setBackgroundResource(R.drawable.selector_tab);
            tv_reports.setBackgroundResource(R.drawable.selector_tab);

            tv_movements.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openURL(App.WORLD_URL + "/index.php?view=militaryAdvisorMilitaryMovements");
                }
            });

            tv_reports.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openURL(App.WORLD_URL + "/index.php?view=militaryAdvisorCombatReports");
                }
            });

            // Any body other than the movements view, including the combat reports view, shows the
            // reports tab.
            if (App.LAST_BODY.equals("militaryAdvisorMilitaryMovements"))
                showMilitaryMovements(doc);
            else
                showMilitaryReports(doc);

        } catch (Exception e) {
            App.saveReport("body_militaryAdvisor", "showAdvisor");
            ExecuteError(e);
        }
    }

    @Override
    public void executeOnClick(View v) {
        try {
            // Tag format: "<target>;<item index>"
            String[] s = ((String) v.getTag()).split(";");
            // The index refers to the items of the currently shown tab, so a tag from one tab's
            // adapter is read against that tab's rows.
            int index = Integer.parseInt(s[1]);
            String[] str = items.get(index);

            if (s[0].equals("action")) {
                openURL(App.WORLD_URL + "/index.php" + str[9]);
            } else if (s[0].equals("from")) {
                openURL(App.WORLD_URL + "/index.php" + str[4]);
            } else if (s[0].equals("to")) {
                openURL(App.WORLD_URL + "/index.php" + str[8]);
            } else if (s[0].equals("r_bg")) {
                // This target's link is appended to the world URL without "/index.php", unlike the
                // other three.
                openURL(App.WORLD_URL + str[3]);
            }
        } catch (Exception e) {
            App.saveReport("body_militaryAdvisor", "executeOnClick");
            ExecuteError(e);
        }
    }

    private void showMilitaryMovements(Document doc) {
        try {
            tv_movements.setBackgroundResource(R.drawable.selector_tab_pres);
            items = Advisors.getMilitaryAdvisor(doc);

            TextView not_items = (TextView) findViewById(R.id.not_items);
            ListView listview = (ListView) findViewById(R.id.listview);
            // An empty result hides the list and shows the no-items text instead of an empty list.
            if (items.size() > 0) {
                listview.setVisibility(View.VISIBLE);
                not_items.setVisibility(View.GONE);
                listview.setItemsCanFocus(true);
                BaseAdapter adapter = new Adapter_MilitaryAdvisor(this, items,
                        this, metrics);

                listview.setAdapter(adapter);
            } else {
                listview.setVisibility(View.GONE);
                not_items.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            App.saveReport("body_militaryAdvisor", "showMilitaryMovements");
            ExecuteError(e);
        }
    }

    private void showMilitaryReports(Document doc) {
        try {
            tv_reports.setBackgroundResource(R.drawable.selector_tab_pres);
            items = Advisors.getMilitaryAdvisorReports(doc);

            TextView not_items = (TextView) findViewById(R.id.not_items);
            ListView listview = (ListView) findViewById(R.id.listview);
            if (items.size() > 0) {
                not_items.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                listview.setItemsCanFocus(true);
                BaseAdapter adapter = new Adapter_MilitaryAdvisor_Reports(this,
                        items, this);

                listview.setAdapter(adapter);
            } else {
                listview.setVisibility(View.GONE);
                not_items.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            App.saveReport("body_militaryAdvisor", "showMilitaryReports");
            ExecuteError(e);
        }
    }

    private void showReportView(Document doc) {
        try {
            ArrayList<String[]> _items = Advisors.getMilitaryAdvisor_ReportView(
                    doc, this);
            // A first row starting with "FALSE" carries a title in [1] and a message in [2], which
            // are shown in a plain text dialog in place of a report.
            if (_items.get(0)[0].equals("FALSE")) {
                Dialog dialog = new Dialog(this);
                dialog.setTitle(_items.get(0)[1]);
                dialog.setContentView(R.layout.dialog_one_text);
                TextView text = (TextView) dialog.findViewById(R.id.text);
                text.setText(_items.get(0)[2]);
                dialog.show();
            } else {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_military_report);
                WebView webview = (WebView) dialog.findViewById(R.id.webview);
                TextView attacker = (TextView) dialog
                        .findViewById(R.id.attacker);
                TextView defender = (TextView) dialog
                        .findViewById(R.id.defender);
                TextView text_1 = (TextView) dialog.findViewById(R.id.text_1);
                TextView text_2 = (TextView) dialog.findViewById(R.id.text_2);
                TextView text_3 = (TextView) dialog.findViewById(R.id.text_3);

                // Rows are 1: attacker and defender labels, 2: unit names, 3: participant names,
                // 4: one ";"-separated count string per participant in unit order; a sixth row,
                // when present, holds a heading and HTML shown in the WebView.
                if (_items.size() == 6) {
                    String html = "<html><head>";
                    html += "<link href=\"file:///android_asset/m_reports.css\" rel=\"stylesheet\" type=\"text/css\" media=\"screen\" />";
                    html += "</head>";
                    html += "<body style=\"font-size:11px; color:#612D04;\">";
                    html += "<strong>" + _items.get(5)[0] + "</strong>";
                    html += "<div>" + _items.get(5)[1] + "</div>";
                    html += "</body></html>";
                    webview.setBackgroundColor(Color.TRANSPARENT);
                    // The page is loaded with a base URL, and the stylesheet is referenced by its
                    // own asset path.
                    webview.loadDataWithBaseURL("x-data://base", html,
                            "text/html", "utf-8", null);
                } else {
                    webview.setVisibility(View.GONE);
                }

                attacker.setText(_items.get(1)[0] + " " + _items.get(1)[1]);
                defender.setText(_items.get(1)[2] + " " + _items.get(1)[3]);

                String[] users = _items.get(3);
                text_1.setText(users[0]);
                text_2.setText(users[1]);
                // Only a third participant gets the third column header; with two participants it
                // is hidden.
                if (users.length == 3) {
                    text_3.setText(users[2]);
                } else {
                    text_3.setVisibility(View.GONE);
                }

                String[] units = _items.get(2);
                String[] users_units = _items.get(4);

                // This local list shadows the items field, so opening a report leaves the tab rows
                // used by executeOnClick unchanged.
                ArrayList<String[]> items = new ArrayList<String[]>();

                // One row per unit: the unit name followed by each participant's count
                for (int i = 0; i < units.length; i++) {
                    // Example: units ["Spearman","Archer"], users ["A","B"] and counts
                    // ["3;0","1;2"] give rows ["Spearman","3","1"] and ["Archer","0","2"]; each
                    // count string needs at least as many entries as there are units.
                    String[] row = new String[users.length + 1];
                    row[0] = units[i];

                    for (int j = 0; j < users.length; j++) {
                        row[j + 1] = users_units[j].split(";")[i];
                    }
                    items.add(row);
                }

                ListView listview = (ListView) dialog
                        .findViewById(R.id.listview);
                listview.setItemsCanFocus(false);
                BaseAdapter adapter = new Adapter_MilitaryAdvisor_Reports_View(
                        this, items);
                listview.setAdapter(adapter);
                dialog.show();
            }

        } catch (Exception e) {
            App.saveReport("body_militaryAdvisor", "showReportView");
            ExecuteError(e);
        }
    }

    private void showDetailedReportView(Document doc) {

    }

    @Override
    protected void AsyncTaskIsFishished(Storage res) {
        try {
            // Tab pages replace App.LastDocument and redraw the whole screen, while a single
            // report opens only a dialog and keeps the stored document. Other LAST_BODY values are
            // ignored.
            if (App.LAST_BODY.equals("militaryAdvisorMilitaryMovements")
                    || App.LAST_BODY.equals("militaryAdvisorCombatReports")) {
                App.LastDocument = res.getDocument();
                showAdvisor(res.getDocument());
            } else if (App.LAST_BODY.equals("militaryAdvisorReportView")) {
                showReportView(res.getDocument());
            } else if (App.LAST_BODY.equals("militaryAdvisorDetailedReportView")) {
                showDetailedReportView(res.getDocument());
            }
        } catch (Exception e) {
            App.saveReport("body_militaryAdvisor", "AsyncTaskIsFishished");
            ExecuteError(e);
        }
    }
}
