/*
 * Static parsers that turn jsoup Documents of the game's advisor pages into lists of String[]
 * rows, where each array index has a fixed meaning set by the method that builds it. None of them
 * share state; each reads the page by CSS selectors. Visible HTML text is usually taken by
 * HtmlManipulator.replaceHtmlEntities followed by a regex that strips tags. The output feeds list
 * adapters, such as the report adapter, which read the same indexes.
 */
package ru.bratenex.ikaeasy.handlers;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.bratenex.ikaeasy.App;
import ru.bratenex.ikaeasy.R;
import ru.bratenex.ikaeasy.models.HtmlManipulator;

public class Advisors {
	/**
	 * Builds a battle report in a fixed order: ["TRUE", header], then the attacker's and
	 * defender's labels and texts, unit column keys, player names, each player's ";"-joined
	 * counts, and finally the result text with resources markup. A page without an attacker
	 * section yields only ["FALSE", header, paragraph text].
	 */
	public static ArrayList<String[]> getMilitaryAdvisor_ReportView(Document doc, Context context) {
	  ArrayList<String[]> item = new ArrayList<String[]>();
	  Element root = doc.getElementById("troopsReport");
	  Element h3 = root.select("h3.header").get(0);
	  
	  if (root.select("div.attacker").size() > 0) {
	       item.add(new String[] {"TRUE", h3.text()});
	       Element elem = root.select("div.attacker").get(0);
	       String[] s  = new String[]{elem.select("label").text(), HtmlManipulator.replaceHtmlEntities(elem.select("span").html()).replaceAll("(<[^>]+>)", "").trim(), "", ""};
	       elem = root.select("div.defender").get(0);
	       s[2] = elem.select("label").text();
	       s[3] = HtmlManipulator.replaceHtmlEntities(elem.select("span").html()).replaceAll("(<[^>]+>)", "").trim();
	       item.add(s);
	       String temp = "";
	       root = root.select("table.overview").get(0);
	       Elements td_s = root.select("td.headline div");
	       for (Element td:td_s) {
	    	 if (td.hasClass("col1") == false) {
	    	   // The second class token of each unit header cell is its column key: class "x y"
	    	   // gives "y".
	    	   temp = temp + ";" + td.attr("class").split(" ")[1];
	    	 }
		   }
	       // Drops the leading ";"; at least one unit column is needed here.
	       s  = temp.substring(1).split(";");
	       int count_units = s.length;
	       item.add(s);
	       String _users = "";
	       int count_player = 0;
	       Map<String,String[]> users_units = new HashMap<String, String[]>();
	       // Each distinct name gets one array of "-" placeholders, and _users records the names
	       // in order of first appearance.
	       for (Element td:root.select("td.firstCol")) {
	    	   if (users_units.get(td.text()) == null) {
	    		   s  = new String[count_units];
	    	       for(int i = 0; i < count_units; i++) s[i] = "-";
	    	       users_units.put(td.text(), s);
	    	       count_player = count_player + 1;
	    	       _users = _users + ";" + td.text();
	    	   }
	       } 
	       // A lone player gets a second entry named by the label_enemies string, so both sides
	       // have a name and a counts array.
	       if (count_player == 1) {
	    	   s  = new String[count_units];
	    	   for(int i = 0; i < count_units; i++) s[i] = "-";
	    	   _users = _users + ";" + context.getString(R.string.label_enemies);
	    	   users_units.put(context.getString(R.string.label_enemies), s);
	    	   count_player = count_player + 1;
	       }
	       _users = _users.substring(1);
	       String firstNick = ""; 
	       Element tr;
	       int position = 0;
	       String[] s1;
	       Elements tr_s = root.select("tr.textred, tr.textgreen");
	       for (int i = 0; i < tr_s.size(); i++) {
	    	   tr = tr_s.get(i);
	    	   String name = tr.select("td.firstCol").text();
	    	   // Once the first name appears again, position becomes 7 and stays 7. That row and
	    	   // all later rows write their counts from index 7, i.e. s1[7 + z].
	    	   if (firstNick.equals(name)) position = 7;
	    	   if (firstNick.equals("")) firstNick = name;
	    	   
	    	   s1 = users_units.get(name);
	    	   td_s = tr.select("td.numbers");
	    	   for (int z = 0; z < td_s.size(); z++) {
	    	       s1[position + z] = td_s.get(z).text();
		       }
	       }
	       // playerNames[i] and playerCounts[i] line up: a player name and that player's counts joined by ";".
	       String[] playerNames = _users.split(";");
	       String[] playerCounts = new String[count_player];
	       // Joins each player's counts in column order, e.g. {"3","-","5"} gives "3;-;5".
	       for(int i = 0; i < count_player; i++) {
	    	   s1 = users_units.get(playerNames[i]);
	    	   temp = "";
	    	   for(int j = 0; j < count_units; j++) {
	    		   temp = temp + ";" + s1[j];
	    	   }
	    	   playerCounts[i] = temp.substring(1);
	       } 
	       item.add(playerNames);
	       item.add(playerCounts);
	       //получаем информацию о выигрыше
	       s1 = new String[]{"", ""};
	       // Winners text is used when present, otherwise losers text, and s1[0] stays "" when
	       // neither exists.
	       root = doc.select("#troopsReport .result").get(0);
	       if(root.select("div.winners").size() > 0) {
	    	   s1[0] = HtmlManipulator.replaceHtmlEntities(root.select("div.winners").get(0).html()).replaceAll("(<[^>]+>)", "").trim();
	       } else if(root.select("div.losers").size() > 0) {
	    	   s1[0] = HtmlManipulator.replaceHtmlEntities(root.select("div.losers").get(0).html()).replaceAll("(<[^>]+>)", "").trim();
	       }
	       Elements div_s = doc.select("#troopsReport .result div");
	       temp = "";
	       for (Element div:div_s) {
	    	 // Only result divs holding a resource list are kept. Closing anchor tags are removed
	    	 // here and opening ones just below, so the rest of the markup stays.
	    	 if (div.select("ul.resources").size() > 0) {
	    	   temp = temp + App.replace_all(HtmlManipulator.replaceHtmlEntities(div.html()), "</a>", ""); 
	    	 }
		   }
	       s1[1] = temp.replaceAll("(<a[^>]+>)", "").trim();
	       item.add(s1);
	  } else {
		  item.add(new String[] {"FALSE", h3.text(), root.select("p").text()});
	  }
      
      return item;
	}
	
