/*
 * Pulls the world map page's starting coordinates and raw map data from an inline script, then
 * encodes per-island markers into a compact string. s[0] and s[1] stay null when the map script is
 * missing.
 */
package ru.bratenex.ikaeasy.handlers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;

public class World {
    public static String[] getWorldMap(Document doc) {
        // item[0]  x:y
        // item[1]  mapData
        // item[2]  type_islands
        String s[] = new String[3];
        String body = doc.body().html();
        if(body.contains("var map = new Map")) {
            String temp = body.substring(body.indexOf("var map = new Map"));
            temp = temp.substring(0, temp.indexOf("map.drawMap();"));
            String temp2 = temp.substring(temp.indexOf("(") + 1);
            // The Map constructor arguments are taken with spaces removed, so "(12, 34);" gives
            // "12,34".
            s[0] = temp2.substring(0, temp2.indexOf(");")).replace(" ", "");
            // 19 is the length of "map.handleMapData('". The data runs up to the closing "');".
            temp2 = temp.substring(temp.indexOf("map.handleMapData('") + 19);
            s[1] = temp2.substring(0, temp2.indexOf("');"));
        }

        // The grid is 100 by 100. Coordinates of 100 or more throw inside the try, are printed,
        // and are skipped.
        int types[][] = new int[100][100];
        Pattern p = Pattern.compile("(ally||own||military||occupied)IslandJS\\[([0-9]+)\\]\\[([0-9]+)\\] = 1");
        Matcher m = p.matcher(body);
        while(m.find()) {
            try {
                int x = Integer.parseInt(m.group(2));
                int y = Integer.parseInt(m.group(3));
                // Marker codes are 1 for ally, 2 for military, and 3 for any other match, such as
                // own or occupied. A later match for the same cell overwrites an earlier one.
                if(m.group(1).equals("ally")) {
                    types[x][y] = 1;
                } else if(m.group(1).equals("military")) {
                    types[x][y] = 2;
                } else {
                    types[x][y] = 3;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        String temp = "";
        for(int x = 0; x < 100; x++) {
            for(int y = 0; y < 100; y++) {
                if(types[x][y] > 0) {
                    // Marked cells are emitted in x-then-y order as "x=y=type" joined by ";", for
                    // example "3=7=1;5=2=3".
                    temp += (temp.equals("") ? "" : ";") + x + "=" + y + "=" + types[x][y];
                }
            }
        }
        s[2] = temp;

        return s;
    }
}
