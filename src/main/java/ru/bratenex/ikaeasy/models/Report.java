/*
 * Builds a URL-encoded form query string for an error report, holding the app version, server URL,
 * last response body and device build details, and returns null when any step throws.
 */
package ru.bratenex.ikaeasy.models;

import android.os.Build;

import java.net.URLEncoder;
import java.util.Locale;

import ru.bratenex.ikaeasy.App;

public class Report {
	public static String getReport(){
		// Stays null unless every field encodes without an exception, so callers must handle a
		// null report.
		String result = null;
		String report = "";		
		
		try{											
			report = "version="+URLEncoder.encode(App.APP_VERSION);
			report += "&server="+URLEncoder.encode(App.HOST_URL)+"&body="+URLEncoder.encode(App.LAST_BODY)+"&date="+URLEncoder.encode(""+Build.TIME);
			report += "&locale="+URLEncoder.encode(Locale.getDefault().toString())+"&manufacturer="+URLEncoder.encode(Build.MANUFACTURER);
			report += "&model="+URLEncoder.encode(Build.MODEL)+"&product="+URLEncoder.encode(Build.PRODUCT);
			report += "&display="+URLEncoder.encode(Build.DISPLAY)+"&device="+URLEncoder.encode(Build.DEVICE);
			report += "&release="+URLEncoder.encode(Build.VERSION.RELEASE);					
			result = report;			
		}
		catch (Exception e){			
		}		
		return result;
	}
}