	 /**
	  * Each report row, recognised by its checkbox, becomes [id, date, subject, link, outcome, new
	  * flag]. Header rows without a checkbox are skipped, and a page without a table yields an
	  * empty list.
	  */
	 public static ArrayList<String[]> getMilitaryAdvisorReports(Document doc) {
	      ArrayList<String[]> item = new ArrayList<String[]>();
	      Element root = doc.getElementById("troopsOverview");
	      if (root.select("table").size() > 0) {
	    	root = root.select("table").get(0);
	        Elements tr_s = root.select("tr");
	        String[] s;
	        for (Element tr:tr_s) {  
	    	   if (tr.select("input[type=checkbox]").size() > 0) {
	    		   s  = new String[6];
	    		   // The id is the checkbox name after its first nine characters, cut at the first
	    		   // "]".
	    		   s[0] = tr.select("input[type=checkbox]").get(0).attr("name").substring(9);
	    		   s[0] = s[0].substring(0, s[0].indexOf("]"));
	    		   Element sub = tr.select("td.subject").get(0);
	    		   s[1] = tr.select("td.date").text();
	    		   s[2] = sub.select("a").text();
	    		   // Turns "&amp;" in the link back into "&".
	    		   s[3] = App.replace_all(sub.select("a").attr("href"), "&amp;", "&");
	    		   // "lost" is checked before "won", so a subject with both classes counts as
	    		   // lost.
	    		   s[4] = (sub.hasClass("lost") == true) ? "0" : ((sub.hasClass("won") == true) ? "1" : "2");
	    		   s[5] = (sub.hasClass("new") == true) ? "1" : "0";
	    		   item.add(s);
	    	   }
	        }   
	      }
	      return item;
	 }
	 
