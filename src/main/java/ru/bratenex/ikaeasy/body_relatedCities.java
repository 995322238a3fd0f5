/*
 * Shows the cities linked to the current one, parsed from App.LastDocument by
 * Millitary.getRelatedCities into rows of strings and handed to Adapter_RelatedCities with this
 * activity and the screen metrics. executeOnClick reads a view tag of the form "action;row". It
 * either opens a URL built from that row or shows a pick list of cities, and a choice there posts
 * a home-city change. When an async request ends, AsyncTaskIsFishished stores the returned
 * document and rebuilds the list from it.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.bratenex.ikaeasy.adapters.Adapter_RelatedCities;
import ru.bratenex.ikaeasy.handlers.Millitary;
import ru.bratenex.ikaeasy.models.Storage;

public class body_relatedCities extends CommonClass {

    /**
     * Rows from the last parsed document; executeOnClick indexes this list by the row number in a
     * view tag, so it is rebuilt together with the adapter.
     */
    private ArrayList<String[]> items;
    private DisplayMetrics metrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.body_city);

        // Filled before showAdvisor runs, since the adapter is built with these metrics.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        initVars("relatedCities");
        showAdvisor();
    }

    public void executeOnClick(View v) {
        try {
            // A tag such as "spinner;2" yields action "spinner" and row 2; a missing tag, no ";"
            // or a non-numeric row throws and lands in the catch below.
            final String[] s=((String) v.getTag()).split(";");
            int index = Integer.parseInt(s[1]);
            final String[] str = items.get(index);
            if(s[0].equals("retreat")) {
                openURL(App.WORLD_URL+"/index.php"+str[3]);
            }
            else if(s[0].equals("spinner")) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_combo);
                ListView listview = (ListView)dialog.findViewById(R.id.listview);
                // Column 2 holds ";"-separated entries that split on "="; only part [1] of each is
                // shown, in the same order, so a list position indexes cities directly.
                final String[] cities = str[2].split(";");
                final String[] strings = new String[cities.length];
                for(int j=0;j<cities.length;j++) {
                    strings[j] = cities[j].split("=")[1];
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.lv_change_city,R.id.text1,strings);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                listview.setAdapter(adapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> av, View view, int index, long id) {
                        dialog.dismiss();
                        String[] city = cities[index].split("=");
                        // Only an entry whose third part is "0" posts the change, sending its
                        // first part as newHomeCity; any other choice just closes the dialog.
                        if(city[2].equals("0")) {
                            String post_data="action=CityScreen&function=changeHomeCityOfMilitary"+
                                    "&actionRequest="+City_Info[0]+
                                    "&oldView=relatedCities"+str[1]+
                                    "&newHomeCity="+city[0];
                            openURL(App.WORLD_URL+"/index.php",post_data);
                        }
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {App.saveReport("body_relatedCities", "executeOnClick");ExecuteError(e);}
    }

    private void showAdvisor() {
        try {
            setHeaders(App.LastDocument);
            items = Millitary.getRelatedCities(App.LastDocument);

            ListView listview = (ListView) findViewById(R.id.lv_city_builds);
            BaseAdapter adapter=new Adapter_RelatedCities(context,items,this,metrics);
            listview.setAdapter(adapter);
        } catch (Exception e) {App.saveReport("body_relatedCities", "showAdvisor");ExecuteError(e);}
    }

    protected void AsyncTaskIsFishished(Storage res) {
        App.LastDocument=res.getDocument();
        showAdvisor();
    }
}
