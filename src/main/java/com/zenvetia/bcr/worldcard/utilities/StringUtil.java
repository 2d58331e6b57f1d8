package com.zenvetia.bcr.worldcard.utilities;

/**
 * Null-safe string checks shared by the whole app. None of the checks trims its input: section
 * titles hold control characters (stroke counts 0x01 to 0x30) that trim() would remove.
 */
public class StringUtil {

	/**
	 * True for a non-null string with at least one character. White space counts as content.
	 */
	public static boolean isValid(String aString) {
		return (aString != null) && (aString.length() > 0);
	}

	/**
	 * Same test as isValid, for callers that read better with this name.
	 */
	public static boolean isNotEmpty(String aString) {
		return (aString != null) && (aString.length() > 0);
	}

	/**
	 * The negation of isValid: true for null and for "".
	 */
	public static boolean isNullOrEmpty(String aString) {
		return (aString == null) || (aString.length() == 0);
	}

	/**
	 * Returns "" for null and the string itself otherwise, so the result can be used without a
	 * null check.
	 */
	public static String filterNull(String aString) {
		return (aString == null) ? "" : aString;
	}

	/**
	 * True when every character is below 128. null and "" count as ASCII, so an absent name part
	 * never forces a charset declaration.
	 */
	public static boolean isASCII(String aString) {
		if (aString == null) {
			return true;
		}
		for (int i = 0; i < aString.length(); i++) {
			// charAt works on UTF-16 units, so a supplementary character's surrogates, both 0xD800
			// or above, also give false.
			if (aString.charAt(i) >= 128) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True for an optionally signed run of decimal digits (surrounding white space allowed) whose
	 * value fits in an int, for example "12" or " -3 ". "1.5", "" and null give false.
	 */
	public static boolean isInteger(String aString) {
		if (aString == null) {
			return false;
		}
		String value = aString.trim();
		if (value.length() == 0) {
			return false;
		}
		int start = (value.charAt(0) == '-' || value.charAt(0) == '+') ? 1 : 0;
		// A lone sign such as "-" or "+" has no digits and is not an integer.
		if (start == value.length()) {
			return false;
		}
		for (int i = start; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		try {
			// The digit loop accepts any length, so out-of-range values such as "2147483648" are
			// rejected here by the NumberFormatException.
			Integer.parseInt(value.charAt(0) == '+' ? value.substring(1) : value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True when the text is written only in a phonetic script: Japanese kana (hiragana,
	 * katakana, half-width katakana, the prolonged sound mark) or Korean Hangul. Spaces and the
	 * middle dot used between name parts are ignored; a string with no kana or Hangul at all, or
	 * with any other character such as a Kanji or a Latin letter, gives false.
	 */
	public static boolean isJKPhonetic(String aString) {
		if (aString == null) {
			return false;
		}
		boolean hasPhonetic = false;
		for (int i = 0; i < aString.length(); i++) {
			char c = aString.charAt(i);
			if (c == ' ' || c == '\u3000' || c == '\u30FB' || c == '\uFF65') {
				continue;
			}
			if ((c >= '\u3041' && c <= '\u309F')         // Hiragana
					|| (c >= '\u30A0' && c <= '\u30FF')  // Katakana, including the prolonged sound mark
					|| (c >= '\u31F0' && c <= '\u31FF')  // Katakana phonetic extensions
					|| (c >= '\uFF66' && c <= '\uFF9F')  // Half-width katakana
					|| (c >= '\uAC00' && c <= '\uD7A3')  // Hangul syllables
					|| (c >= '\u1100' && c <= '\u11FF')  // Hangul jamo
					|| (c >= '\u3131' && c <= '\u318E')) { // Hangul compatibility jamo
				hasPhonetic = true;
			} else {
				return false;
			}
		}
		// A string made only of spaces or middle dots reaches here with hasPhonetic still false,
		// so it gives false.
		return hasPhonetic;
	}
}