	 /**
	  * Parses fleet movements into 14-field rows, filled only when the table has more than a
	  * header row.
	  */
	 public static ArrayList<String[]> getMilitaryAdvisor(Document doc) {
	      ArrayList<String[]> item = new ArrayList<String[]>();
	      Elements tr_s = doc.select("#fleetMovements table tr");
	      if (tr_s.size() > 1) {
	    	Map<String,String> countDowns = new HashMap<String, String>();
	        String script = doc.select("script").last().html(); 
	        // Each pass takes the script up to the next "});" and reads el, enddate and
	        // currentdate from it. It stores enddate minus currentdate under the element id, so
	        // enddate 1000 and currentdate 940 store "60", then it drops the consumed part.
	        while(script.contains("getCountdown") == true) 
	        {  
	        	String temp = script.substring(0, script.indexOf("});"));
	        	// The offset of 5 skips "el: " and the opening quote, and the 9 below skips
	        	// "enddate:" plus one space.
	        	String elementId = temp.substring(temp.indexOf("el: ") + 5);
				elementId = elementId.substring(0, elementId.indexOf("\""));
				String endDate = temp.substring(temp.indexOf("enddate:") + 9);
				endDate = endDate.substring(0, endDate.indexOf(","));
				String currentDate = temp.substring(temp.indexOf("currentdate: ") + 13);
				currentDate = currentDate.substring(0, currentDate.indexOf(","));
				int lastTime = Integer.parseInt(endDate) - Integer.parseInt(currentDate);
				countDowns.put(elementId, lastTime + "");
				script = script.substring(script.indexOf("});") + 3); 
	        }
	        for (Element tr:tr_s) {  
	    	   Elements td = tr.select("td");
	    	   // Only rows whose first cell has an image become entries.
	    	   if(td.get(0).select("img").size() > 0)
	    	   {  String[] s  = new String[14];
	    	      s[12] = td.get(0).select("img").attr("src");
	    	   	  s[12] = s[12].substring(s[12].lastIndexOf("/") + 1);
	    	   	  s[12] = s[12].substring(0, s[12].indexOf("."));
	    	   	  // Icon names are the file name without its path or extension, and "icon_time" is
	    	   	  // switched to its "_big" variant.
	    	   	  if(s[12].equals("icon_time")) s[12] = s[12] + "_big";
	    	   	  s[0] = td.get(1).attr("id");
	    	   	  s[2] = "";
	    	   	  Elements div_s = td.get(3).select("div.unitBox");
        	   	  if (div_s.size() > 0) {
			      		for (Element div:div_s) {
			      			String temp = div.select("img").attr("src");
			      			temp = temp.substring(temp.lastIndexOf("/") + 1);
			      			temp = temp.substring(0, temp.indexOf("."));
			      			if (temp.contains("icon_")) temp = temp + "_big";
			      			// Builds "name=count;..." from the unit boxes, adding "_big" to names
			      			// containing "icon_".
			      			s[2] = s[2] + ";" + temp + "=" + div.select(".count").text();
			      		}
			      		s[2] = s[2].substring(1);
			          }
        	   	   Element ships = td.get(3);
        	   	   // This alters the parsed document, and the unit boxes are read before it. Once
        	   	   // the cell's first div is removed, its remaining text becomes s[1].
        	   	   ships.select("div").get(0).remove(); 
        	   	   s[1] = ships.text();
        	   	   s[3] = HtmlManipulator.replaceHtmlEntities(td.get(4).html()).replaceAll("(<[^>]+>)", "").trim(); 
        	   	   s[4] = td.get(4).select("a").attr("href"); 
        	   	   // "0" when column 5 has an image, otherwise "1" when column 7 has one,
        	   	   // otherwise "2".
        	   	   s[5] = (td.get(5).select("img").size() > 0) ? "0" : ((td.get(7).select("img").size() > 0) ? "1" : "2");
        	   	   s[6] = td.get(6).select("img").attr("src"); 
        	   	   s[6] = s[6].substring(s[6].lastIndexOf("/") + 1);
        	   	   s[6] = s[6].substring(0, s[6].indexOf("."));
        	   	   s[7] = HtmlManipulator.replaceHtmlEntities(td.get(8).html()).replaceAll("(<[^>]+>)", "").trim(); 
        	   	   s[8] = td.get(8).select("a").attr("href"); 
        	   	   // s[11] is set only when the link exists; without one it stays null while s[9]
        	   	   // is "".
        	   	   if(td.get(9).select("a").size() > 0)
        	   	   {  s[9] = td.get(9).select("a").attr("href"); 
        	   	      s[11] = td.get(9).select("img").attr("title"); 
        	   	   } else s[9] = "";
        	   	   // Rows with no matching countdown get "", and s[13] is always "0".
        	   	   if(countDowns.get(s[0]) != null) {
        	   		   s[10] = countDowns.get(s[0]);
        	   	   } else s[10] = "";
        	   	   s[13] = "0";   
	    		   item.add(s);
	    	   }
	        }   
	      }
	      return item;
	}
	 
