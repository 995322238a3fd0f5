/*
 * Holds one request's settings and its result as they pass between request code and its callers:
 * the URL with either a raw or a map POST body, execution flags, the error code, and the parsed
 * document or raw content. setError also derives the success status, so status is true only after
 * an error code of zero.
 */
package ru.bratenex.ikaeasy.models;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;

public class Storage {
	/**
	 * Starts at 1 with STATUS false, so a fresh object reads as failed until setError(0) is
	 * called.
	 */
	private int ERROR = 1;
	private Document DOCUMENT = null;
	private Boolean STATUS = false;
	private String URL = "";
	private String POST = "";	
	private Boolean AT_EXECUTE = true;	
	private int URL_TASK = 0;
	private Boolean EXECUTE_ERROR = true;
	private String CONTENT = null;
	private Boolean _isJSON = false;
	private Map<String, String> MAP_POST = new HashMap<String, String>();
	
	public Storage(){

	}		
	
	public void setError(int err){
		ERROR = err;
		STATUS = (err==0);
	}
	
	public void setIsJSON(){
		_isJSON = true;
	}
	
	public void setDocument(Document doc){
		DOCUMENT = doc;
	}	
	
	public void setQuery(String url, String post_query){
		URL=url;
		POST=post_query;
	}
	
	/**
	 * Replaces only the map body; a raw body set earlier through the other overload is kept.
	 */
	public void setQuery(String url, Map<String, String> post_query){
		URL=url;
		MAP_POST=post_query;		
	}	
	
	public void setParams(Boolean at_execute, int url_task, Boolean execute_error){
		AT_EXECUTE = at_execute;
		URL_TASK = url_task;
		EXECUTE_ERROR = execute_error;
	}	
	
	public void setContent(String content){
		CONTENT = content;
	}
	
	public Boolean isJSON(){
		return _isJSON;
	}	
	
	public int getError(){
		return ERROR;
	}
	
	public int getUrlTask(){
		return URL_TASK;
	}
	
	public String getContent(){
		return CONTENT;
	}
	
	public Boolean getAtExecute(){
		return AT_EXECUTE;
	}
	
	public Boolean getExecuteError(){
		return EXECUTE_ERROR;
	}	
	
	public Document getDocument(){
		return DOCUMENT;
	}	
	
	public Boolean getStatus(){
		return STATUS;
	}
	public String getURL(){
		return URL;
	}
	
	public String getPost(){
		return POST;
	}
	
	public Map<String, String> getMapPost(){
		return MAP_POST;
	}	
}
