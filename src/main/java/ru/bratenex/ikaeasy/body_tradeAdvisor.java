/*
 * Shows the trade advisor rows that Advisors.getTradeAdvisor parses from App.LastDocument, in a
 * list backed by Adapter_TradeAdvisor, or a "no items" text when there are none;
 * AsyncTaskIsFishished stores each returned document and redraws.
 */
package ru.bratenex.ikaeasy;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bratenex.ikaeasy.adapters.Adapter_TradeAdvisor;
import ru.bratenex.ikaeasy.handlers.Advisors;
import ru.bratenex.ikaeasy.models.Storage;

public class body_tradeAdvisor extends CommonClass {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.body_city);
        initVars("tradeAdvisor");
        showAdvisor();
    }

    private void showAdvisor() {
        // Looked up outside the try so both views are at hand for either branch; each branch
        // leaves exactly one of them visible.
        TextView not_items=(TextView)findViewById(R.id.not_items);
        ListView listview = (ListView)findViewById(R.id.lv_city_builds);
        try {
            setHeaders(App.LastDocument);
            ArrayList<String[]> items=Advisors.getTradeAdvisor(App.LastDocument);
            if (items.size()>0) {
                not_items.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                listview.setItemsCanFocus(true);
                BaseAdapter adapter=new Adapter_TradeAdvisor(this,items);
                listview.setAdapter(adapter);
            } else {
                not_items.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
            }
        } catch (Exception e) {App.saveReport("body_tradeAdvisor", "showAdvisor");ExecuteError(e);}
    }

    protected void AsyncTaskIsFishished(Storage res) {
        App.LastDocument=res.getDocument();
        showAdvisor();
    }
}