	 public static ArrayList<String[]> getResearchAdvisor(Document doc) {
	      ArrayList<String[]> item = new ArrayList<String[]>();
	      Elements li_s = doc.select("ul.researchLeftMenu li");
	      // The first entry is the header [scientists, points, time], and the research rows follow
	      // it.
	      item.add(new String[] {li_s.select(".scientists").text(), li_s.select(".points").text(), li_s.select(".time").text()});
	      
	      Elements li_s2 = doc.select("ul.researchTypes li.researchType");
	      for (Element li:li_s2) {
	    	  String[] s  = new String[5];
	    	  s[0] = li.select("h4 a").text();
	    	  // The first 32 characters of the href are dropped, so a shorter href throws.
	    	  s[1] = li.select("h4 a").attr("href").substring(32);
	    	  String ss;
	    	  // A button with a link gives [name, id, "", link text, ""], and a button without one
	    	  // gives points, button text and time. Without a button, the row holds only points
	    	  // and two empty entries.
	    	  if(li.select("div.researchButton2").size() > 0)
	    	  {  if(li.select("div.researchButton2 a").size() > 0) {
	    		 s[2] =  "";
	    		 s[3] = li.select("div.researchButton2 a").text();
	    		 s[4] = "";
	    		} else {
	    		  ss = (li.select("li.researchPoints").text() == null) ? "" : li.select("li.researchPoints").text();
	    		  s[2] =  App.deleteSeparate(ss);
	    		  s[3] = li.select("div.researchButton2").text();
	    		  s[4] = li.select("div.researchTime").text();
	    		}
	    	  } else {
	    		ss = (li.select("li.researchPoints").text() == null) ? "" : li.select("li.researchPoints").text();
	    	    s[2] =  App.deleteSeparate(ss);
	    	    s[3] = "";
	    		s[4] = "";
	    	  }
	    	  
	    	  item.add(s);
	      }
	      return item;
	}
	
	/**
	 * Each row except pagination rows becomes [third cell's link text, date, subject], with list
	 * items joined by ", ".
	 */
	public static ArrayList<String[]> getTradeAdvisor(Document doc) {
		  ArrayList<String[]> item = new ArrayList<String[]>();
		  Elements tr_s = doc.select("#inboxCity tbody tr");
		  for (Element tr:tr_s) {
	    	  if (tr.hasClass("pgnt") == false) 
	    	  {  Elements td = tr.select("td");
	    	     String[] s = new String[] { td.get(2).select("a").text(), td.select(".date").get(0).text(), App.replace_all(HtmlManipulator.replaceHtmlEntities(td.select(".subject").get(0).html()), "</li>", ", ").replaceAll("(<[^>]+>)", "").trim() }; 
	    	     // "<li>Wood</li><li>Wine</li>" becomes "Wood, Wine, ", which trim turns into
	    	     // "Wood, Wine,", and the trailing comma is cut here.
	    	     if(s[2].endsWith(",")) s[2] = s[2].substring(0,s[2].length() - 1);
	    	     // Entities are decoded again after tags are stripped.
	    	     s[2] = HtmlManipulator.replaceHtmlEntities(s[2]);
	    		 item.add(s);
	    		}
	    	}
		  return item;
	}
}
