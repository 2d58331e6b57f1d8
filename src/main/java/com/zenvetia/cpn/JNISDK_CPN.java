/*
 * Declares the native entry points of the "cutphonenumber" library and the byte country codes
 * passed to them.
 */
package com.zenvetia.cpn;

public class JNISDK_CPN
{
    static
    {
        // Runs once, when the class is first initialized, so the library is in place before either
        // native method can be called. If the library cannot be found, class initialization fails
        // with an UnsatisfiedLinkError.
        System.loadLibrary("cutphonenumber");
    }

    /**
     * Implemented in the loaded native library. The caller supplies the raw text and two char
     * arrays, and the meaning of the int result is set on the native side.
     */
    public static native int CutExtension(char[] raw, char[] name, char[] ext);
    /**
     * countryCode takes one of the byte constants declared below. NO_COUNTRY is 0.
     */
    public static native int CutPhoneNumber(char[] raw, char[] mobile, byte countryCode, boolean returnCountryCode);

    /*List of available country*/

	public static final byte NO_COUNTRY	        = 0;
	/**
	 * The codes run one apart from 1 to 53. Each fits in a signed byte, so it can be passed to the
	 * native byte parameter without a cast.
	 */
	public static final byte TW					= 1;
	public static final byte US					= 2;
	public static final byte CN					= 3;
	public static final byte HK					= 4;
	public static final byte CA					= 5;
	public static final byte UK					= 6;
	public static final byte IND				= 7;
	public static final byte SG					= 8;
	public static final byte MY					= 9;
	public static final byte INA				= 10;
	public static final byte JP					= 11;
	public static final byte KR					= 12;
	public static final byte AU					= 13;
	public static final byte DE					= 14;
	public static final byte FR					= 15;
	public static final byte IT					= 16;
	public static final byte ES					= 17;
	public static final byte PT					= 18;
	public static final byte NL					= 19;
	public static final byte BR					= 20;
	public static final byte AT					= 21;
	public static final byte BE					= 22;
	public static final byte CH					= 23;
	public static final byte NO					= 24;
	public static final byte HU					= 25;
	public static final byte PL					= 26;
	public static final byte SE					= 27;
	public static final byte DK					= 28;
	public static final byte FI					= 29;
	public static final byte TR					= 30;
	public static final byte RU					= 31;
	public static final byte GR					= 32;
	public static final byte MX					= 33;
	public static final byte CZ					= 34;
	public static final byte SK					= 35;
	public static final byte NZ					= 36;
	public static final byte PH					= 37;
	public static final byte TH					= 38;
	public static final byte VN					= 39;
	public static final byte BG					= 40;
	public static final byte CY					= 41;
	public static final byte SI					= 42;
	public static final byte RO					= 43;
	public static final byte HR					= 44;
	public static final byte IE					= 45;
	public static final byte LI					= 46;
	public static final byte LU					= 47;
	public static final byte BY					= 48;
	public static final byte UA					= 49;
	public static final byte EE					= 50;
	public static final byte KZ					= 51;
	public static final byte LV					= 52;
	public static final byte LT					= 53;
}
