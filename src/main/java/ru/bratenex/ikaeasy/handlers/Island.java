/*
 * Turns jsoup Documents of island pages into lists of String arrays whose field order is set by
 * the comment blocks in each method. getIsland emits up to two mine records, then one record per
 * city slot, then an optional barbarian-village record, so callers tell record kinds apart by
 * position, array length and marker values. getIslandMineDonation and getIslandResource each read
 * a single table or panel. Values are cut out of HTML and inline script text with fixed selectors,
 * split points and character offsets, so a missing element or delimiter makes these methods throw
 * rather than return partial data.
 */
package ru.bratenex.ikaeasy.handlers;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.bratenex.ikaeasy.models.HtmlManipulator;

public class Island {

    public static ArrayList<String[]> getIsland(Document doc) {
        // Берем все свои и чужие города со страницы
        // Город:
        // item[0]    city div class
        // item[1]    city id
        // item[2]    city name
        // item[3]    city level
        // item[4]    player name
        // item[5]    player score
        // item[6]    player ally name
        // item[7]    player status 'active', 'inactivity', 'vacation', 'noob', 'banned'
        // item[8]    player id
        // item[9]    ally id
        // item[10]   actions: class / action path / action name, separated by '%'
        // item[11]   land battle
        // item[12]   sea battle
        // или место под застройку:
        // item[0]   class
        // item[1]   action path
        // item[2]   link text
        // item[3]   title
        // или шахта:
        // item[0]  'mine'
        // item[1]   class
        // item[2]   action path
        // item[3]   resource
        // item[4]   last word of the title
        ArrayList<String[]> item = new ArrayList<String[]>();
        // The item.size() < 2 check runs while item is still empty of city data, so only the first
        // two feature entries become mine records. With four list entries, the last two are
        // skipped.
        Elements li_s = doc.select("#islandfeatures li");
        for (Element li : li_s) {
            if(item.size() < 2) { // mine
                String s[] = new String[5];
                s[0] = "mine";
                // Only the first CSS class token is kept, so "x y" gives "x".
                s[1] = li.attr("class").split(" ")[0];
                s[2] = li.select("a").attr("href").replaceAll("(&amp;)", "&");
                s[3] = li.select("a").attr("title");
                // The title is split at its last space: "A B C" gives s[4] = "C" and s[3] = "A B".
                // s[4] is computed first because the next line overwrites s[3]. A title without a
                // space makes lastIndexOf return -1, and substring(0, -1) then throws.
                s[4] = s[3].substring(s[3].lastIndexOf(" ") + 1);
                s[3] = s[3].substring(0, s[3].lastIndexOf(" "));
                item.add(s);
            }
        }
        li_s = doc.select("#cities li.cityLocation");
        for (Element li : li_s) {
            String s[];
            // Any slot without either build-place class is treated as a city and gets the 13-field
            // record. Build places get the 4-field record in the else branch.
            if(!li.hasClass("buildplace") && !li.hasClass("premiumBuildPlace")) {
                s = new String[13];
                s[11] = "0";
                // Land-battle code, where the first match wins: 0 none, 1 fight, 2 own occupier, 3
                // ally occupier, 4 treaty occupier, 5 any other occupier.
                if(li.select(".fight").size() > 0) { s[11] = "1"; }
                else if(li.select(".occupied").size() > 0) {
                    if(li.select(".ownOccupier").size() > 0) { s[11] = "2"; }
                    else if(li.select(".allyOccupier").size() > 0) { s[11] = "3"; }
                    else if(li.select(".treatyOccupier").size() > 0) { s[11] = "4"; }
                    else { s[11] = "5"; }
                }
                s[12] = "0";
                // Sea-battle code uses the same 0 to 5 scheme, built from the seafight,
                // fleetAction and blocker classes.
                if(li.select(".seafight").size() > 0) { s[12] = "1"; }
                else if(li.select(".fleetAction").size() > 0) {
                    if(li.select(".ownBlocker").size() > 0) { s[12] = "2"; }
                    else if(li.select(".allyBlocker").size() > 0) { s[12] = "3"; }
                    else if(li.select(".treatyBlocker").size() > 0) { s[12] = "4"; }
                    else { s[12] = "5"; }
                }

                s[0] = li.select("div").get(0).attr("class");
                // The city id is the part of the link id after the first underscore, so "a_123"
                // gives "123". An empty id yields "".
                s[1] = (!li.select("a").attr("id").equals("")) ? li.select("a").attr("id").split("_")[1] : "";

                s[2] = li.select("tr.name td").get(1).text();
                // The name cell holds "name (level)". "Town (5)" gives s[3] = "5" and then s[2] =
                // "Town". s[3] must be taken before s[2] is overwritten. Without "(" the next line
                // throws on substring(0, -1).
                s[3] = s[2].substring(s[2].indexOf("(") + 1).replace(")", "");
                s[2] = s[2].substring(0, s[2].indexOf("(")).trim();

                s[4] = li.select("tr.owner td").get(1).text();
                s[8] = "";
                if(li.select("tr.owner td.icons a").size() > 0) {
                    s[8] = li.select("tr.owner td.icons a").attr("href");
                    // The player id is everything after "&receiverId=", which is 12 characters
                    // long, so "...&receiverId=77" gives "77". It stays "" when the owner row has
                    // no icon link.
                    s[8] = s[8].substring(s[8].indexOf("&receiverId=") + 12);
                }

                s[5] = li.select("tr.score td").get(1).text();

                Elements td = li.select("tr.ally td a");
                if(td.size() > 0) {
                    s[6] = td.get(0).text();
                    s[9] = td.get(0).attr("href");
                    // The ally id runs from after "&allyId=" (8 characters) up to the next "&".
                    // "...&allyId=9&x=1" gives "9".
                    s[9] = s[9].substring(s[9].indexOf("&allyId=") + 8);
                    s[9] = s[9].substring(0, s[9].indexOf("&"));
                } else {
                    s[6] = "";
                    s[9] = "";
                }

                // The status defaults to "active" and takes the first matching class in the order
                // shown. A city marked both inactive and on vacation reports "inactivity".
                s[7] = "active";
                if(li.select(".inactivity").size() > 0) {
                    s[7] = "inactivity";
                } else if(li.select(".vacation").size() > 0) {
                    s[7] = "vacation";
                } else if(li.select(".noob").size() > 0) {
                    s[7] = "noob";
                } else if(li.select(".player_banned_14x14").size() > 0) {
                    s[7] = "banned";
                }

                s[10] = ""; // actions.
                Elements li2_s = li.select("ul.cityactions li");
                if(li2_s.size() > 0) {
                    // each action: %class/actionPath/actionName
                    for (Element li2 : li2_s) {
                        // Each action is appended as "%class/path/text", and disabled actions get
                        // "#" as the path. Two actions give "%a/p1/N1%b/#/N2", and the
                        // substring(1) below drops the leading "%".
                        s[10] += "%" + li2.attr("class").trim() + "/";
                        if(!li2.hasClass("disabled")) {
                            s[10] += li2.select("a").attr("href") + "/";
                        } else {
                            s[10] += "#/";
                        }
                        s[10] += li2.text();
                    }
                    s[10] = s[10].substring(1);
                }
            } else {
                // Build places take the second class token, so the class attribute must hold at
                // least two tokens or the array index throws.
                s = new String[]{
                    li.attr("class").split(" ")[1],
                    li.select("a").attr("href").replaceAll("(&amp;)", "&"),
                    li.select("a").text(),
                    li.select("a").attr("title"),
                };
            }
            item.add(s);
        }

        // The barbarian village is appended after all city slots, so it is always the last record
        // when present.
        if(doc.select("#cities #barbarianVilliage").size() > 0) {
            Element root = doc.select("#cities #barbarianVilliage").get(0);
            String s[] = new String[5];
            s[0] = "barbarianVilliage";
            // Entity-replaced HTML is split on "</span>" and element [1] is kept: the text between
            // the first and second closing span, which drops the label span.
            s[1] = HtmlManipulator.replaceHtmlEntities(root.select("li.name").get(0).html()).split("</span>")[1]; // barbarianName
            s[2] = HtmlManipulator.replaceHtmlEntities(root.select("li.citylevel").html()).split("</span>")[1]; // barbarianLevel
            s[3] = root.select("li.name").get(1).text(); // barbarianCoords

            // Only the first action of the village is recorded, in the same "class/path/text" form
            // used for city actions.
            root = root.select("ul.cityactions li").get(0); // barbarian action
            s[4] = root.attr("class").trim() + "/";
            if(!root.hasClass("disabled")) {
                s[4] += root.select("a").attr("href") + "/";
            } else {
                s[4] += "#/";
            }
            s[4] += root.text(); // action name

            item.add(s);
        }
        return item;
    }

