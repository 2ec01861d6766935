package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtils {

    /**
	 * Method that splits a string that would otherwise be longer than a certain
	 * width into multiple strings that are shorter (still exactly the same, but
	 * splittet over serveral next strings), so that the result of the splitting
	 * fits into one single line. This method takes the given font used to
	 * render the String into count in this splitting-process.
	 * 
	 * @param originalString
	 *            the String that is to be splitted according to the rules above
	 * @param width
	 *            the width of the Screen that is to be used to print the given
	 *            string, the Strings are splitted according to this width
	 * @param currentFont
	 *            the font used to render the text. This has to be taken into
	 *            count to compute the exact pixel- width that is needed to meet
	 *            with all the above rules
	 * @return the splitted text as a array of trimmed Strings
	 */
	public static final String[] wrapText(String originalString, int width,
			Font currentFont) {
		// Starts true so that a first word wider than width is cut at once rather than flushing an
		// empty line.
		boolean lastWasCut = true;
		boolean chinese = false;
		Vector resultString = new Vector();
		Vector words = new Vector();
		String spaceing = " ";
		String temp = "";
		// For "zh" languages every character is a word and no space is added between words;
		// otherwise words are split on single spaces, so runs of spaces give empty words.
		if (MusicMate.getInstance().languageCode.startsWith("zh")) {
			// chinese
			for (int i = 0; i < originalString.length(); i++) {
				words
						.addElement(originalString
								.substring(i, i + 1));
			}
			chinese = true;
		} else {
			// non chinese
			int lastspace = 0;
			int tempspace = 0;
			while (lastspace != -1) {
				lastspace = originalString.indexOf(spaceing, tempspace);
				if (lastspace != -1) {
					words.addElement(originalString.substring(tempspace,
							lastspace));
					tempspace = lastspace + 1;
				} else {
					words.addElement(originalString.substring(tempspace,
							originalString.length()));
				}
			}
		}
		for (int i = 0; i < words.size(); i++) {
			if (currentFont.stringWidth(temp + words.elementAt(i)) > width) {
				if (lastWasCut) {
					// if the word on its own is already too long, it will be
					// cut:
					String temp2 = (String) words.elementAt(i);
					int k = 1;
					// Drops one trailing character per pass until the head fits; k ends one above
					// the number dropped, so the tail kept below has k - 1 characters. Example: a
					// 10-character word whose head fits at 7 leaves k = 4 and a 3-character tail.
					while (currentFont.stringWidth(temp2) > width) {
						temp2 = temp2.substring(0, temp2.length() - 1);
						k++;
					}
					resultString.addElement(temp2);
					String temp3 = (String) words.elementAt(i);
					temp3 = temp3.substring(
							temp3.length() - (k - 1),
							temp3.length());
					// The cut-off tail starts the next line and may still be wider than width; it
					// is not split again. A next word that does not fit beside it flushes it.
					temp = temp3 + " ";
					lastWasCut = false;
				} else {
					resultString.addElement(temp);
					temp = "";
					lastWasCut = true;
					// Steps back so the same word is measured again against the empty line just
					// flushed; if it is still too wide, lastWasCut is now true and it goes to the
					// cutting branch instead, so this cannot loop.
					i--;
				}
			} else {
				if (chinese) {
					// chinese
					temp += words.elementAt(i);
				} else {
					// non chinese
					temp += words.elementAt(i) + " ";
				}
				lastWasCut = false;
			}
			// The line still being built is flushed after the last word, so the result has at
			// least one element, even for an empty string.
			if (i == words.size() - 1) {
				resultString.addElement(temp);
			}
		}

		// and now we transform this vector back to a string
		String result[] = new String[resultString.size()];
		for (int i = 0; i < resultString.size(); i++) {
			// Trimming drops the trailing space that non-Chinese lines carry after their last
			// word.
			result[i] = ((String) resultString.elementAt(i)).trim();
		}

		System.gc();
		return result;
	}

	/**
	 * Splits a string at every occurrence of the given separator. The result
	 * has one more element than there are occurrences of the separator.
	 */
	public static final String[] splitString(String XMLString,
			String splitAt) {
		String cut = XMLString;
		// Counts overlapping matches, but the split below does not overlap, so for input like
		// "aaa" split at "aa" the last slots repeat the remaining text.
		int occurrences = countOccurrences(XMLString, splitAt);
		String parts[] = new String[occurrences + 1];
		for (int i = 0; i < parts.length; i++) {
			int substrin = cut.indexOf(splitAt);
			if (substrin != -1) {
				parts[i] = cut.substring(0, substrin);
				cut = cut.substring(substrin + splitAt.length(), cut.length());
			} else {
				parts[i] = cut;
			}
		}
		return parts;

	}

	/**
	 * a method that counts the number of occurrences of a specific string
	 * inside another string.
	 * 
	 */
	private static int countOccurrences(String originalString,
			String compareFor) {

		int appears = 0;
		for (int i = 0; i < originalString.length(); i++) {
			if (originalString.startsWith(compareFor, i)) {
				appears++;
			}
		}
		return appears;
	}

	/**
	 * Replaces the character at the given index with the replacement string.
	 */
	public static final String replaceCharAt(String input, String replacement,
			int index) {

		String returnString = "";
		int length = input.length();
		String beginning = input.substring(0, index);
		String end = input.substring(index + 1, length);
		returnString = beginning + replacement + end;
		return returnString;
	}

	/**
	 * A method that gives you the width, in pixel, of the largest String inside
	 * a Vector of Strings. Useful i.e. to find Strings that are too long for a
	 * menu. :)
	 * 
	 * @param font
	 *            the font is needed to determine the length of the Strings in
	 *            the vector (which might be painted on the screen with the
	 *            given font), so it has to be included...
	 */
	public static final int maxWidth(Font font, Vector containmentVector) {
		String longest = "";
		for (int i = 0; i < containmentVector.size(); i++) {
			String current = (String) containmentVector.elementAt(i);
			// Keeps the first of equally wide strings; an empty vector gives the width of "".
			if (font.stringWidth(longest) < font.stringWidth(current)) {
				longest = current;
			}
		}
		return font.stringWidth(longest);
	}

	/**
	 * A method that returns a Hashtable with Key and value pairs.
	 * 
	 * Note: A XML representation is shown below and this method will be able to
	 * parce it. Note: The XML representation will NOT be valid XML, but must be
	 * expressed as it looks below:
	 * 
	 * <CreativeCommonsMap {CCS=key:"CCS", name:"Creative Commons Sampling Plus
	 * 1.0", desc:"ZZZ",others:"ZZZ"}, {CCN=key:"CCN", name:"Creative Commons
	 * Noncommercial 1.0", desc:"ZZZ",others:"ZZZ"}, {CCA=key:"CCA",
	 * name:"Creative Commons Attribution 1.0", desc:"ZZZ", others:"ZZZ"},
	 * {CCC=key:"CCC", name:"CC+ (Creative Commons Compatible)", desc:"ZZZ",
	 * others:"ZZZ"}
	 */
	public static final Hashtable parseMap(String map) {

		Log.log("Parsing " + map);

		if (map == null) {
			return null;
		}
		map = map.trim(); // get rid of any '\n' or leading spaces
		if (map.length() == 0) {
			return null;
		}
		Hashtable v = null;
		String key = null;
		Object value = null;
		for (int i = 0; i < map.length(); i++) {
			String c = map.charAt(i) + "";
			if (c.equals("{")) {
				if (v == null) {
					v = new Hashtable();
				}
				continue;
			} else if (c.equals("=")) {

				// A '=' as the last character throws an index exception; the input must follow the
				// format in the comment above.
				String nc = map.charAt(i + 1) + "";
				if (nc.equals("{")) {
					// Nested maps are parsed by recursion on the braced substring, and the index
					// skips past its closing brace.
					int end = findMatchingIndex(map, "{", "}", i + 1);
					Hashtable vv = parseMap(map.substring(i + 1, end + 1));
					// v is still null here when the input does not start with '{', which throws.
					v.put(key, vv);
					i = end + 1;
				} else {
					// A plain value runs to the next comma, so values cannot contain commas; a
					// stray '}' is blanked and trimmed away.
					int end = map.indexOf(",", i);
					if (end == -1) {
						end = map.length();
					}
					String val = map.substring(i + 1, end);
					i = end;
					String fc = val.charAt(0) + "";
					if (fc.equals("{")) {
						Hashtable vv = parseMap(val);
						value = vv;
					} else {
						int replaceIndex = "}".charAt(0);
						value = val.replace((char) replaceIndex, ' ').trim();
					}
					key = key.trim();
					v.put(key, value);
				}
			} else if (c.equals(",")) {
				key = null;
				// Skips the comma and any spaces after it; a trailing comma runs past the end and
				// throws.
				do {
					i++;
					c = map.charAt(i) + "";
				} while (c.equals(" "));
				continue;
			} else {
				// Any other character starts a key that runs up to the next '='; i is set just
				// before it so the loop lands on the '='.
				int end = map.indexOf("=", i);

				key = map.substring(i, end);
				i = end - 1;
				key = key.trim();
			}
		}
		return v;
	}

	private static final int findMatchingIndex(String map, String o, String e,
			int start) {

		// start must point at the opening character; the count first reaches zero at its match,
		// and -1 means it was never closed.
		int openBrackets = 0;
		for (int i = start; i < map.length(); i++) {
			String c = map.charAt(i) + "";
			if (c.equals(o)) {
				openBrackets++;
			} else if (c.equals(e)) {
				openBrackets--;
			}
			if (openBrackets == 0) {
				return i;
			}
		}
		return -1;
	}
}
