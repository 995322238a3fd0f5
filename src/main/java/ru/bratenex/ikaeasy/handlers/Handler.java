/*
 * Reads page-wide state from any page Document: the city selector, advisor indicators, resource
 * amounts and the first error message. getCitiesList both returns the city list and passes a
 * 6-slot CityInfo array to App.setCityInfo. getSources reads resource values from an inline script
 * object by text search and regex, then formats amounts with App helpers.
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

import ru.bratenex.ikaeasy.App;

public class Handler {
    /**
     * Each #citySelect option adds {name, id, selected flag, 1 for deployedCities, 2 for
     * occupiedCities, else 0}. The selected option also fills CityInfo slots 1 and 2. Without
     * #cityNav the list is empty, CityInfo slots 0 to 3 stay null, and setCityInfo is still
     * called.
     */
    public static ArrayList<String[]> getCitiesList (App application, Document doc) {
        String[] str, CityInfo = new String[6];
        /*
        0 - Actionrequest
        1 - IdCity
        2 - Name
        3 - IdIsland
        4 - senator_available
        5 - Koordinates
        */
        ArrayList<String[]> cities = new ArrayList<String[]>();

        Element root = doc.getElementById("cityNav");
        if (root != null) {
            CityInfo[0] = root.select("input[name=actionRequest]").val(); // actionrequest
            // The island id is the href without its first 16 characters. For example,
            // "?view=island&id=42" gives "42".
            CityInfo[3] = root.select("li.viewIsland a").attr("href").substring(16); // id_island

            Elements options = doc.select("#citySelect option");
            for (Element opt : options) {
                /*
                0 - имя
                1 - id города
                2 - selected
                3 - deployed/occupied
                */
                str = new String[4];
                str[0] = opt.text();
                str[1] = opt.val();
                str[2] = opt.attr("selected").equals("selected") ? "1" : "0";
                str[3] = opt.hasClass("deployedCities") ? "1" : opt.hasClass("occupiedCities") ? "2" : "0";
                if (opt.attr("selected").equals("selected")) {
                    CityInfo[2] = str[0];
                    CityInfo[1] = str[1];
                }
                cities.add(str);
            }
        }
        CityInfo[4] = doc.select("#cityResources li.wood").size() > 0 ? "1" : "0"; // senator_available
        // "50;50" is kept when there is no breadcrumb link or no islandX/islandY match. If there
        // are several matches, the last one wins.
        CityInfo[5] = "50;50"; // Координаты

        if (doc.select("#breadcrumbs a").size() > 0) {
            root = doc.select("#breadcrumbs a").get(0);
            Pattern p = Pattern.compile("islandX=(\\d+)&islandY=(\\d+)");
            Matcher m = p.matcher(root.attr("href"));
            while (m.find()) {
                try {
                    CityInfo[5] = m.group(1) + ";" + m.group(2); // Координаты
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        application.setCityInfo(CityInfo);

        return cities;
    }

    /**
     * A link with class normalactive or premiumactive sets its advisor's slot to 1, chosen by the
     * parent li id. Any alert class sets slot 1 to 2. A military active link processed later
     * replaces that 2 with 1.
     */
    public static int[] checkAdv (Document doc) {
        int[] ar = {0, 0, 0, 0}; // Cities, Military, Research, Diplomacy
        Element root = doc.getElementById("advisors");
        if (root != null) {
            String temp;
            Elements elems = root.select("li a");
            for (Element a : elems) {
                if (a.hasClass("normalactive") || a.hasClass("premiumactive")) {
                    temp = a.parent().attr("id");
                    if (temp.equals("advCities")) {
                        ar[0] = 1;
                    } else if (temp.equals("advMilitary")) {
                        ar[1] = 1;
                    } else if (temp.equals("advResearch")) {
                        ar[2] = 1;
                    } else if (temp.equals("advDiplomacy")) {
                        ar[3] = 1;
                    }
                } else if (a.hasClass("normalalert") || a.hasClass("premiumalert")) {
                    ar[1] = 2;
                }
            }
        }

        return ar;
    }

    /**
     * Only the first script containing "resources : {" is read, because of the break. Amounts
     * before "maxCapacity : {" map name to {raw, App.updateIntForScreen(raw)}. Capacities up to
     * the next "}" map "max_"+name to {raw}.
     */
    public static Map<String, String[]> getSources (Document doc) {
        Map<String, String[]> sources = new HashMap<String, String[]>();

        Elements scripts = doc.select("script");
        for (Element script : scripts) {
            String _text = script.html();
            if (_text.contains("resources : {")) {
                String temp = _text.substring(_text.indexOf("resources : {"));
                // "maxCapacity : {" must follow the resources block. Otherwise indexOf returns -1
                // and substring throws.
                temp = temp.substring(0, temp.indexOf("maxCapacity : {"));
                Pattern p = Pattern.compile("(wood|wine|marble|crystal|sulfur): (\\d+)");
                Matcher m = p.matcher(temp);
                while(m.find()) {
                    try {
                        String s = App.updateIntForScreen(m.group(2));
                        sources.put(m.group(1), new String[]{m.group(2), s});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                temp = _text.substring(_text.indexOf("maxCapacity : {"));
                temp = temp.substring(0, temp.indexOf("}"));
                p = Pattern.compile("(wood|wine|marble|crystal|sulfur): ([0-9]+)");
                m = p.matcher(temp);
                while (m.find()) {
                    try {
                        sources.put("max_" + m.group(1), new String[]{m.group(2)});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }

        // Gold uses the title text up to its first space, passed through App.deleteSeparate, plus
        // the #value_gold text. The title must contain a space.
        Element root = doc.select("#globalResources .gold").first();
        if (root != null) {
            String temp = root.attr("title");
            temp = temp.substring(0, temp.indexOf(" "));
            sources.put("gold", new String[]{App.deleteSeparate(temp), root.getElementById("value_gold").text()});
        }

        root = doc.getElementById("accountTransporter");
        if (root != null) {
            sources.put("ship", new String[]{root.text(), root.text()});
        }

        return sources;
    }

    /**
     * Returns the text of the first ul.error li, or "" when there is none.
     */
    public static String getTextError (Document doc) {
        String res = "";

        if (doc.select("ul.error li").size() > 0) {
            res = doc.select("ul.error li").get(0).text();
        }

        return res;
    }
}
