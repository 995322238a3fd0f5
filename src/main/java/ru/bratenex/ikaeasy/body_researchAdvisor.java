/*
 * Shows the research advisor parsed from App.LastDocument by Advisors.getResearchAdvisor: the
 * first row fills three totals, and the next four rows become the list of Adapter_ResearchAdvisor.
 * Tapping a row either shows a toast from that row or opens a doResearch URL for the matching
 * type. AsyncTaskIsFishished swaps in the returned document and redraws.
 */
package ru.bratenex.ikaeasy;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bratenex.ikaeasy.adapters.Adapter_ResearchAdvisor;
import ru.bratenex.ikaeasy.handlers.Advisors;
import ru.bratenex.ikaeasy.models.Storage;

public class body_researchAdvisor extends CommonClass {

    /**
     * Indexed by list position, so its order must match rows 1 to 4 of the parsed result.
     */
    private final static String[] types={"seafaring", "economy", "knowledge", "military"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.body_research_advisor);
        initVars("researchAdvisor");
        showAdvisor();
    }

    private void showAdvisor() {
        try {
            setHeaders(App.LastDocument);
            final ArrayList<String[]> items = Advisors.getResearchAdvisor(App.LastDocument);

            TextView tv_scientists=(TextView)findViewById(R.id.tv_scientists);
            TextView tv_points=(TextView)findViewById(R.id.tv_points);
            TextView tv_per_hour=(TextView)findViewById(R.id.tv_per_hour);

            ListView listview = (ListView)findViewById(R.id.listview);

            tv_scientists.setText(items.get(0)[0]);
            tv_points.setText(items.get(0)[1]);
            tv_per_hour.setText(items.get(0)[2]);

            ArrayList<String[]> items2=new ArrayList<String[]>();
            // Needs at least five parsed rows; with fewer, get throws and the catch below reports
            // it.
            for(int i=1;i<5;i++) {
                items2.add(items.get(i));
            }

            listview.setItemsCanFocus(true);
            BaseAdapter adapter=new Adapter_ResearchAdvisor(this,items2,items);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, View view, int index, long id) {
                    // Position 0 maps to items row 1 and to types[0]. With text in both [2] and
                    // [3], [3] is shown; with only [3], it follows the need-research label; an
                    // empty [3] starts the research.
                    String[] str=items.get(index+1);
                    if(!str[2].equals("") && !str[3].equals("")) {
                        showToastStr(str[3]);
                    }
                    else if(str[2].equals("") && !str[3].equals("")) {
                        showToastStr(getString(R.string.label_need_research)+" "+str[3]);
                    }
                    else {
                        openURL(App.WORLD_URL+"/index.php?action=Advisor&function=doResearch&type="+types[index]+"&actionRequest="+City_Info[0]);
                    }
                }
            });
        } catch (Exception e) {App.saveReport("body_researchAdvisor", "showAdvisor");ExecuteError(e);}
    }

    protected void AsyncTaskIsFishished(Storage res) {
        App.LastDocument=res.getDocument();
        showAdvisor();
    }
}
