/*
 * Parses jsoup Documents of diplomacy pages into plain String arrays: the alliance page, the inbox
 * and outbox message tables, and the send-message form. Each static method takes only the parsed
 * page and shares no state with the others. Results are lists of rows whose first element ("desc",
 * "member", "separator", "FALSE", "NEXT") or fixed slot layout tells the caller how to read the
 * rest. Inbox and outbox build one message record from several consecutive table rows, so row
 * order in the page matters. Raw HTML goes through HtmlManipulator.replaceHtmlEntities before
 * substring searches so that literal text such as "&" can be found.
 */
package ru.bratenex.ikaeasy.handlers;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.bratenex.ikaeasy.models.HtmlManipulator;

public class Diplomacy {
    /**
     * The page must contain .ally_information, since get(0) throws otherwise. A table with a
     * single row yields a one-element array holding that row's text. Otherwise the result is two
     * desc rows, then, if #memberList has rows, a separator and one 7-slot member row per data
     * row.
     */
    public static ArrayList<String[]> getDiplomacyAdvisor_Ally (Document doc) {
        ArrayList<String[]> item = new ArrayList<String[]>();

        Element dd = doc.select(".ally_information").get(0);
        Elements td;
        Elements tr_s = dd.select("table tbody tr");

        if (tr_s.size() == 1) {
            item.add(new String[]{tr_s.text()});
        } else {
            td = tr_s.get(0).select("td");
            // First entry: {"desc", "0", bold text of the second cell + " " + first cell text, ""};
            // the empty fourth slot is the link that the adapter checks on every desc row.
            String[] s = new String[]{"desc", "0", td.get(1).select("b").text() + " " + td.get(0).text(), ""};
            item.add(s);
            s = new String[4];
            s[0] = "desc";
            // The second desc row has code "1" with the link text and href when the second cell
            // holds exactly one anchor. With no anchors or with several it has code "2" and empty
            // strings.
            if (td.get(1).select("a").size() == 1) {
                s[1] = "1";
                s[2] = td.get(1).select("a").text();
                s[3] = td.get(1).select("a").attr("href");
            } else {
                s[1] = "2";
                s[2] = "";
                s[3] = "";
            }
            item.add(s);

            tr_s = doc.select("#memberList tr");
            if (tr_s.size() > 0) {
                item.add(new String[]{"separator"});
                for (Element tr : tr_s) {
                    td = tr.select("td");
                    // Header rows have no td cells and are skipped here; data rows need at least
                    // six cells, because indexes 0 to 5 are read.
                    if (td.size() > 0) {
                        s = new String[7];
                        s[0] = "member";
                        // The status code comes from the first cell's class: online 1, inactive 2,
                        // vacation 3, anything else 0. equals compares the whole attribute, so a
                        // cell with two classes also gets 0.
                        String temp = td.get(0).attr("class");
                        s[1] = "0";
                        if (temp.equals("online")) {
                            s[1] = "1";
                        } else if (temp.equals("inactive")) {
                            s[1] = "2";
                        } else if (temp.equals("vacation")) {
                            s[1] = "3";
                        }
                        s[2] = td.get(1).text();
                        s[3] = "";
                        // Slot 3 is the text of the first <ul> in the third cell with tags
                        // stripped and trimmed, e.g. "<ul><li>a</li></ul>" gives "a". It stays
                        // empty when the cell has no list.
                        temp = HtmlManipulator.replaceHtmlEntities(td.get(2).html());
                        if (temp.contains("<ul>")) {
                            temp = temp.substring(temp.indexOf("<ul>") + 4);
                            s[3] = temp.substring(0, temp.indexOf("</ul>")).replaceAll("(<[^>]+>)", "").trim();
                        }

                        // Slots 4 and 5 are the plain text of the fourth and fifth cells.
                        s[4] = td.get(3).text();
                        s[5] = td.get(4).text();
                        s[6] = "";
                        temp = HtmlManipulator.replaceHtmlEntities(td.get(5).html());
                        // Entities are decoded first so "&amp;" matches "&". Slot 6 keeps the href
                        // from "?view=sendIKMessage" up to the closing quote.
                        if (temp.contains("?view=sendIKMessage&receiverId=")) {
                            temp = temp.substring(temp.indexOf("?view=sendIKMessage&receiverId="));
                            s[6] = temp.substring(0, temp.indexOf("\""));
                        }

                        item.add(s);
                    }
                }
            }
        }

        return item;
    }

