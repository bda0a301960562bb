/*
 * Splits text into lower-case words, trimming leading and trailing symbols; getKeywords then drops
 * articles and duplicates, keeping words in first-seen order.
 */
package crystal.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeywordUtil {
	/**
	 * Match a trailing or a leading run of non-word characters or underscores, used to trim each
	 * token.
	 */
	public static final Pattern EndWithSymbol = Pattern.compile("[\\W_]+$");
	public static final Pattern StartWithSymbol = Pattern.compile("^[\\W_]+");
	public static final String[] NonKeywords = {"a", "an", "the"};

	public static ArrayList<String> getWords(String content) {
		content = content.toLowerCase();
		ArrayList<String> words = new ArrayList<String>();
		// Splits on whitespace, commas and dots; single-character tokens are skipped up front, and
		// any token shorter than two characters after trimming is skipped too.
		for (String str : content.split("[\\s,\\.]")) {
			if (str.length() > 1) {
				if (str.matches("^[\\W_]+$")) continue;
				// Trailing symbols are cut first, then leading ones, so "(hello)!" becomes
				// "(hello" and then "hello".
				if (str.matches(".+[\\W_]+$")) {
					Matcher m = EndWithSymbol.matcher(str);
					if (!m.find()) continue;
					str = str.substring(0, m.start());
					if (m.find()) continue;
				}
				if (str.matches("^[\\W_]+.+")) {
					Matcher m = StartWithSymbol.matcher(str);
					if (!m.find()) continue;
					str = str.substring(m.end());
					if (m.find()) continue;
				}
				if (str.length() < 2) continue;
				// Two hyphen- or underscore-joined parts of at least two characters each are added
				// separately and then whole, so "well-known" yields "well", "known" and
				// "well-known".
				if (str.matches("\\w\\w+[-_]\\w\\w+")) {
					for (String s : str.split("[-_]")) {
						words.add(s);
					}
				}
				words.add(str);
			}
		}
		return words;
	}

	public static ArrayList<String> getKeywords(String content) {
		ArrayList<String> keywords = new ArrayList<String>();
		for (String str : getWords(content)) {
			boolean isNonKeyword = false;
			for (String keyword : NonKeywords) {
				if (str.equalsIgnoreCase(keyword)) {
					isNonKeyword = true;
					break;
				}
			}
			if (!isNonKeyword && !keywords.contains(str)) {
				keywords.add(str);
			}
		}
		return keywords;
	}
	
}
