/*
 * Base activity that runs HTTP requests off the UI thread and passes their results to overridable
 * hooks. The openURL overloads fill in defaults, wrap the parameters in an HttpStorage, optionally
 * show the progress dialog and start an ATnewRequest. That task calls App's getResponse or
 * getResponseJSON in the background. Back on the UI thread, it removes the dialog and either hands
 * the Storage to processNewResponse, or calls processHaveError and then shows a reload prompt or a
 * toast. Subclasses customise this by overriding AsyncTaskIsExecute, processNewResponse,
 * processHaveError and executeErrorConnectionButtonNo. Requests depend on application, which
 * onCreate sets, so onCreate must run first.
 */
package ru.bratenex.ikaeasy.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ru.bratenex.ad.Banner;
import ru.bratenex.ikaeasy.App;
import ru.bratenex.ikaeasy.R;
import ru.bratenex.ikaeasy.body_auth;

public class Action extends Activity {
	protected Context context=this;
	/**
	 * Set in onCreate by casting the application context to App; openURL requests and ExecuteError
	 * both use it.
	 */
	protected App application=null;
	/**
	 * Kept so that showDialogErrorLoading_Reload opens no second prompt while one is still
	 * showing.
	 */
	private AlertDialog	DIALOG_RELOAD=null;
	protected String LASTPOSITION="";
	/**
	 * Raised by each retry from the reload prompt and reset to zero once a response is accepted.
	 */
	private int error_count_reload=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (App) getApplicationContext();	
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}	
	
	/**
	 * Loads an ad into the layout's banner view; a layout without bannerView is left as it is.
	 */
	protected void showAD(){
		Banner mBanner = (Banner)findViewById(R.id.bannerView);		
		if(mBanner!=null){
			mBanner.hide();
			mBanner.setTimeout(10);
			mBanner.setPublisherId(923833710);
			mBanner.setAdSpaceId(65737463);
			mBanner.setBackgroundColor(0xfff6ebbc);
			mBanner.getAd();
		}
	}
	
		
	/**
	 * Starts the given activity and finishes this one, so Back does not return here.
	 */
	protected void createNewActivity(Class<?> nextClass){
		Intent intent = new Intent();
		intent.setClass(this, nextClass);
		startActivity(intent);
        finish();
	}
	/**
	 * Resends a failed request with the same URL, task code and at-execute flag. Post data is
	 * empty, and the progress, error and body options take their defaults. This matches the fact
	 * that the reload prompt is only offered for requests that had no post data.
	 */
	private void repeatRequest(Storage res){
		error_count_reload++;
		openURL(res.getURL(), "", res.getAtExecute(), res.getUrlTask() );		
	}
	/**
	 * When need_progress_loading is above zero, it is passed to showDialog as a dialog id, so
	 * onCreateDialog has to build that id. Only id 1 is built here.
	 */
	protected void openURL(String url, Map<String, String> post, Boolean at_execute, int url_task, int need_progress_loading, Boolean execute_error, Boolean free_body, Boolean get_json){
		HttpStorage hs = new HttpStorage(url, at_execute, url_task, need_progress_loading, execute_error, free_body, get_json);
		hs.setPostData(post);
		if(need_progress_loading>0)
			showDialog(need_progress_loading);
				
		new ATnewRequest().execute(hs);
	}
	protected void openURL(String url, String post, Boolean at_execute, int url_task, int need_progress_loading, Boolean execute_error, Boolean free_body, Boolean get_json){		
		HttpStorage hs = new HttpStorage(url, at_execute, url_task, need_progress_loading, execute_error, free_body, get_json);
		hs.setPostData(post);
		if(need_progress_loading>0)
			showDialog(need_progress_loading);
				
		new ATnewRequest().execute(hs);
	}	
	/**
	 * The shorter overloads fill in defaults down this chain: get_json false, free_body false,
	 * execute_error true, dialog id 1, url_task 0 and at_execute false. For example, openURL(url)
	 * becomes openURL(url, "", false, 0, 1, true, false, false).
	 */
	protected void openURL(String url, String post, Boolean at_execute, int url_task, int need_progress_loading, Boolean execute_error, Boolean free_body){
		openURL(url, post, at_execute, url_task, need_progress_loading, execute_error, free_body, false);
	}
	protected void openURL(String url, String post, Boolean at_execute, int url_task, int need_progress_loading, Boolean execute_error){
		openURL(url, post, at_execute, url_task, need_progress_loading, execute_error, false, false);		
	}
	protected void openURL(String url, String post, Boolean at_execute, int url_task, int need_progress_loading){
		openURL(url, post, at_execute, url_task, need_progress_loading, true, false, false);		
	}
	protected void openURL(String url, String post, Boolean at_execute, int url_task){
		openURL(url, post, at_execute, url_task, 1, true, false, false);		
	}		
	protected void openURL(String url, String post, Boolean at_execute){
		openURL(url, post, at_execute, 0, 1, true, false, false);		
	}
	
	protected void openURL(String url, Map<String, String> post){
		openURL(url, post, false, 0, 1, true, false, false);		
	}
	protected void openURL(String url, String post){
		openURL(url, post, false, 0, 1, true, false, false);
	}
	protected void openURL(String url){
		openURL(url, "", false, 0, 1, true, false, false);		
	}	
	
	/**
	 * Prints the exception, flags the application to show an error dialog, and moves to body_auth,
	 * finishing this activity.
	 */
	protected void ExecuteError(Exception e){
		e.printStackTrace();
		application.need_show_error_dialog=true;
		gotoErrorPage();
	}
		
	/**
	 * Used for failed requests that carried post data; it only shows a connection-failure toast
	 * and offers no retry.
	 */
	private void showDialogErrorLoading(Storage res){
		showToast(R.string.label_hint_error_fail_connect);
	}	
	
	/**
	 * The message is the timeout text only when getError() is App.ERROR_TIMEOUT.
	 */
	private void showDialogErrorLoading_Reload(final Storage res){
		// While a reload prompt is visible, later failures build no new one, so dialogs do not
		// stack.
		if(DIALOG_RELOAD==null || !DIALOG_RELOAD.isShowing()){
			int msg=(res.getError()==App.ERROR_TIMEOUT?R.string.label_hint_inet_error_reload_timeout:R.string.label_hint_inet_error_reload);
			
			// The Yes button resends the request through repeatRequest; the No button calls the
			// executeErrorConnectionButtonNo hook.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					       .setCancelable(false)
					       .setPositiveButton(R.string.label_Yes, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					                repeatRequest(res);
					           }
					       })
					       .setNegativeButton(R.string.label_No, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					                executeErrorConnectionButtonNo();
					           }
					       });
			DIALOG_RELOAD = builder.create();
			DIALOG_RELOAD.show();
		}			
	}
	
	/**
	 * The dialog_one_text layout must contain a TextView with id text, or setText fails on a null
	 * view.
	 */
	protected void customDialog(String title, String text){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_one_text);
		dialog.setTitle(title);
		TextView tv = (TextView)dialog.findViewById(R.id.text);		
		tv.setText(text);
		dialog.show();
	}
	protected void gotoErrorPage(){
		createNewActivity(body_auth.class);
	}
	
	/**
	 * These hooks do nothing by default. AsyncTaskIsExecute runs on a successful at-execute
	 * response, and its return value replaces that response before any further handling.
	 */
	protected void executeErrorConnectionButtonNo(){}
	protected void processHaveError(Storage response){}
	protected void processNewResponse(Storage response){}
	protected Storage AsyncTaskIsExecute(Storage res){return res;}
	
	protected void showToast(int resource){
		Toast toast = Toast.makeText(this, resource, Toast.LENGTH_SHORT);
		toast.show();			
	}
	protected void showToastStr(String str){
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		toast.show();					
	}
	protected void showToastStr(String str, int LENGTH){
		Toast toast = Toast.makeText(this, str, LENGTH);
		toast.show();					
	}
		
	/**
	 * Builds only id 1, an indeterminate, cancelable loading spinner; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
	        case 1: // Progress dialog shown while loading.
	            dialog = new ProgressDialog(this);
	            ((ProgressDialog)dialog).setTitle("");
	            ((ProgressDialog)dialog).setMessage(getString(R.string.label_hint_loading));	  
	            ((ProgressDialog)dialog).setIndeterminate(true);
	            ((ProgressDialog)dialog).setCancelable(true);
	            break;	    		
		}
	    return dialog;
	}
		
	/**
	 * Splits a post string into a map; for example, "a=1&b=&c" gives {a=1, b=, c=}. A pair with
	 * more than one equals sign, such as a=1=2, keeps its key with an empty value. A later
	 * duplicate key overwrites an earlier one, and an empty string gives an empty map.
	 */
	protected Map<String, String> PostStringToMap(String post){
		Map<String, String> _post=new HashMap<String, String>();
		if(!post.equals("")){
			String[] tmp=post.split("&");
			for(String s:tmp){
				String[] s1=s.split("=");
				_post.put(s1[0], s1.length==2?s1[1]:"");
			}
		}				
		return _post;
	}
	
	 /**
	  * doInBackground copies the HttpStorage options into these fields, so onPostExecute can read
	  * them on the UI thread.
	  */
	 private class ATnewRequest extends AsyncTask<HttpStorage, Void, Storage> {
		private int _URL_TASK=0;
		private Boolean _AT_EXECUTE=true, _EXECUTE_ERROR=true, _FREE_BODY=false;
		private int _DIALOD_ID=1;
         protected Storage doInBackground(HttpStorage... values) {
        	 HttpStorage hs = values[0];
        	 _FREE_BODY = hs.canFreeBody();
        	 _AT_EXECUTE = hs.isAtExecute();
        	 _URL_TASK = hs.getUrlTask();
        	 _EXECUTE_ERROR = hs.executeError();
        	 _DIALOD_ID = hs.getDialogId();        	 
        	 // If App.WORLD_URL is empty and App.NOW_BODY is not "A", body_auth is started, but
        	 // the request below still runs.
        	 if(App.WORLD_URL.equals("") && !App.NOW_BODY.equals("A"))
        		 createNewActivity(body_auth.class);
    		 // Chooses the form fetch or the JSON fetch from hs.isJson(); the JSON fetch sends the
    		 // post data as a string.
    		 return !hs.isJson() ? application.getResponse(hs.getUrl(), hs.getPost(), _AT_EXECUTE, _URL_TASK, _EXECUTE_ERROR) : application.getResponseJSON(hs.getUrl(), hs.getPostString(), _AT_EXECUTE, _URL_TASK, _EXECUTE_ERROR);                     
         }

         protected void onPostExecute(Storage res) {
        	 // The at-execute hook runs only on a successful response, before the dialog is
        	 // removed.
        	 if(res.getStatus() && _AT_EXECUTE){
        		 res = AsyncTaskIsExecute(res);
        	 }
        	 removeDialog(_DIALOD_ID);
        	 // A response is accepted if it succeeded or if error handling was turned off for it;
        	 // for example, a failed request sent with execute_error false still reaches
        	 // processNewResponse.
        	 if(res.getStatus() || !_EXECUTE_ERROR){
            	 error_count_reload=0;
            	 if(!res.isJSON()){
            		 if(!_FREE_BODY){
            			 // For a non-JSON response not marked free-body, a LAST_BODY under three
            			 // characters with a NOW_BODY over three starts body_auth.
            			 // processNewResponse is still called afterwards.
            			 if(App.LAST_BODY.length() < 3 && App.NOW_BODY.length() > 3){
            				 createNewActivity(body_auth.class);
            			 }
            		 }
            	 }
            	 processNewResponse(res);
             }else{
	            processHaveError(res);
	            // A failed request with no post data, as either string or map, gets the retry
	            // prompt; a request that had post data gets only a toast.
	            if(res.getPost().equals("") && res.getMapPost().size()<=0 )
	            	showDialogErrorLoading_Reload(res);
	            else showDialogErrorLoading(res);
             }    	 
         }    	 
    }
}
