/*
 * Builds a form for loading free transport ships with up to five resources and sending them to a
 * target city parsed by Transport.getTransport. Each resource row has an edit field whose watcher
 * clamps the amount by getCountSources, stores it in sources_in and recalculates free_ship through
 * recalc_free_ship. The min, max and more buttons, and the more dialog, only write text into that
 * field, so every change passes the same watcher. The OK button posts the amounts and the number
 * of ships used, free_ship_start minus free_ship. An error result shows its message in place of
 * the form.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.bratenex.ikaeasy.handlers.Transport;
import ru.bratenex.ikaeasy.models.Storage;

public class body_transport extends CommonClass {

    /**
     * Free ships read at load time; all amounts together are capped at this times 500, and it
     * changes only on the next load.
     */
    private int free_ship_start=0;
    /**
     * Ships left after the current amounts, kept up to date by recalc_free_ship.
     */
    private int free_ship=0;
    /**
     * sources_in, sources_name and sources_post_field share indices 0..4. For one resource they hold
     * the entered amount, the SOURCES key and the post field.
     */
    private int[] sources_in={0,0,0,0,0};
    private final static String[] sources_name={"wood","wine","marble","crystal","sulfur"};
    private final static String[] sources_post_field={"cargo_resource","cargo_tradegood1","cargo_tradegood2","cargo_tradegood3","cargo_tradegood4"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.body_transport);
        initVars("transport");
        showTransport();
    }

    private void showTransport() {
        try {
            setHeaders(App.LastDocument);

            final String[] data=Transport.getTransport(App.LastDocument);

            TextView tv_error=(TextView)findViewById(R.id.tv_error);
            LinearLayout all_good=(LinearLayout)findViewById(R.id.all_good);
            LinearLayout not_colonized=(LinearLayout)findViewById(R.id.colonize_info);
            not_colonized.setVisibility(View.GONE);
            // When data[0] is "error", data[1] carries the message; otherwise data[0] is the
            // target text, [1] the journey time, [2] the destination id, [3] the button label and
            // [4] the value sent as id.
            if (data[0].equals("error")) {
                tv_error.setVisibility(View.VISIBLE);
                tv_error.setText(data[1]+"\n\n"+getString(R.string.label_error_text_port_blocked));
                all_good.setVisibility(View.GONE);
            }
            else {
                tv_error.setVisibility(View.GONE);
                all_good.setVisibility(View.VISIBLE);

                // Free ships are the text before the first "(" in the ship entry, so "12 (20)"
                // gives 12; text without "(" makes substring throw, which the catch below reports.
                String temp=SOURCES.get("ship")[1].substring(0,SOURCES.get("ship")[1].indexOf("(")).trim();
                free_ship=Integer.parseInt(temp);
                free_ship_start=free_ship;

                TextView tv_ship_0=(TextView)findViewById(R.id.tv_ship_0);
                TextView tv_ship_1=(TextView)findViewById(R.id.tv_ship_1);
                TextView tv_target2=(TextView)findViewById(R.id.tv_target2);
                TextView tv_journeytime=(TextView)findViewById(R.id.tv_journeytime);
                final Button btn_ok=(Button)findViewById(R.id.btn_ok);

                tv_target2.setText(data[0]);
                tv_journeytime.setText(data[1]);

                // Starts at 0 in use; the watchers rewrite it as amounts change.
                tv_ship_0.setText("0");
                tv_ship_1.setText(" / "+free_ship_start);

                for(int i=0;i<5;i++) {
                    // Views are found by name (lv_0, edit_0, btn_0_min and so on), so the layout
                    // ids must follow the same index as sources_name.
                    int _id=context.getResources().getIdentifier("lv_"+i,"id",context.getPackageName());
                    LinearLayout lv=(LinearLayout)findViewById(_id);
                    // A resource whose cap in SOURCES is "0" hides its row, gets no listeners and
                    // is left out of the post.
                    if(!SOURCES.get(sources_name[i])[0].equals("0")) {
                        lv.setVisibility(View.VISIBLE);
                        _id=context.getResources().getIdentifier("edit_"+i,"id",context.getPackageName());
                        final EditText et=(EditText)findViewById(_id);

                        _id=context.getResources().getIdentifier("btn_"+i+"_min","id",context.getPackageName());
                        Button btn_min=(Button)findViewById(_id);

                        _id=context.getResources().getIdentifier("btn_"+i+"_max","id",context.getPackageName());
                        Button btn_max=(Button)findViewById(_id);

                        _id=context.getResources().getIdentifier("btn_"+i+"_more","id",context.getPackageName());
                        Button btn_more=(Button)findViewById(_id);

                        addActionOnButton(et,btn_min,btn_max,btn_more,sources_name[i],i,tv_ship_0);
                    }
                    else {
                        lv.setVisibility(View.GONE);
                    }
                }

                btn_ok.setText(data[3]);
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Nothing is posted until at least one ship is in use.
                        if(free_ship_start-free_ship>0) {
                            String post="action=transportOperations&function=loadTransportersWithFreight&"+
                                        "actionRequest="+City_Info[0]+
                                        "&id="+data[4]+
                                        "&destinationCityId="+data[2]+
                                        "&capacity=5&max_capacity=5&jetPropulsion=0";
                            // Only shown rows add a field, each with the amount its watcher last
                            // stored.
                            for(int i=0;i<5;i++) {
                                if(!SOURCES.get(sources_name[i])[0].equals("0")) {
                                    post+="&"+sources_post_field[i]+"="+sources_in[i];
                                }
                            }
                            post+="&transporters="+(free_ship_start-free_ship);

                            openURL(App.WORLD_URL+"/index.php",post);
                        }
                    }
                });
            }
        } catch (Exception e) {App.saveReport("body_transport", "showTransport");ExecuteError(e);}
    }

    /**
     * Wires one resource row: i indexes sources_in and the static arrays, c is the SOURCES key
     * used by the max button, and tv_ship_0 shows the ships in use.
     */
    private void addActionOnButton(final EditText et,Button btn_min,Button btn_max,Button btn_more,final String c,final int i,final TextView tv_ship_0) {
        btn_min.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int _sum=sources_in[i];
                // Amounts above 500 that are not a multiple of 500 are first rounded up. Then 500
                // or less clears the field, and more drops by 500. E.g. 1234 becomes 1500 and then
                // 1000, 1000 becomes 500 and 300 becomes 0.
                if(_sum>500 && _sum/500.0!=Math.floor(_sum/500)) _sum=(int)Math.floor(_sum/500)*500+500;
                if(_sum<=500) et.setText("0");
                else {
                    _sum-=500;
                    if(_sum<0) _sum=0;
                    et.setText(""+_sum);
                }
            }
        });

        btn_max.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes the full cap; the watcher then cuts it to what the free ships can still
                // carry.
                et.setText(SOURCES.get(c)[0]);
            }
        });

        btn_more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialogMore(et,i);
            }
        });

        // Every change is clamped by getCountSources, and empty text counts as 0 (more than an
        // int holds counts as the most). Writing the clamped value re-enters this watcher once,
        // which then finds nothing to change. A reload's watcher replaces the last load's.
        App.replaceTextWatcher(et, new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int count=0;
                if(!s.toString().equals(""))
                    count=App.parseAmount(s.toString());
                int clamped=getCountSources(count,i);
                if(clamped!=count) {
                    count=clamped;
                    et.setText(""+count);
                }
                // Stored before recalc_free_ship, which sums all five entries.
                sources_in[i]=count;
                recalc_free_ship();
                tv_ship_0.setText(""+(free_ship_start-free_ship));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Opens a dialog with step buttons for resource i. Each step is computed from sources_in[i],
     * the value the main field already holds, not from the dialog text. The result is written into
     * the dialog field, whose watcher clamps it and copies it into et.
     */
    private void showDialogMore(final EditText et,final int i) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_transport);
            dialog.setTitle(R.string.label_transport_dialog_title);
            final EditText edit=(EditText)dialog.findViewById(R.id.edit);
            Button btn_500_1=(Button)dialog.findViewById(R.id.btn_500_1);
            Button btn_500_2=(Button)dialog.findViewById(R.id.btn_500_2);
            Button btn_1k=(Button)dialog.findViewById(R.id.btn_1k);
            Button btn_2k=(Button)dialog.findViewById(R.id.btn_2k);
            Button btn_5k=(Button)dialog.findViewById(R.id.btn_5k);
            Button btn_10k=(Button)dialog.findViewById(R.id.btn_10k);
            Button btn_25k=(Button)dialog.findViewById(R.id.btn_25k);
            Button btn_50k=(Button)dialog.findViewById(R.id.btn_50k);
            Button btn_ok=(Button)dialog.findViewById(R.id.btn_ok);

            edit.setText(""+sources_in[i]);

            btn_500_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Rounds up to a multiple of 500, then takes 500 off, never going below 0:
                    // 1234 gives 1000, 1000 gives 500, 300 gives 0.
                    int _sum=sources_in[i];
                    if(_sum>500 && _sum/500.0!=Math.floor(_sum/500)) _sum=(int)Math.floor(_sum/500)*500+500;
                    _sum-=500;
                    if(_sum<0) _sum=0;
                    edit.setText(""+_sum);
                }
            });
            btn_500_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int _sum=sources_in[i];
                    // Rounds down to a multiple of 500, then adds 500: 1234 gives 1500 and 1000
                    // gives 1500.
                    if(_sum/500.0!=Math.floor(_sum/500)) _sum=(int)Math.floor(_sum/500)*500;
                    _sum+=500;
                    edit.setText(""+_sum);
                }
            });
            btn_1k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Steps add to the stored amount; the dialog watcher clamps the total.
                    edit.setText(""+(sources_in[i]+1000));
                }
            });
            btn_2k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    edit.setText(""+(sources_in[i]+2000));
                }
            });
            btn_5k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    edit.setText(""+(sources_in[i]+5000));
                }
            });
            btn_10k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    edit.setText(""+(sources_in[i]+10000));
                }
            });
            btn_25k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    edit.setText(""+(sources_in[i]+25000));
                }
            });
            btn_50k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    edit.setText(""+(sources_in[i]+50000));
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    int count=0;
                    if(!s.toString().equals(""))
                        count=App.parseAmount(s.toString());
                    // Clamped with the same rule as the main field, so the cap holds whichever
                    // field is edited.
                    int clamped=getCountSources(count,i);
                    if(clamped!=count) {
                        count=clamped;
                        edit.setText(""+count);
                    }
                    // Copies the dialog text into the main field, whose own watcher stores the
                    // amount and updates the ship count.
                    et.setText(""+s);
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            dialog.show();
        } catch (Exception e) {App.saveReport("body_transport", "showDialogMore");ExecuteError(e);}
    }

    /**
     * Returns s limited to 0 and the SOURCES cap for resource ii, then to the room left on the
     * free ships after the other four amounts. E.g. with 3 free ships (1500), 1000 in other rows
     * and 800 asked of a cap of 2000, it returns 500.
     */
    private int getCountSources(int s,int ii) {
        if(s<0) s=0;
        if(s>Integer.parseInt(SOURCES.get(sources_name[ii])[0]))
            s=Integer.parseInt(SOURCES.get(sources_name[ii])[0]);

        int ss=0;
        for(int i=0;i<5;i++) {
            if(i!=ii) ss+=sources_in[i];
        }
        // each free ship carries 500 units
        int _all=free_ship_start*500;
        if(_all-ss<s) return _all-ss;
        else return s;
    }
    /**
     * Sets free_ship to free_ship_start less one ship per started 500 of the total: the integer
     * division counts full loads and the check below adds one for a remainder. E.g. a total of
     * 1200 uses 2 plus 1, so 3 ships; 1000 uses 2.
     */
    private void recalc_free_ship() {
        int ss=0;
        for(int i=0;i<5;i++) {
            ss+=sources_in[i];
        }
        free_ship=free_ship_start-(int)Math.ceil(ss/500);
        if(ss/500.0!=Math.floor(ss/500)) free_ship--;
    }
    /**
     * Stores the returned document and rebuilds the form, which reads the free ships and caps
     * again.
     */
    protected void AsyncTaskIsFishished(Storage res) {
        App.LastDocument=res.getDocument();
        showTransport();
    }
}
