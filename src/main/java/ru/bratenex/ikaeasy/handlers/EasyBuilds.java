/*
 * Extracts building-screen data from jsoup Documents into String arrays: tavern and academy slider
 * settings, port, warehouse, town hall and museum figures, the buildable buildings with their
 * resource amounts, and the buildings placed in a city. Slider values are cut out of inline script
 * text at fixed offsets after a key, so they depend on the exact formatting of that script.
 * getCityBuilds also calls DataHelper.getSourcesBuild with each building's view name and next
 * number, and stores the five values it returns in the row.
 */
package ru.bratenex.ikaeasy.handlers;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.bratenex.ikaeasy.DataHelper;
import ru.bratenex.ikaeasy.models.HtmlManipulator;

public class EasyBuilds {
    /**
     * Returns an empty list when the page has no create_slider script. Otherwise the first entry
     * has 8 slots: slider max, initial value, the integer part of startSatisfaction, and
     * classValuePerSatisfaction[i] stored at slot i+3. Each #wineAmount option then adds a {value,
     * text} pair.
     */
    public static ArrayList<String[]> showTavern (Document doc) {
        ArrayList<String[]> item = new ArrayList<String[]>();

        String body = HtmlManipulator.replaceHtmlEntities(doc.body().html());
        if (body.contains("create_slider")) {
            String[] ss = new String[]{"0", "0", "0", "0", "0", "0", "0", "0"};
            String temp = body.substring(body.indexOf("create_slider"));
            temp = temp.substring(0, temp.indexOf("});"));
            // Offset 11 skips "maxValue" (8 characters) and three more, and the value ends at the
            // next comma. For example, "maxValue : 12," gives "12". iniValue is read the same way.
            ss[0] = temp.substring(temp.indexOf("maxValue") + 11);
            ss[0] = ss[0].substring(0, ss[0].indexOf(",")); // wineAmount.maxValue
            ss[1] = temp.substring(temp.indexOf("iniValue") + 11);
            ss[1] = ss[1].substring(0, ss[1].indexOf(",")); // wineAmount.iniValue
            ss[2] = body.substring(body.indexOf("var startSatisfaction = ") + 24);
            ss[2] = ss[2].substring(0, ss[2].indexOf(";")); // startSatisfaction
            // Any fractional part is dropped, whether written with "." or ",", e.g. "3.75" gives
            // "3". Because the check is indexOf > 0, a value that starts with a separator is left
            // as it is.
            if (ss[2].indexOf(".") > 0) {
                ss[2] = ss[2].substring(0, ss[2].indexOf("."));
            }
            if (ss[2].indexOf(",") > 0) {
                ss[2] = ss[2].substring(0, ss[2].indexOf(","));
            }

            Pattern p = Pattern.compile("classValuePerSatisfaction\\[([0-9]+)\\] = ([^;]+);");
            Matcher m = p.matcher(body);
            while (m.find()) {
                try {
                    // A non-numeric index, or one above 4, throws. The catch prints the exception
                    // and moves on to the next match.
                    ss[Integer.parseInt(m.group(1)) + 3] = m.group(2); // classValuePerSatisfaction
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            item.add(ss);

            Elements options = doc.select("#wineAmount option");
            for (Element option : options) {
                item.add(new String[]{ option.val(), option.text() });
            }
        }

        return item;
    }

    /**
     * Reads the same create_slider maxValue and iniValue as the tavern. It returns {"0","0"} when
     * the script is absent.
     */
    public static String[] showAcademy (Document doc) {
        String[] item = {"0", "0"};
        String body = HtmlManipulator.replaceHtmlEntities(doc.body().html());
        if (body.contains("create_slider")) {
            String temp = body.substring(body.indexOf("create_slider"));
            temp = temp.substring(0, temp.indexOf("});"));
            item[0] = temp.substring(temp.indexOf("maxValue") + 11);
            item[0] = item[0].substring(0, item[0].indexOf(",")); // maxValue
            item[1] = temp.substring(temp.indexOf("iniValue") + 11);
            item[1] = item[1].substring(0, item[1].indexOf(",")); // iniValue
        }

        return item;
    }

    /**
     * The leftmenuTable sum cell must exist, since get(0) throws otherwise. The transporter flag
     * is a plain substring test over the whole body HTML.
     */
    public static String[] showPort (Document doc) {
        String[] item;
        /*
        0 - max_gold
        1 - traderships
        2 - increaseTransporter
        */

        item = new String[] {
            doc.select("#buildingUpgrade #value_gold").text(),
            doc.select("table.leftmenuTable td.sum.right").get(0).text(),
            doc.body().html().contains("increaseTransporter") ? "1" : "0"
        };

        return item;
    }

    /**
     * Slot 0 stays empty. Slots 1 and 2 are the first and fourth #mainview header cells, slot 3 is
     * the first .secure value, and slot 4 is the second cell of the first capacity row. A missing
     * element throws IndexOutOfBoundsException.
     */
    public static String[] showWarehouse (Document doc) {
        String[] item = new String[]{"", "", "", "", ""};

        Elements th = doc.select("#mainview th");
        item[1] = th.get(0).text();
        item[2] = th.get(3).text();
        item[3] = doc.select("td.sicher .secure").get(0).text();

        item[4] = doc.select("td.capacity tr").get(0).select("td").get(1).text();

        return item;
    }

    /**
     * Returns a one-element array built from the first element matching selector. Entities are
     * decoded, tags stripped, and tabs and newlines deleted rather than replaced by spaces.
     */
    protected static String[] getLI (Elements li, String selector) {
        return new String[] { HtmlManipulator.replaceHtmlEntities(li.select(selector).get(0).html()).replaceAll("(<[^>]+>)", "").replaceAll("([\t\n]+)", "").trim() };
    }

    /**
     * The first entry is the #CityOverview h3 text, followed by one getLI entry per stat class.
     * The caller reads these entries by position, so their order matters.
     */
    public static ArrayList<String[]> showTownHall (Document doc) {
        ArrayList<String[]> item = new ArrayList<String[]>();
        item.add(new String[]{ doc.select("#CityOverview h3").text() });
        Elements li = doc.select("ul.stats li");
        item.add(getLI(li, ".space"));
        item.add(getLI(li, ".growth"));
        item.add(getLI(li, ".actions"));
        item.add(getLI(li, ".incomegold"));
        item.add(getLI(li, ".garrisonLimit"));
        item.add(getLI(li, ".corruption"));
        item.add(getLI(li, ".space"));
        return item;
    }

    /**
     * Slot 1 strips tags from the first .goods element and puts a space after each colon, e.g.
     * "Wine:5" gives "Wine: 5".
     */
    public static String[] showMuseum (Document doc) {
        String[] item = new String[2];

        item[0] = doc.select(".buildingDescription h1").get(0).text(); // Name
        item[1] = HtmlManipulator.replaceHtmlEntities((doc.select(".goods").get(0)).html()).replaceAll("(<[^>]+>)", "").trim().replace(":", ": ");

        return item;
    }

    /**
     * Returns an empty list without a #buildings element. Each li.building gives 10 slots: its
     * class minus nine characters, the h4 title, wood, wine, marble, glass, sulfur and time
     * (default "0"), the first anchor's href past character 32, and a final "0".
     */
    public static ArrayList<String[]> showBuildingGround (Document doc) {
        ArrayList<String[]> item = new ArrayList<String[]>();
        Element root = doc.getElementById("buildings");
        String[] s;
        if (root != null) {
            String r;
            Elements elems = doc.select("li.building");
            for (Element li : elems) {
                // Dropping nine characters removes "building ", so a class of "building x" gives
                // "x".
                s = new String[]{li.attr("class").substring(9), li.select("h4").text(), "0", "0", "0", "0", "0", "0", li.select("a").get(0).attr("href").substring(32), "0"};
                Elements reses = li.select("ul.resources li");
                for (Element res : reses) {
                    // Span children are removed from the document itself so that text() returns
                    // only the amount. Later reads of doc will not see those spans.
                    res.select("span").remove();
                    r = res.text();
                    if (res.hasClass("wood")) {
                        s[2] = r;
                        continue;
                    }
                    if (res.hasClass("wine")) {
                        s[3] = r;
                        continue;
                    }
                    if (res.hasClass("marble")) {
                        s[4] = r;
                        continue;
                    }
                    if (res.hasClass("glass")) {
                        s[5] = r;
                        continue;
                    }
                    if (res.hasClass("sulfur")) {
                        s[6] = r;
                        continue;
                    }
                    if (res.hasClass("time")) {
                        s[7] = r;
                    }
                }

                item.add(s);
            }
        }

        return item;
    }

    /**
     * Returns an empty list without #locations. ourCity becomes updown "1" or "0" in every row.
     * Each li's decoded HTML is matched for the div class, view name, position, title text and the
     * title's trailing digits.
     */
    public static ArrayList<String[]> getCityBuilds (Document doc, Boolean ourCity, DataHelper dh) {
        ArrayList<String[]> builds = new ArrayList<String[]>();

        Element root = doc.getElementById("locations");
        if (root != null) {
            String updown, _left;
            if (ourCity) {
                updown = "1";
            } else {
                updown = "0";
            }

            Elements elems = doc.select("li");
            for (Element li : elems) {
                Pattern p = Pattern.compile("<div class=\"([a-zA-Z]+)\"><[^<]+<a href=\"\\?view=([a-zA-Z]+)&id=[0-9]+&position=([0-9]+)\" title=\"([^\">0-9]+)([0-9]{0,3})\">");
                Matcher m = p.matcher(HtmlManipulator.replaceHtmlEntities(li.html()));
                while (m.find()) {
                    try {
                        String[] s;
                        // Construction sites and building grounds get five "0" values instead of a
                        // lookup. Other buildings pass the trailing digits plus one, e.g. "7"
                        // becomes 8. Empty digits make parseInt throw, and that match is dropped.
                        if (m.group(1).toLowerCase().equals("constructionsite") || m.group(2).toLowerCase().contains("buildingground")) {
                            s = new String[]{"0", "0", "0", "0", "0"};
                        } else {
                            s = dh.getSourcesBuild(m.group(2).toLowerCase(), Integer.parseInt(m.group(5)) + 1);
                        }
                        _left = "0";
                        // The remaining time is enddate minus currentdate, both taken from the
                        // getCountdown script. For example, enddate 1000 and currentdate 940 give
                        // "60".
                        if (m.group(1).toLowerCase().equals("constructionsite")) {
                            String a, b;
                            a = li.html().substring(li.html().indexOf("getCountdown"));
                            a = a.substring(0, a.indexOf("});"));
                            b = a.substring(a.indexOf("enddate: ") + 9);
                            b = b.substring(0, b.indexOf(","));
                            a = a.substring(a.indexOf("currentdate: ") + 13);
                            a = a.substring(0, a.indexOf(","));
                            _left = "" + (Integer.parseInt(b) - Integer.parseInt(a));
                        }
                        // Each row has 14 slots: lowercased view, position, title with digits,
                        // digits, lowercased div class, updown, the five looked-up values, time
                        // left, view in its original case, and "0".
                        builds.add(new String[]{m.group(2).toLowerCase(), m.group(3), m.group(4) + m.group(5), m.group(5), m.group(1).toLowerCase(), updown, s[0], s[1], s[2], s[3], s[4], _left, m.group(2), "0"});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return builds;
    }
}
