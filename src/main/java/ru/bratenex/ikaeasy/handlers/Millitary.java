/*
 * Parses army-related pages into lists of String arrays: the unit-building page, the send-army
 * page and the page listing own and foreign troops in cities. Much of the data is cut from inline
 * scripts by regex or fixed offsets. getBarracks depends on script order, reading slider costs and
 * city resources from the last script and the queue countdown from the second-to-last. Each method
 * returns a header or marker record followed by one record per unit or row, as described in its
 * comment block.
 */
package ru.bratenex.ikaeasy.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.bratenex.ikaeasy.models.HtmlManipulator;

public class Millitary {

    public static  ArrayList<String[]> getBarracks(Document doc) {
        // first entry:
        // item[0]     hidden form params
        // item[1..]   available resource=count
        // turn entries:
        // item[0]     "turn"
        // item[1]     units unitId=count, separated by ';'
        // item[2]     time
        // item[3]     seconds left, for the first entry only
        // item[4]     button text
        // item[5]     action path to cancel
        // then        "separator"
        // unit entries:
        // item[0]     unit class
        // item[1]     unit name
        // item[2]     slider params
        // item[3]     max count
        // item[4]     "0"
        // item[5]     form text, or "0"
        ArrayList<String[]> item = new ArrayList<String[]>();

        // Functions
        String s[] = new String[7];
        // Script positions matter here: the last script feeds the slider and resource parsing, and
        // the second-to-last feeds the queue countdown below.
        Elements scripts = doc.select("script");
        Map<String, String[]> units_cost = new HashMap<String, String[]>();
        String temp = scripts.last().html();
        if(temp.contains("cCC.registerInput(sliders['slider_")) {
            // For each slider this captures the unit key (group 1), the text inside the braces
            // (group 2) and the third quoted argument (group 3). units_cost maps the key to {group
            // 2, group 3}, which become s[2] and s[3] of that unit's record.
            Pattern p = Pattern.compile("cCC\\.registerInput\\(sliders\\['slider_([^']+)'\\],\\{([^\\}]+)\\},'([^']+)','[^']+','([^']+)'\\);");
            Matcher m = p.matcher(temp);
            while(m.find()) {
                try {
                    units_cost.put(m.group(1), new String[]{m.group(2), m.group(3)});
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the text from availableResourcesAtCity up to its first "}" is scanned, so pairs
            // after that brace are ignored.
            temp = temp.substring(temp.indexOf("availableResourcesAtCity = {"));
            temp = temp.substring(0, temp.indexOf("}"));
            p = Pattern.compile("'([^']+)':([0-9]+)");
            m = p.matcher(temp);
            // c starts at 1 because s[0] is kept for the hidden form params. s has 7 slots, so
            // from a seventh pair on the assignment throws, is printed, and that pair is dropped.
            int c = 1;
            while(m.find()) {
                try {
                    s[c] = m.group(1) + "=" + m.group(2);
                    c++;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        s[0] = "";
        Elements inputs = doc.select("#buildForm input[type=hidden]");
        for (Element input : inputs) {
            s[0] += "&" + input.attr("name") + "=" + input.val();
        }
        // This drops the leading "&". With no hidden inputs s[0] is "", and substring(1) throws.
        s[0] = s[0].substring(1);
        item.add(s);

        // TurnList
        Element root = doc.getElementById("unitConstructionList");
        // The countdown is read from the second-to-last script, so the page needs at least two
        // scripts.
        String script = scripts.get(scripts.size() - 2).html();
        if((root != null) && script.contains("getCountdown({")) {
            temp = script.substring(script.indexOf("getCountdown({"));
            temp = temp.substring(0, temp.indexOf("}"));
            temp = temp.substring(temp.indexOf("enddate:") + 9);
            String _time = temp.substring(0, temp.indexOf(","));
            temp = temp.substring(temp.indexOf("currentdate:") + 13);
            // The remaining seconds are enddate minus currentdate plus one: 1000 and 940 give
            // "61".
            _time = "" + (Integer.parseInt(_time) - Integer.parseInt(temp.substring(0, temp.indexOf(","))) + 1);

            // The h4 count sets how many queue entries there are. The i-th time div, abort link
            // and army wrapper must belong to the same entry, because all are indexed by i.
            int queueCount = root.select("h4").size();
            Elements s_time = root.select("div.time");
            // Removing the spans leaves only the time text in each div for text() below.
            s_time.select("span").remove(); // remove item tipTurnIsFinised
            Elements s_button = root.select("div.buttonAbort a");
            Elements s_army_wrapper = root.select("div.army_wrapper");

            for(int i = 0; i < queueCount; i++) {
                s = new String[7];
                s[0] = "turn";

                temp = ""; // units
                // Matches each unit block in a wrapper, capturing the numeric id after " s" and
                // its count label. Units are joined as "id=count", so two blocks give
                // "301=5;302=2".
                Pattern p = Pattern.compile("<div class=\"(army||army ship) s(\\d+)\">[^<]+<span class=\"textLabel\">[^<]+</span>[^<]+<div class=\"unitcounttextlabel\">([^<]+)</div>");
                Matcher m = p.matcher(HtmlManipulator.replaceHtmlEntities(s_army_wrapper.get(i).html()));
                while(m.find()) {
                    try {
                        temp += ";" + m.group(2) + "=" + m.group(3).trim();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                s[1] = temp.substring(1);

                s[2] = s_time.get(i).text(); // time
                // Only the first queue entry gets the countdown, and later entries get "".
                s[3] = (i == 0) ? _time : "";

                s[4] = s_button.get(i).text(); // status
                s[5] = s_button.get(i).attr("href"); // action path
                // The cancel path is the href slice that starts at "?action" and ends before the
                // next single quote.
                s[5] = s[5].substring(s[5].indexOf("?action"));
                s[5] = s[5].substring(0, s[5].indexOf("'")); // action path
                s[6] = "";

                item.add(s);
            }
            // The separator is added only when a queue was parsed, so it marks where unit records
            // start.
            item.add(new String[]{"separator"});
        }

        Elements li_s = doc.select("#units li.unit");
        for(Element li : li_s) { // units
            s = new String[6];
            s[0] = li.attr("class");
            // The unit key is the class text after the first space, so "unit abc" gives "abc",
            // which is the key used in units_cost.
            s[0] = s[0].substring(s[0].indexOf(" ") + 1);
            s[1] = li.select("h4").text(); // unit name
            if(units_cost.get(s[0]) != null) {
                s[2] = units_cost.get(s[0])[0];
                s[3] = units_cost.get(s[0])[1];
            } else {
                s[3] = "";
                s[2] = "";
            }
            s[5] = "0";
            s[4] = "0";
            // Without an input field the form text, minus its links, is stored in s[5]. Otherwise
            // s[5] stays "0".
            if(li.select("div.forminput input").size() == 0) {
                li.select("div.forminput a").remove();
                s[5] = li.select("div.forminput").text();
            }
            item.add(s);
        }
        return item;
    }

    public static  ArrayList<String[]> getMoveArmy(Document doc) {
        ArrayList<String[]> item = new ArrayList<String[]>();

        // An error list short-circuits parsing and returns one record, {"error", text}.
        if(doc.select("ul.error li").size() > 0) {
            item.add(new String[]{"error", doc.select("ul.error li").text()});
        } else {
            // send hidden
            String s[] = new String[4];
            Element root = doc.getElementById("mainview");

            String temp = "";
            Elements inputs = root.select("form input[type=hidden]");
            for (Element input : inputs) {
                temp += "&" + input.attr("name") + "=" + input.val();
            }
            s[0] = temp.substring(1); // hidden

            s[1] = root.select("#selectArmy .content p").text(); // title
            s[2] = HtmlManipulator.replaceHtmlEntities(root.select(".targetName").get(0).html()).split("</span>")[1].trim(); // targetName

            // The kind is decided by whether "fleet" or "Fleet" appears anywhere in the main view
            // HTML.
            s[3] = (root.html().contains("fleet" )||root.html().contains("Fleet"))?"fleet":"army"; // type_transporter

            item.add(s);

            // UNITS
            String script = doc.select("script").last().html();
            // MultiTime stays 0 unless a transporter controller script is found. It acts as a
            // floor on every unit's journey time below.
            int MultiTime = 0;
            Map<String, String> times = new HashMap<String, String>();
            if(script.contains("journeyDurationController")) {
                // Builds a map from unit id to journey time out of the jDC.registerInput(iID,
                // TIME) calls.
                Pattern p = Pattern.compile("jDC\\.registerInput\\(i(\\d+), (\\d+)\\)");
                Matcher m = p.matcher(script);
                while(m.find()) {
                    try {
                        times.put(m.group(1), m.group(2));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Elements scripts = doc.select("script");
                for (Element sc : scripts) {
                    if(sc.html().contains("transporterDisplay ")) {
                        temp = sc.html();
                        temp = temp.substring(temp.indexOf("new armyTransportController("));
                        temp = temp.substring(0, temp.indexOf(");"));
                        // The seventh constructor argument becomes the floor. If several scripts
                        // match, the last one wins.
                        MultiTime = Integer.parseInt(temp.split(",")[6].trim());
                    }
                }
            }
            Elements li_s = root.select("ul.assignUnits li");
            for (Element li : li_s) {
                String unitScript = li.select("script").html();
                s = new String[4];

                // The unit id is the third underscore-separated part of the text input name, so
                // "a_b_c" gives "c".
                s[0] = li.select("input[type=text]").attr("name").split("_")[2].trim(); // unit_id

                s[1] = HtmlManipulator.replaceHtmlEntities(li.select("div.amount").html()).split("</span>")[1].trim(); // unit_count

                if(!unitScript.equals("")) {
                    // 18 is the length of "s.unitJourneyTime=". Without a unit script the time
                    // comes from the jDC map, and a unit missing there leaves null, which parseInt
                    // below rejects.
                    s[2] = unitScript.substring(unitScript.indexOf("s.unitJourneyTime=") + 18);
                    s[2] = s[2].substring(0, s[2].indexOf(";")).trim();
                } else {
                    s[2] = times.get(s[0]);
                } // unit_times

                // A unit time below the transporter floor is raised to it: 300 with a floor of 420
                // gives "420".
                if(MultiTime > Integer.parseInt(s[2])) {
                    s[2] = "" + MultiTime;
                }

                if(unitScript.contains("s.weight=")) {
                    // 9 is the length of "s.weight=". The weight defaults to "0" when the script
                    // has none.
                    s[3] = unitScript.substring(unitScript.indexOf("s.weight=") + 9);
                    s[3] = s[3].substring(0, s[3].indexOf(";")).trim();
                } else {
                    s[3] = "0";
                } // unit_weight

                item.add(s);
            }
        }
        return item;
    }

    public static  ArrayList<String[]> getRelatedCities(Document doc) {
        // item[0]   =my          item[0] = not_my
        // item[1]   =army_id     item[1] = general
        // item[2]   =options     item[2] = city
        // item[3]   =action      item[3] = units
        // item[4]   =needTransp
        // item[5]   =units
        ArrayList<String[]> item = new ArrayList<String[]>();
        Element root = doc.getElementById("mainview");
        // Without a main view the list is returned empty.
        if(root != null) {
            Elements tr_s = root.select("tr");
            for (Element tr : tr_s) {
                // Rows without td cells, such as header rows, are skipped.
                if(tr.select("td").size() > 0) {
                    String s[];
                    int army_s_pos;
                    // A dropper div marks an own army (6 fields). Otherwise the row is foreign (4
                    // fields).
                    if(tr.select("div.dropper").size() > 0) { // это моя армия
                        s = new String[6];
                        s[0] = "my";
                        if(tr.select("form").size() > 0) {
                            Element form = tr.select("form").get(0);
                            Elements temp = form.select("input[name=armyId]");
                            if(temp.size() > 0) {
                                // A ready-made query fragment, "&armyId=N" or "&fleetId=N",
                                // depending on which input the form has. s[1] and s[2] stay null
                                // when the row has no form.
                                s[1] = "&armyId=" + temp.get(0).val();
                            } else {
                                s[1] = "&fleetId=" + form.select("input[name=fleetId]").get(0).val();
                            }
                            temp = form.select("select option");
                            s[2] = "";
                            for (Element option : temp) {
                                // Each option becomes "value=text=flag", with flag 1 for the
                                // selected option, and options are joined by ";".
                                s[2] += ";" + option.val() + "=" + option.text() + "=" + (option.attr("selected").equals("selected")?"1":"0");
                            }
                            s[2] = s[2].substring(1);
                        }
                        s[3] = tr.select(".rowAction a").attr("href");
                        s[4] = "";
                        if(tr.select(".rowAction .neededTransporters").size() > 0) {
                            s[4] = tr.select(".rowAction .neededTransporters").text().trim();
                        }
                        // army_s_pos is the slot for the units string: 5 for own rows and 3 for
                        // foreign ones.
                        army_s_pos = 5;
                    } else { // чужая
                        s = new String[4];
                        s[0] = "not_my";
                        s[1] = tr.select("div.general").text().trim(); // username
                        s[2] = "";
                        if(tr.select("div.city").size() > 0) { // если она сидит в моем городе, то выведя город
                            s[2] = tr.select("div.city").text().trim();
                        }
                        army_s_pos = 3;
                    }
                    String units = ""; // units
                    Elements troops = tr.select(".troops div");
                    for (Element troop : troops) {
                        // Each troop div contributes "secondClassToken=text". A row with no troop
                        // divs leaves units "", and substring(1) then throws.
                        units += ";" + troop.attr("class").split(" ")[1] + "=" + troop.text().trim();
                    }
                    s[army_s_pos] = units.substring(1);
                    item.add(s);
                }
            }
        }
        return item;
    }
}