    /**
     * There is one entry per owner. A row whose name cell is "&nbsp;" counts as another city of
     * the previous owner.
     */
    public static ArrayList<String[]> getIslandMineDonation(Document doc) {
        // item[0]  'ownerName'
        // item[1]  'ownerDonation'
        // item[2]  city num owner
        ArrayList<String[]> item = new ArrayList<String[]>();
        // Rows are not walked as DOM nodes. The regex scans the table HTML for ownerName and
        // ownerDonation cells in document order, and the loop keeps one owner record open at a
        // time.
        Element root = doc.getElementById("resourceUsers");
        // s[0] = "" marks "no owner seen yet", so the first name does not push an empty record.
        String s[] = new String[5];
        s[0] = "";
        Pattern p = Pattern.compile("<td class=\"(ownerName||ownerDonation)\">([^<]+)<");
        Matcher m = p.matcher(HtmlManipulator.replaceHtmlEntities(root.select("table").html()));
        int city = 0;
        while(m.find()) {
            try {
                // A real name closes the open record, if any, and starts a new 3-field one with
                // the city counter reset to 1. A "&nbsp;" name only bumps the counter. For the
                // name cells X, "&nbsp;", Y, X ends with s[2] = "2" and Y with "1".
                if(m.group(1).equals("ownerName")) {
                    if(!m.group(2).equals("&nbsp;")) {
                        if(!s[0].equals("")) {
                            item.add(s);
                            s = new String[5];
                        }
                        city = 1;
                        s = new String[3];
                        s[0] = m.group(2);
                    } else {
                        city++;
                        s[2] = "" + city;
                    }
                } else {
                    // Each donation cell overwrites s[1] and refreshes s[2], so the record holds
                    // the last donation seen for that owner.
                    s[1] = m.group(2);
                    s[2] = "" + city;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // The last owner is only added here, because records are pushed only when the next name
        // appears.
        if(!s[0].equals("")) {
            item.add(s);
        }
        return item;
    }

    public static ArrayList<String[]> getIslandResource(Document doc) {
        // item[0]  listContent name
        // item[1]  listContent lvl
        // item[2]  seconds left of the upgrade, or first heading with its wood amount
        // item[3]  "" during the upgrade, or second heading with its wood amount
        // item[4]  "upgrage" during the upgrade, otherwise maxValue;maxValue+overcharge;iniValue;id;type;
        //          or "" without the workers box
        ArrayList<String[]> item = new ArrayList<String[]>();
        String s[] = new String[5];
        Element root = doc.getElementById("resUpgrade");

        s[0] = HtmlManipulator.replaceHtmlEntities(root.select("h3").get(0).html()); // resName
        // The resource name is the h3 text before its first child tag, trimmed.
        s[0] = s[0].substring(0, s[0].indexOf("<")).trim();
        s[1] = HtmlManipulator.replaceHtmlEntities(root.select("div.buildingLevel").html()).split("</span>")[1]; // level

        if(root.select("div.progressBar").size() > 0) {

            String temp = HtmlManipulator.replaceHtmlEntities(root.select("div.progressBar script").html());
            // "enddate:" is 8 characters and the +9 also skips the space after the colon.
            // "enddate: 1000, currentdate: 940," yields endDate "1000", currentDate "940" and s[2]
            // = "60".
            String temp2 = temp.substring(temp.indexOf("enddate:") + 9);
            String endDate = temp2.substring(0, temp2.indexOf(","));
            temp2 = temp.substring(temp.indexOf("currentdate:") + 13);
            String currentDate = temp2.substring(0, temp2.indexOf(","));
            // Both values must parse as int, or NumberFormatException escapes the method.
            int lastTime = Integer.parseInt(endDate) - Integer.parseInt(currentDate);
            s[2] = "" + lastTime;

            s[3] = "";
            s[4] = "upgrage";
        } else { // hasn't upgrage
            s[2] = root.select("h4").get(0).text();
            // Each heading is paired with the amount after the label span of the matching li.wood.
            // The first heading goes with the first wood entry and the second with the second.
            s[2] += " " + HtmlManipulator.replaceHtmlEntities(root.select("ul.resources li.wood").get(0).html()).split("</span>")[1];
            s[3] = root.select("h4").get(1).text();
            s[3] += " " + HtmlManipulator.replaceHtmlEntities(root.select("ul.resources li.wood").get(1).html()).split("</span>")[1];

            if(root.getElementById("setWorkersBox") == null) {
                s[4] = "";
            } else {
                // Slider settings come from the last script of the whole document, not from the
                // panel.
                String script = doc.select("script").last().html();
                String temp = script.substring(script.indexOf("create_slider("));
                temp = temp.substring(0, temp.indexOf("});"));

                // The offsets 11, 13 and 11 are the lengths of "maxValue :", "overcharge :" and
                // "iniValue :" plus one space. maxValue 20, overcharge 5 and iniValue 8 give
                // "20;25;8;", followed by the form id and type, each ending in ";".
                String temp2 = temp.substring(temp.indexOf("maxValue :") + 11);
                temp2 = temp2.substring(0, temp2.indexOf(","));
                s[4] = temp2 + ";";
                int i = Integer.parseInt(temp2);
                temp2 = temp.substring(temp.indexOf("overcharge :") + 13);
                i += Integer.parseInt(temp2.substring(0, temp2.indexOf(",")));
                s[4] += i + ";";
                temp2 = temp.substring(temp.indexOf("iniValue :") + 11);
                temp2 = temp2.substring(0, temp2.indexOf(","));
                s[4] += temp2 + ";";

                root = root.select("#donateForm").get(0);
                s[4] += root.select("input[name=id]").val() + ";";
                s[4] += root.select("input[name=type]").val() + ";";
            }
        }
        item.add(s);
        return item;
    }
}
