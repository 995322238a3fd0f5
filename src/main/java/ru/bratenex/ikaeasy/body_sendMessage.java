/*
 * Builds the in-game message form from Diplomacy.getSendIKMessage: the recipient in s[0], the
 * subject spec in s[1] and the base post fields in s[2]. With one fixed subject only the text is
 * added to the post. Otherwise a button opens a pick list of subjects, and the chosen id is posted
 * as msgType along with the text. Sending goes through openURL, and AsyncTaskIsFishished rebuilds
 * the form only while App.LAST_BODY still names this screen.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ru.bratenex.ikaeasy.handlers.Diplomacy;
import ru.bratenex.ikaeasy.models.Storage;

public class body_sendMessage extends CommonClass {

    /**
     * Id of the chosen subject, posted as msgType; set to the default on each rebuild and changed
     * by the pick list.
     */
    private String subjectId="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.body_sendikmessage);
        initVars("sendIKMessage");
        showSendIKMessage();
    }

    private void showSendIKMessage() {
        try {
            setHeaders(App.LastDocument);

            TextView recipient=(TextView)findViewById(R.id.recipient);
            final TextView subject=(TextView)findViewById(R.id.subject);
            final Button btn_sel_subject=(Button)findViewById(R.id.btn_sel_subject);
            Button btn_send=(Button)findViewById(R.id.btn_send);
            final EditText text=(EditText)findViewById(R.id.text);

            final String[] s=Diplomacy.getSendIKMessage(App.LastDocument);
            recipient.setText(s[0]);

            // Cleared on each build, so the form reloaded after a send starts empty.
            text.setText("");

            // Without "=" there is a single fixed subject. The text is then added to the map of s[2].
            if(!s[1].contains("=")) {
                subject.setText(s[1]);
                subject.setVisibility(View.VISIBLE);
                btn_sel_subject.setVisibility(View.GONE);
                btn_send.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String d=text.getText().toString();
                        if(d.length()>0) {
                            Map<String,String> post=PostStringToMap(s[2]);
                            post.put("content", d);
                            openURL(App.WORLD_URL+"/index.php",post);
                        }
                        else {
                            showToast(R.string.label_error_text_is_null);
                        }
                    }      
                });
            }
            else {
                String[] ss=null;
                final ArrayList<String[]> subject_list=new ArrayList<String[]>();

                // Each "name=id" entry goes into subject_list. The default is the first entry
                // whose text contains "1" anywhere; if none does, ss keeps the last entry from the
                // first loop. E.g. "A=2;B=1" picks B, and "A=2;B=3" also ends on B.
                if(s[1].contains(";")) {
                    String[] arr=s[1].split(";");
                    int len=arr.length;
                    for(int i=0;i<len;i++) {
                        ss=arr[i].split("=");
                        subject_list.add(ss);
                    }
                    for(int i=0;i<len;i++) {
                        String part=arr[i];
                        if(part.contains("1")) {
                            ss=part.split("=");
                            break;
                        }
                    }
                }
                else {
                    // A single "name=id" entry is both the only choice and the default.
                    ss=s[1].split("=");
                    subject_list.add(ss);
                }

                subjectId=ss[1];
                btn_sel_subject.setText(ss[0]);

                btn_sel_subject.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.dialog_combo);
                        dialog.setTitle(R.string.label_hint_select_subject);
                        // Stored in the inherited dialog_listview field, with its listener set,
                        // before showCombo(subject_list) is called.
                        dialog_listview=(ListView)dialog.findViewById(R.id.listview);
                        dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> av, View view, int index, long id) {
                                // The list position indexes subject_list directly; picking the
                                // current subject only closes the dialog.
                                String[] str=subject_list.get(index);
                                if(!str[1].equals(subjectId)) {
                                    subjectId=str[1];
                                    btn_sel_subject.setText(str[0]);
                                }
                                dialog.dismiss();
                            }
                        });
                        showCombo(subject_list);
                        dialog.show();
                    }
                });

                btn_send.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String d=text.getText().toString();
                        if(d.length()>0) {
                            // A fresh map is built from s[2] on each tap, and msgType is read from
                            // subjectId at tap time, so the last pick wins.
                            Map<String,String> post=PostStringToMap(s[2]);
                            post.put("msgType", subjectId);
                            post.put("content", d);
                            openURL(App.WORLD_URL+"/index.php",post);
                        }
                        else {
                            showToast(R.string.label_error_text_is_null);
                        }
                    }      
                });
            }
        } catch (Exception e) {App.saveReport("body_sendMessage", "showSendIKMessage");ExecuteError(e);}
    }

    protected void AsyncTaskIsFishished(Storage res) {
        if(App.LAST_BODY.equals("sendIKMessage")) {
            App.LastDocument=res.getDocument();
            showSendIKMessage();
        }
    }
}
