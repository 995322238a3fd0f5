package ru.bratenex.ikaeasy.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the character entities of markup taken with jsoup's html() back into characters, so that
 * the handlers' patterns see "&" where the page has "&amp;". "&nbsp;" is left as it is.
 */
public class HtmlManipulator {
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");

	public static String replaceHtmlEntities(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer res = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String c;
			if (e.equals("amp")) c = "&";
			else if (e.equals("lt")) c = "<";
			else if (e.equals("gt")) c = ">";
			else if (e.equals("quot")) c = "\"";
			else if (e.equals("apos")) c = "'";
			else if (e.charAt(1) == 'x' || e.charAt(1) == 'X') c = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else c = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			m.appendReplacement(res, Matcher.quoteReplacement(c));
		}
		m.appendTail(res);
		return res.toString();
	}
}
