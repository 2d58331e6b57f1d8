/*
 * Stand-in for the phonetic wrapper com.zenvetia.phonetic.JNISDK_PHONETIC. Plain Java, no
 * native library and no dictionary: Korean readings come from Hangul syllable arithmetic and
 * Japanese readings only from kana; Hanja and kanji have no reading here.
 */
package com.zenvetia.phonetic;

public class JNISDK_PHONETIC
{
	/** Initial consonants (choseong) as Hangul compatibility jamo, in syllable order. */
	private static final char[] CHOSEONG = {
		'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142',
		'\u3143', '\u3145', '\u3146', '\u3147', '\u3148', '\u3149', '\u314A', '\u314B',
		'\u314C', '\u314D', '\u314E'
	};

	private static final char NOT_FOUND = '\uffff';

	/**
	 * Mode 0: the initial consonant of a Hangul syllable (U+AC00 to U+D7A3) as a compatibility
	 * jamo, e.g. '한' gives 'ㅎ'. Other modes: the reading of the char, which for a Hangul
	 * syllable is the syllable itself. Anything else gives '\uffff'.
	 */
	public static char KSFindVoice(char c, int mode)
	{
		if (c < '\uAC00' || c > '\uD7A3')
			return NOT_FOUND;
		if (mode == 0)
			return CHOSEONG[(c - 0xAC00) / (21 * 28)];
		return c;
	}

	/**
	 * Writes the hiragana reading of src into out and returns 1 when every char is kana (katakana
	 * becomes hiragana; the long vowel mark and spaces are kept). Returns 0 (not found) for any
	 * other char, such as kanji, or when out is too small. src ends at its first '\0'.
	 */
	public static int JPFindVoice(char[] src, char[] out, byte[] dictPath, byte option)
	{
		if (src == null || out == null)
			return 0;
		int n = 0;
		while (n < src.length && src[n] != 0)
			n++;
		if (n == 0 || n > out.length)
			return 0;
		char[] reading = new char[n];
		for (int i = 0; i < n; i++) {
			char c = src[i];
			if ((c >= '\u3041' && c <= '\u3096') || c == '\u309D' || c == '\u309E' || c == '\u30FC'
					|| c == ' ' || c == '\u3000') {
				reading[i] = c;
			} else if ((c >= '\u30A1' && c <= '\u30F6') || c == '\u30FD' || c == '\u30FE') {
				reading[i] = (char) (c - 0x60);
			} else if (c >= '\u30F7' && c <= '\u30FA') {
				reading[i] = c;
			} else {
				return 0;
			}
		}
		System.arraycopy(reading, 0, out, 0, n);
		if (n < out.length)
			out[n] = 0;
		return 1;
	}
}
