/*
 * Declares the Java bridge to a native business-card recognition library, which is loaded once
 * when the class initializes. It supplies three groups of byte or short constants: language
 * selectors, field identifiers in the 5051–5082 range and Chinese conversion modes. It also
 * declares native methods for session setup, image binarization, JPEG rotation and resizing, card
 * understanding and clipped-bitmap extraction. Every method is static and native, so any state
 * between calls is held inside the library, not in Java fields. Return codes are defined by the
 * native side.
 */
package com.zenvetia.bcr;

public class JNISDK
{
  /**
   * Language selectors for the recognition calls, typed as byte to match the language parameters.
   * Values 0–24 line up with the *_LANG values in JNISDK_ADDR. AR_LANG (25) and TH_LANG (26) exist
   * only here.
   */
  public static final byte AR_LANG = 25;
  public static final byte B5_LANG = 0;
  public static final byte BR_LANG = 21;
  public static final byte CZ_LANG = 23;
  public static final byte DE_LANG = 4;
  public static final byte DK_LANG = 17;
  public static final byte EN_LANG = 3;
  public static final byte ES_LANG = 7;
  public static final byte FI_LANG = 18;
  public static final byte FR_LANG = 5;
  public static final byte GB_LANG = 2;
  public static final byte GR_LANG = 20;
  public static final byte HK_LANG = 1;
  public static final byte HU_LANG = 9;
  /**
   * Field identifiers for recognized card entries. They are not contiguous: 5062, 5068, 5073 and
   * 5078–5080 are absent. Choose any new value outside the existing ones rather than filling gaps
   * by guesswork.
   */
  public static final short ID_BCR_1STNAME = 5082;
  public static final short ID_BCR_ADDRESS = 5054;
  public static final short ID_BCR_BBCALL = 5057;
  public static final short ID_BCR_COMPANY = 5053;
  public static final short ID_BCR_COMPANYNO = 5060;
  public static final short ID_BCR_DEPARTMENT = 5071;
  public static final short ID_BCR_EMAIL = 5059;
  public static final short ID_BCR_ENG_1STNAME = 5077;
  public static final short ID_BCR_ENG_ADDRESS = 5066;
  public static final short ID_BCR_ENG_COMPANY = 5065;
  public static final short ID_BCR_ENG_DEPARTMENT = 5072;
  public static final short ID_BCR_ENG_NAME = 5063;
  public static final short ID_BCR_ENG_POSITION = 5064;
  public static final short ID_BCR_ENG_SURNAME = 5076;
  public static final short ID_BCR_FAX = 5056;
  public static final short ID_BCR_HOMEPAGE = 5061;
  public static final short ID_BCR_MESSENGER = 5070;
  public static final short ID_BCR_MOBIL = 5058;
  public static final short ID_BCR_NAME = 5051;
  public static final short ID_BCR_PHONE = 5055;
  public static final short ID_BCR_POL_NIP = 5074;
  public static final short ID_BCR_POL_REGON = 5075;
  public static final short ID_BCR_POSITION = 5052;
  public static final short ID_BCR_SKYPE = 5069;
  public static final short ID_BCR_SURNAME = 5081;
  public static final short ID_BCR_TELEX = 5067;
  public static final byte IT_LANG = 6;
  public static final byte JP_LANG = 15;
  public static final byte KS_LANG = 16;
  public static final byte MX_LANG = 22;
  public static final byte NL_LANG = 12;
  public static final byte NO_LANG = 8;
  public static final byte PL_LANG = 10;
  public static final byte PT_LANG = 19;
  public static final byte RU_LANG = 14;
  public static final byte SE_LANG = 11;
  public static final byte SK_LANG = 24;
  public static final byte TH_LANG = 26;
  /**
   * Character conversion modes. 0 leaves text as is, 1 converts traditional to simplified and 2
   * converts simplified to traditional.
   */
  public static final byte TRANSLATE_SAME = 0;
  public static final byte TRANSLATE_SIMP2TRAD = 2;
  public static final byte TRANSLATE_TRAD2SIMP = 1;
  public static final byte TR_LANG = 13;

  public static native void Connect(byte[] data);

  public static native int CreateBinarize(byte[] imageData, byte option, int length);

  public static native void DeleteBinarize();

  public static native void Disconnect();

  public static native int FreeBinaryBitmap();

  public static native int JpegBufferRotation(byte[] source, int angle, byte[] destination);

  /**
   * Both paths are raw byte arrays, so the caller chooses their character encoding before passing
   * them to native code.
   */
  public static native int JpegFileResize(byte[] sourcePath, int width, int height, byte[] destinationPath);

  public static native int JpegFileRotation(byte[] sourcePath, int angle, byte[] destinationPath);

  public static native int LoadBinaryBitmap(byte[] data);

  public static native int ParsingSignature(char[] signature, char[] result);

  public static native int RotateBinarize(byte rotation);

  public static native int RotateBinaryData(byte[] source, byte rotation, byte[] destination);

  /**
   * The last four ints describe a rectangle as left, top, right and bottom. The char flag is
   * passed through unchanged.
   */
  public static native int ScanEye_BizCard(char[] result, byte language, byte option1, byte option2, char flag, int left, int top, int right, int bottom);

  public static native int Understanding_BizCard(char[] result, byte language, byte option1, byte option2, byte[] output);

  /**
   * The batch variant takes two input byte arrays plus width and height in place of the binarized
   * state used by Understanding_BizCard.
   */
  public static native int Understanding_BizCard_Batch(byte[] input1, byte[] input2, int width, int height, char[] result, byte language, byte option1, byte option2, byte[] output);

  public static native int getClipBitmapBuffer(short[] buffer);

  /**
   * The int[] argument lets native code hand back a value beyond the single int return, for
   * example a required size for getClipBitmapBuffer's short[] buffer.
   */
  public static native int getClipBitmapBufferSize(int left, int top, int right, int bottom, int[] size);

  static
  {
    // Loads the icard_sdk library at class initialization. If it is missing, this throws
    // UnsatisfiedLinkError, and every later use of JNISDK fails with NoClassDefFoundError.
    System.loadLibrary("icard_sdk");
  }
}
