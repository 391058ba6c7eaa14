import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text utility functions for chat display.
 * 
 */
public class TextUtil {

	/**
	 * Splits a chat message into lines that fit the given width. The text is
	 * prefixed with "Me:" for outgoing messages or with the nick for incoming
	 * ones. Returns null on error.
	 */
	public static Vector wrapText(String allMess, String sign, int mWidth, String uNick) {

		// This margin is added to every measured width before comparing it with mWidth.
		int margin = FringMidlet.getLineMargin();
		int startIndex = 0;
		boolean pastPlaceBlank = false;
		boolean thereIsRowSeparator = false;
		Vector vec = new Vector();
		Font font = FringMidlet.getFont();
		int textLength;

		int lineEnd = 0;
		int strWidthInPix = mWidth;
		String messToShow = allMess;
		String sample = null;

		// set the text to start from "<friendname>:"
		if (sign == "<") {
			messToShow = "Me:" + messToShow;
		} else if ((sign == ">") && (uNick != null)) {
			messToShow = uNick + ":" + messToShow;
		}

		textLength = messToShow.length();

		// approximate number of characters per line
		int approxLineLen = textLength * strWidthInPix / font.stringWidth(messToShow);

		try {
			while (true) {

				strWidthInPix = mWidth;
				lineEnd = textLength;

				// this condition checks if the rest of the text fits to the requested
				// (line size - length of left/right side)
				if (font.stringWidth(messToShow.substring(startIndex, textLength)) + margin > strWidthInPix) {
					boolean isFirst = true;
					while (true) {
						if (isFirst) {
							isFirst = false;
							lineEnd = (startIndex + approxLineLen > messToShow.length()) ? messToShow.length()
									: startIndex + approxLineLen;
						}
						sample = messToShow.substring(startIndex, lineEnd);
						if (font.stringWidth(sample) + margin <= strWidthInPix) {
							break;
						} else {
							// Shrinks one character at a time. An empty slice measures 0, so this
							// stops by startIndex only while margin <= mWidth. Otherwise
							// substring throws and null is returned.
							lineEnd--;
						}
					}

					// The line is also capped at the midlet's maximum number of characters per
					// line.
					if (lineEnd - startIndex > FringMidlet.getMaxLineChars()) {
						lineEnd = startIndex + FringMidlet.getMaxLineChars();
					}
					int lastSpace = messToShow.substring(startIndex, lineEnd).lastIndexOf(' ');

					// The line is cut at the last space, unless that space is at position 0 or 1
					// of the slice. The space itself is skipped below.
					if (lastSpace > 1) {
						pastPlaceBlank = true;
						lineEnd = startIndex + lastSpace;
					}

					int newlineIndex = messToShow.substring(startIndex, lineEnd).indexOf('\n');

					// The line is cut before a newline. A newline at the very start is stepped
					// over instead.
					if (newlineIndex != -1) {
						thereIsRowSeparator = true;
						if ((newlineIndex == 0) && (newlineIndex + 1 <= lineEnd)) {
							startIndex = startIndex + 1;
							// this newline is stepped over here, so the cut below skips nothing for it
							thereIsRowSeparator = false;
						} else {
							lineEnd = startIndex + newlineIndex;
						}
					}

				}

				vec.addElement(messToShow.substring(startIndex, lineEnd));

				// Setting where next to start reading from
				startIndex = lineEnd;
				textLength = messToShow.length();

				// Steps past the space or newline the line was cut at, so it is not shown.
				if (thereIsRowSeparator || pastPlaceBlank) {
					pastPlaceBlank = false;
					thereIsRowSeparator = false;
					startIndex++;
				}

				// break out
				if (startIndex >= textLength) {
					break;
				}

				// Drops one leading space from the next line.
				if (messToShow.charAt(startIndex) == ' ') {
					startIndex++;
				}

			}
		} catch (Exception e) {
			Logger.defaultLogger.log("Util sTMIL ERROR " + e);
			return null;
		}
		Logger.defaultLogger.log("- Util sTMIL ");
		return vec;
	}

	public static String fillStringToCenter(String displayName, int fldWidth) {
		int strLen;
		int singleSpaceLen;
		String returnStr = " ";
		int numberOfSpaces;

		strLen = FringMidlet.getFont().stringWidth(displayName);
		Logger.defaultLogger.log("Util:fillStringToCenterLayout displayName=" + displayName + " strLen=" + strLen,
				4194304);

		singleSpaceLen = FringMidlet.getFont().stringWidth(" ");
		// Example: width 100, text 40 px, space 4 px gives (100-40)/8 = 7 spaces. The result
		// always has at least one leading space.
		numberOfSpaces = (fldWidth - strLen) / (singleSpaceLen * 2);

		for (int i = 0; i < numberOfSpaces - 1; i++) {
			returnStr += " ";
		}
		Logger.defaultLogger.log("Util:fillStringToCenterLayout singleSpaceLen=" + singleSpaceLen + " nummberOfSpaces="
				+ numberOfSpaces, 4194304);

		Logger.defaultLogger.log("Util:fillStringToCenterLayout return=" + returnStr + displayName, 4194304);

		return returnStr + displayName;
	}


	/**
	 * Copies the words in the source string vector into the output string vector. If the
	 * atStart boolean is true, the words are copied in the same order as were in the
	 * source string vector. If atStart is false, we RTL the words' order.
	 * 
	 * @param source - input words vector
	 * @param output - output words vector
	 * @param atStart - specifies the order of the words in the destination string vector.
	 */
	public static void copyInOrder(Vector source, Vector output, boolean atStart) {
		String tmp;
		// Appends to output without clearing it. Every element must be a String.
		for (int i = 0; i < source.size(); i++) {
			if (atStart) {
				tmp = (String) source.elementAt(i);
			} else {
				tmp = (String) source.elementAt(source.size() - 1 - i);
			}
			output.addElement(tmp);
		}
	}

	/**
	 * removes special chars, as needed
	 * 
	 * @param in_text
	 *            - the input text that may contain special chars
	 * @return out_text - the text after trimming away special chars
	 */
	public static String trimSpecialChars(String in_text) {
		String out_txt = in_text;
		
		try {
			// check if we need to care about this at all (2 = RTL language)
			if (FringMidlet.getLanguage() != 2)
				return in_text;
			
			StringBuffer txt = new StringBuffer(in_text);
			// Removes only one leading right-to-left mark. Empty text throws here and is returned
			// unchanged by the catch.
			if (txt.charAt(0) == '\u200F') {
				txt.deleteCharAt(0);
				out_txt = txt.toString();
				Logger.defaultLogger.log("Util:trimSpecialChars  text=" + out_txt, 4194304);
			}
		} catch (Exception e) {
			Logger.defaultLogger.log("Util:trimSpecialChars ERROR: + e + , text=" + in_text);
		}
		
		return out_txt;
	}
}
