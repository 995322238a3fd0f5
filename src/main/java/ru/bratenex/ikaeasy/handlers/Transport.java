/*
 * Reads the transport confirmation page and the colonize page into flat String arrays. An error
 * case is signalled inside the array: "error" in s[0] for transports, or in s[1] for colonizing.
 */
package ru.bratenex.ikaeasy.handlers;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Transport {

    public static String[] getTransport(Document doc) {
        // item[0]   targetCity
        // item[1]   journeyTime
        // item[2]   targetCity_id
        // item[3]   button name
        // item[4]   id
        String s[] = new String[5];
        Element root = doc.getElementById("missionSummary");
        // Without a mission summary the page is treated as an error page: s[0] is "error" and s[1]
        // holds the error text.
        if(root != null) {
            // The target name is the text after the first closing span of the journey-target item.
            s[0] = root.select("li.journeyTarget").html().split("</span>")[1].trim();
            s[1] = root.select("li.journeyTime span").get(1).text();

            root = doc.select("#mainview #transport").get(0);
            s[2] = root.select("input[name=destinationCityId]").val();
            s[3] = root.select("input[type=submit]").val();
            s[4] = root.select("input[name=id]").val();
        } else {
            s[0] = "error";
            s[1] = doc.select("ul.error li").text();
        }
        return s;
    }

    public static String[] getColonize(Document doc) {
        // item[0]   resource costs, separated by ';'
        // item[1]   params, or "error"
        // item[2]   button name, or error text
        // item[3]   costs text
        String s[] = new String[4];
        Element root = doc.getElementById("createColony");
        s[0] = "";
        Elements li_s = root.select(".costs .resources li");
        for (Element li : li_s) {
            // Each cost is the text after its label span, and costs are joined by ";". No cost
            // items leaves "", and substring(1) throws.
            s[0] += ";" + li.html().split("</span>")[1].trim();
        }
        s[0] = s[0].substring(1);
        s[3] = root.select(".costs p").text();

        if(root.select(".errors").size() > 0) {
            s[1] = "error";
            s[2] = root.select(".errors ul li").text();
        } else {
            s[1] = "";
            Elements inputs = doc.select("form#transport input[type=hidden]");
            for (Element input : inputs) {
                // Hidden inputs become a query string. The capacity field is always sent as "5",
                // and the others keep their values.
                s[1] += "&" + input.attr("name") + "=" + ((!input.attr("name").equals("capacity"))?input.val():"5");
            }
            s[1] = s[1].substring(1); // params
            s[2] = doc.select("form#transport input[type=submit]").val();
        }

        return s;
    }
}