    /**
     * A single table row means an empty inbox, and the result is {"FALSE", text of the first th
     * p}. Otherwise a 6-cell row starts a new 13-slot record, a .msgText row fills the body, and a
     * .reply row fills the reply links and appends the record. A .paginator row appends
     * {"NEXT","0"} when the next-page image is present.
     */
    public static ArrayList<String[]> getDiplomacyAdvisor (Document doc) {
        ArrayList<String[]> item = new ArrayList<String[]>();

        Elements td;
        Elements tr_r = doc.select("#deleteMessages table tr");
        if (tr_r.size() == 1) {
            item.add(new String[] {"FALSE", tr_r.select("th p").get(0).text()});
        } else {
            String[] s = new String[12];
            for (Element tr : tr_r) {
                td = tr.select("td");
                if (td.size() == 6) {
                    s = new String[13];
                    // Slot 0 drops the first seven characters of the row id, e.g. "abcdefg42"
                    // gives "42". Slot 1 is the checkbox value, and slots 2 to 4 are the text of
                    // cells 2 to 4.
                    s[0] = tr.attr("id").substring(7);
                    s[1] = td.get(0).select("input[type=checkbox]").val();
                    s[2] = td.get(2).text();
                    s[3] = td.get(3).text();
                    s[4] = td.get(4).text();
                    s[5] = "";
                    // Slot 5 is the anchor href without its first 16 characters (the length of
                    // "?view=island&id="), cut at the next "&". For example,
                    // "?view=island&id=55&x=1" gives "55".
                    if (HtmlManipulator.replaceHtmlEntities(td.get(4).html()).contains("?view=island&id=")) {
                        s[5] = td.get(4).select("a").attr("href").substring(16);
                        s[5] = s[5].substring(0, s[5].indexOf("&"));
                    }
                    s[6] = td.get(5).text();
                } else if (tr.select(".msgText").size() > 0) {
                    // The body is written into the record begun by the preceding header row. It
                    // keeps the div's inner HTML with entities decoded.
                    s[7] = HtmlManipulator.replaceHtmlEntities(td.select("div").html());
                } else if (tr.select(".reply").size() > 0) {
                    // Exactly four anchors supply the first two hrefs and their captions. Any
                    // other count empties these slots. Slot 10 is "0" either way.
                    if (td.select("a").size() == 4) {
                        s[8] = td.select("a").get(0).attr("href");
                        s[9] = td.select("a").get(1).attr("href");
                        s[10] = "0";
                        s[11] = td.select("a").get(0).text();
                        s[12] = td.select("a").get(1).text();
                    } else {
                        s[12] = "";
                        s[11] = "";
                        s[9] = "";
                        s[8] = "";
                        s[10] = "0";
                    }
                    // A record is appended only when its .reply row is reached.
                    item.add(s);
                } else if (tr.select(".paginator").size() > 0) {
                    if (HtmlManipulator.replaceHtmlEntities(tr.select(".paginator").html()).contains("btn_max.gif")) {
                        s = new String[]{"NEXT", "0"};
                        item.add(s);
                    }
                }
            }
        }

        return item;
    }

    /**
     * Uses the same row sequence as the inbox, but with a 6-slot record. A 5-cell row starts the
     * record, and the .msgText row completes and appends it, because no reply row is read here.
     */
    public static ArrayList<String[]> getDiplomacyAdvisorOutbox (Document doc) {
        ArrayList<String[]> item = new ArrayList<String[]>();

        Elements td;
        Elements tr_r = doc.select("#deleteMessages table tr");
        if (tr_r.size() == 1) {
            item.add(new String[] {"FALSE", tr_r.select("th p").get(0).text()});
        } else {
            String[] s = new String[6];
            for (Element tr : tr_r) {
                td = tr.select("td");
                if (td.size() == 5) {
                    s = new String[6];
                    // The id comes from the checkbox name: skip nine characters, then stop at "]".
                    // For example, "abcdefgh[17]" gives "17".
                    s[0] = td.get(0).select("input[type=checkbox]").attr("name").substring(9);
                    s[0] = s[0].substring(0, s[0].indexOf(']'));
                    s[1] = td.get(2).text();
                    s[2] = td.get(3).text();
                    s[3] = td.get(4).text();
                } else if (tr.select(".msgText").size() > 0) {
                    s[4] = HtmlManipulator.replaceHtmlEntities(td.select("div").html());
                    s[5] = "0";
                    item.add(s);
                } else if (tr.select(".paginator").size() > 0) {
                    if (HtmlManipulator.replaceHtmlEntities(tr.select(".paginator").html()).contains("btn_max.gif")) {
                        s = new String[]{"NEXT", "0"};
                        item.add(s);
                    }
                }
            }
        }

        return item;
    }

    /**
     * The first form inside #notice must exist. Subject options are joined with ";" as
     * text=value=flag, flag 1 for the selected option, e.g. "A=1=0;B=2=1". Without a select, the
     * text of #mailSubject is used. Hidden inputs become "name=value&name=value".
     */
    public static String[] getSendIKMessage (Document doc) {
        String[] s = new String[3];
        /*
        0 - Получатель
        1 - Тема: text=value=selected через ";" или текст темы
        2 - Скрытые поля формы
        */

        Element root = doc.select("#notice form").get(0);

        s[0] = root.getElementById("mailRecipient").text();
        s[1] = "";
        s[2] = "";
        Elements options = root.select("#mailSubject select option");
        if (options.size() > 0) {
            for (Element option : options) {
                s[1] += ";" + option.text() + "=" + option.val() + "=" + (option.attr("selected").equals("selected") ? "1" : "0");
            }
            // Removes the leading ";" that the loop places before the first option.
            if (!s[1].equals("")) {
                s[1] = s[1].substring(1);
            }
        } else {
            s[1] = root.getElementById("mailSubject").text();
        }
        Elements inputs = root.select("input[type=hidden]");
        for (Element input : inputs) {
            s[2] += "&" + input.attr("name") + "=" + input.val();
        }
        // Removes the leading "&". The form needs at least one hidden input, since substring(1) of
        // an empty string throws StringIndexOutOfBoundsException.
        s[2] = s[2].substring(1);

        return s;
    }
}
