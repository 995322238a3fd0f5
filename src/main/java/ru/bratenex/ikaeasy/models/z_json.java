/*
 * Static lookups that return a nested JSON object or array for a key, or null instead of throwing
 * when the key is missing, holds another type, or the object itself is null.
 */
package ru.bratenex.ikaeasy.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class z_json {
	   public z_json (){
			
		}
	   
	   public static JSONObject getJSONObject(JSONObject jObject, String request){
		   JSONObject answ = null;
		   try{
			   answ = jObject.getJSONObject(request);
		   }
		   catch(Exception e){
		   }
		   return answ;
	   }
	   
	   public static JSONArray getJSONArray(JSONObject jObject, String request){
		   JSONArray answ = null;
		   try{
			   answ = jObject.getJSONArray(request);
		   }
		   catch(Exception e){
		   }
		   return answ;
	   }	   
}
