/*
 * Declares the Java side of a native address-formatting library and loads it when the class is
 * first initialized. Callers pass up to five address parts as char arrays, plus a language code
 * from the *_LANG table for the first two methods, and receive text in a caller-supplied output
 * array. Each method returns an int produced entirely by the native code, so its meaning cannot be
 * read from this class. The *_LANG values and the WCA_* values are two separate numbering schemes.
 * The *_LANG values fit the int language parameters directly. The WCA_* values are shorts, and
 * none of the methods here takes a short.
 */
package com.zenvetia.addrconvert;

public class JNISDK_ADDR
{
  /**
   * Language selectors for the native calls. They are unique integers from 0 to 24, unordered by
   * name, so add new ones by value rather than by position.
   */
  public static final int B5_LANG = 0;
  public static final int BR_LANG = 21;
  public static final int CZ_LANG = 23;
  public static final int DE_LANG = 4;
  public static final int DK_LANG = 17;
  public static final int EN_LANG = 3;
  public static final int ES_LANG = 7;
  public static final int FI_LANG = 18;
  public static final int FR_LANG = 5;
  public static final int GB_LANG = 2;
  public static final int GR_LANG = 20;
  public static final int HK_LANG = 1;
  public static final int HU_LANG = 9;
  public static final int IT_LANG = 6;
  public static final int JP_LANG = 15;
  public static final int KS_LANG = 16;
  public static final int MX_LANG = 22;
  public static final int NL_LANG = 12;
  public static final int NO_LANG = 8;
  public static final int PL_LANG = 10;
  public static final int PT_LANG = 19;
  public static final int RU_LANG = 14;
  public static final int SE_LANG = 11;
  public static final int SK_LANG = 24;
  public static final int TR_LANG = 13;
  /**
   * Short language codes with their own numbering, mostly in the 1025–2074 range. WCA_CHINESE_AUTO
   * is the exception at 4. Do not mix these values with the *_LANG values: HK_LANG is 1, and no
   * WCA_* code shares a meaning with it.
   */
  public static final short WCA_AFRIKAANS = 1078;
  public static final short WCA_ALBANIAN = 1052;
  public static final short WCA_ARABIC = 1025;
  public static final short WCA_ARMENIAN = 1067;
  public static final short WCA_AZERI = 1068;
  public static final short WCA_BASQUE = 1069;
  public static final short WCA_BELARUSIAN = 1059;
  public static final short WCA_BULGARIAN = 1026;
  public static final short WCA_CATALAN = 1027;
  public static final short WCA_CHINESE_AUTO = 4;
  public static final short WCA_CHINESE_SC = 2052;
  public static final short WCA_CHINESE_TC = 1028;
  public static final short WCA_CROATIAN = 1050;
  public static final short WCA_CZECH = 1029;
  public static final short WCA_DANISH = 1030;
  public static final short WCA_DUTCH = 1043;
  public static final short WCA_ENGLISH = 1033;
  public static final short WCA_ESTONIAN = 1061;
  public static final short WCA_FAEROESE = 1080;
  public static final short WCA_FARSI = 1065;
  public static final short WCA_FINNISH = 1035;
  public static final short WCA_FRENCH = 1036;
  public static final short WCA_GEORGIAN = 1079;
  public static final short WCA_GERMAN = 1031;
  public static final short WCA_GREECE = 1032;
  public static final short WCA_HEBREW = 1037;
  public static final short WCA_HINDI = 1081;
  public static final short WCA_HUNGARIAN = 1038;
  public static final short WCA_ICELANDIC = 1039;
  public static final short WCA_INDONESIAN = 1057;
  public static final short WCA_ITALIAN = 1040;
  public static final short WCA_JAPANESE = 1041;
  public static final short WCA_KAZAKH = 1087;
  public static final short WCA_KONKANI = 1111;
  public static final short WCA_KOREAN = 1042;
  public static final short WCA_LATVIAN = 1062;
  public static final short WCA_LITHUANIAN = 1063;
  public static final short WCA_MACEDONIAN = 1071;
  public static final short WCA_MALAY = 1086;
  public static final short WCA_MARATHI = 1102;
  public static final short WCA_NORWEGIAN = 1044;
  public static final short WCA_POLISH = 1045;
  public static final short WCA_PORTUGUESE = 2070;
  public static final short WCA_PORTUGUESE_BZ = 1046;
  public static final short WCA_ROMANIAN = 1048;
  public static final short WCA_RUSSIAN = 1049;
  public static final short WCA_SANSKRIT = 1103;
  public static final short WCA_SERBIAN = 2074;
  public static final short WCA_SLOVAK = 1051;
  public static final short WCA_SLOVENIAN = 1060;
  public static final short WCA_SPANISH = 1034;
  public static final short WCA_SWAHILI = 1089;
  public static final short WCA_SWEDISH = 1053;
  public static final short WCA_TAMIL = 1097;
  public static final short WCA_TATAR = 1092;
  public static final short WCA_THAI = 1054;
  public static final short WCA_TURKISH = 1055;
  public static final short WCA_UKRAINIAN = 1058;
  public static final short WCA_URDU = 1056;
  public static final short WCA_UZBEK = 1091;
  public static final short WCA_VIETNAMESE = 1066;

  /**
   * The only method here that receives the output capacity explicitly, as outputSize, together
   * with a format selector. Both are passed straight to native code with no checking on the Java
   * side.
   */
  public static native int AddressFormatID(char[] part1, char[] part2, char[] part3, char[] part4, char[] part5, int language, char[] output, int outputSize, int format);

  /**
   * Takes the same five parts and language as AddressFormatID, but has no size or format argument.
   * The output array's own length is the only capacity information it carries.
   */
  public static native int FullAddress(char[] part1, char[] part2, char[] part3, char[] part4, char[] part5, int language, char[] output);

  /**
   * Unlike the other two methods, this one takes no language argument, so the native side alone
   * decides the language of the result.
   */
  public static native int GoogleMapAddress(char[] part1, char[] part2, char[] part3, char[] part4, char[] part5, char[] output);

  static
  {
    // Runs once, at class initialization, before any native method can be called. If the library
    // cannot be found, UnsatisfiedLinkError propagates from here. Any later use of the class then
    // fails with NoClassDefFoundError.
    System.loadLibrary("addrconvert");
  }
}
