/*
 * Holds the settings for one HTTP request: its URL, flags read back by getters, a dialog id, and a
 * POST body kept as a raw string, a key/value map or both. setPostData(String) fills both forms,
 * while setPostData(Map) sets only the map, so getPostString then builds the body by joining the
 * entries.
 */
package ru.bratenex.ikaeasy.models;

import java.util.HashMap;
import java.util.Map;

public class HttpStorage {
	private String url;
	private Boolean at_execute;
	private int url_task;
	private Boolean execute_error;
	private Boolean free_body;
	
	private int dialog_id;
	private Boolean get_json;
	private Map<String, String> post;
	private String postData;
	
	/**
	 * The need_progress_loading argument is stored as dialog_id.
	 */
	public HttpStorage(String url, Boolean at_execute, int url_task, int need_progress_loading, Boolean execute_error, Boolean free_body, Boolean get_json){
		this.url = url;
		this.at_execute = at_execute;
		this.url_task = url_task;
		this.execute_error = execute_error;
		this.free_body = free_body;
		this.get_json = get_json;
		this.dialog_id = need_progress_loading;
	}
	
	
	public final void setPostData(String post){
		this.postData = post;
		this.post = new HashMap<String, String>();
		// An empty string leaves the map empty, and a pair with no single "=" maps to "", so
		// "a=1&b" gives a→1 and b→"".
		if(!post.equals("")) {
			String tmp[] = post.split("&");
			for(String s : tmp) {
				String s1[] = s.split("=");
				this.post.put(s1[0], s1.length == 2 ? s1[1] : "");
			}
		}
	}
	
	public final void setPostData(Map<String, String> post){
		this.post = post;
	}
	
	public final Boolean isAtExecute(){
		return at_execute;
	}
	
	public final Boolean executeError(){
		return execute_error;
	}
	
	public final Boolean canFreeBody(){
		return free_body;
	}
	
	public final int getUrlTask(){
		return url_task;
	}
	
	public final int getDialogId(){
		return dialog_id;
	}
	
	public final String getUrl(){
		return url;
	}
	
	public final Boolean isJson(){
		return get_json;
	}
	
	public final Map<String, String> getPost(){
		return post;
	}
	
	// The raw post string takes precedence; otherwise the map is joined as key=value pairs.
	public final String getPostString(){
		String post = "";
		if(postData != null && postData.length() > 0) {
			post = this.postData;
		} else {
			if(this.post.size() > 0) {
				for (Map.Entry<String, String> entry : this.post.entrySet()) {
					post += "&" + entry.getKey() + "=" + entry.getValue();
				}
				// Drops the "&" added before the first pair; the pair order follows the map's
				// iteration order.
				post = post.substring(1);
			}
		}
		return post;
	}
}
