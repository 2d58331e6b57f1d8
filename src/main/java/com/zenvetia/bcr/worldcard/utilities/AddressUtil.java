/*
 * Converts between country codes, localized country names and language identifiers, and builds
 * formatted addresses through the JNISDK_ADDR native calls. Country names come from a string-array
 * resource chosen by language, and codes come from ADDRESS_COUNTRY_CODE_TABLE. The two lists are
 * paired by index, so a code's position selects its name. A comma-separated list of user-chosen
 * country codes, kept in PreferenceInfo, is reordered by updateUserDefineCountryCode and read back
 * by the two "frequently" methods, which build parallel name and code arrays that end in a
 * "More"/"1" pair. getFullAddress and getGoogleMapAddress size char buffers from the input lengths
 * before passing them to the native side.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.bcr.preference.PreferenceInfo;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AddressUtil {

	// Get all complete address country name table
	private static ArrayList<String> getAllCountryNameTable(Context context, int fieldValueLanguage) {
		// Copies the country-name string array for the given language code into a new list. Values
		// 0 and 1 both select the traditional Chinese table. Any value without a branch falls to
		// the default table, including those getLocalDefaultLanguage returns for English (3) or
		// Russian (14). Callers index this list with positions from getAllCountryCodeTable, so
		// each name resource must list countries in the same order as the code resource.
		ArrayList<String> nameArray = new ArrayList<String>();
		
		if (fieldValueLanguage == 0 || fieldValueLanguage == 1) {  // 繁體中文
			String[] traditionalChineseNameArray = context.getResources().getStringArray(R.array.TRADITIONAL_CHINESE_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: traditionalChineseNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 2) {  // 简体中文
			String[] simpleChineseNameArray = context.getResources().getStringArray(R.array.SIMPLIFIED_CHINESE_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: simpleChineseNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 4) {// German
			String[] germanNameArray = context.getResources().getStringArray(R.array.GERMAN_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: germanNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 5) {// French
			String[] francNameArray = context.getResources().getStringArray(R.array.FRANCE_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: francNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 6) {// Italian
			String[] italyNameArray = context.getResources().getStringArray(R.array.ITALY_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: italyNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 7) {// Spanish
			String[] spanishNameArray = context.getResources().getStringArray(R.array.SPANISH_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: spanishNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 12) {// Dutch
			String[] dutchNameArray = context.getResources().getStringArray(R.array.DUTCH_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: dutchNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 19) {// Portuguese
			String[] portugueseNameArray = context.getResources().getStringArray(R.array.PORTUGUESE_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: portugueseNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 15) {// Japanese
			String[] japaneseNameArray = context.getResources().getStringArray(R.array.JAPANESE_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: japaneseNameArray) {
				nameArray.add(nameField);
			}	
		} else if (fieldValueLanguage == 16) {// Korean
			String[] koreanNameArray = context.getResources().getStringArray(R.array.KOREAN_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: koreanNameArray) {
				nameArray.add(nameField);
			}	
		} else { // Default, US
			String[] americaNameArray = context.getResources().getStringArray(R.array.UNITED_STATES_ADDRESS_COUNTRY_STRING_TABLE);
			for (String nameField: americaNameArray) {
				nameArray.add(nameField);
			}	
		}

		return nameArray;
	}

	/**
	 * Copies ADDRESS_COUNTRY_CODE_TABLE into a new list. Lookups lowercase their input before
	 * calling indexOf or contains, so only lowercase entries in this resource can ever be matched.
	 */
	private static ArrayList<String> getAllCountryCodeTable(Context context) {
		ArrayList<String> codeArray = new ArrayList<String>();

		String[] countryCodeArray = context.getResources().getStringArray(R.array.ADDRESS_COUNTRY_CODE_TABLE);
		for (String codeField: countryCodeArray) {
			codeArray.add(codeField);
		}	

		return codeArray;
	}

	/**
	 * Maps the Context's configured locale to the numeric language code used by
	 * getAllCountryNameTable and queryCountryNameByCode. Matching is on the language part only and
	 * ignores case. A language with no branch returns 3, the same value as English.
	 */
	public static int getLocalDefaultLanguage(Context context) {
		String country = context.getResources().getConfiguration().locale.getCountry();
		String language = context.getResources().getConfiguration().locale.getLanguage();
		if (language.compareToIgnoreCase(Locale.CHINESE.getLanguage()) == 0) {
			if (country.compareToIgnoreCase(Locale.PRC.getCountry()) == 0) {
				return 2;
			}
			// Every Chinese locale other than the PRC country, such as zh-TW or zh-HK, gives 0.
			return 0;
		} else if (language.compareToIgnoreCase(Locale.ENGLISH.getLanguage()) == 0) {
			return 3;
		} else if (language.compareToIgnoreCase(Locale.FRENCH.getLanguage()) == 0) {
			return  5;
		} else if (language.compareToIgnoreCase(Locale.GERMAN.getLanguage())== 0) {
			return  4;
		} else if (language.compareToIgnoreCase(Locale.JAPANESE.getLanguage())== 0) {
			return  15;
		} else if (language.compareToIgnoreCase(Locale.KOREAN.getLanguage()) == 0) {
			return  16;
		} else if (language.compareToIgnoreCase(Locale.ITALIAN.getLanguage())== 0) {
			return  6;
		} else if (language.compareToIgnoreCase("pt") == 0) {
			return  19;
		} else if (language.compareToIgnoreCase("ru") == 0) {
			return  14;
		} else if (language.compareToIgnoreCase("es") == 0) {
			return  7;
		} else if (language.compareToIgnoreCase("sv") == 0) {
			return  11;
		} else if (language.compareToIgnoreCase("nl") == 0) {
			return  12;
		} else if (language.compareToIgnoreCase("da") == 0) {
			return  17;
		} else if (language.compareToIgnoreCase("fi") == 0) {
			return  18;
		} else if (language.compareToIgnoreCase("no") == 0) {
			return  8;
		} else if (language.compareToIgnoreCase("pl") == 0) {
			return  10;
		} else if (language.compareToIgnoreCase("tr") == 0) {
			return  13;
		} else if (language.compareToIgnoreCase("uk") == 0 || language.compareToIgnoreCase("gb") == 0) {
			return  3;
		} else if (language.compareToIgnoreCase("ar") == 0) {
			return  25;
		} else if (language.compareToIgnoreCase("th") == 0) {
			return  26;
		} 

		return 3;
	}

	/**
	 * Builds the display names for the user's stored country list in stored order, followed by a
	 * trailing "More" entry. Example: stored "tw,us," splits to ["tw","us"] because split drops
	 * the trailing empty piece, giving [name of tw, name of us, "More"] of length 3. Entry i lines
	 * up with entry i of getFrequentlyDisplayCountryCodeTable for the same stored value.
	 */
	public static String[] getFrequentlyCountryNameTable(Context context, String language, int fieldValueLanguage) {
		int frequenceSize = 0;
		String frequencyString = PreferenceInfo.getInstance().getCustomCountryCodeValue(context);
		// With no stored list the result is just ["More"], which pairs with the single "1"
		// returned by the code variant.
		if (frequencyString == null || frequencyString.length() <= 0) {
			frequenceSize = 1;
			String[] defaultCountryNameTable = new String[frequenceSize];
			defaultCountryNameTable[frequenceSize - 1] = "More";
			return defaultCountryNameTable;
		}
		
		String[] countryTable = frequencyString.split(",");
		frequenceSize = countryTable.length;

		String[] resultCountryNameTable = new String[frequenceSize + 1];

		// get both complete address name table
		ArrayList<String> nameTable = getAllCountryNameTable(context, fieldValueLanguage);
		ArrayList<String> codeTable = getAllCountryCodeTable(context);

		// find country code table
		int frequencyIndex = 0;
		for (int i = 0; i < frequenceSize; i++) {
			// Stored codes are lowercased to match the code table. A code that is not found, or
			// whose index lies beyond the name list, shows the first name in the table rather than
			// leaving a null slot.
			int tableIndex = codeTable.indexOf(countryTable[i].toLowerCase());
			if (tableIndex == -1 || tableIndex >= nameTable.size()) {
				tableIndex = 0;
			}

			resultCountryNameTable[frequencyIndex++] = nameTable.get(tableIndex);
		}

		resultCountryNameTable[frequencyIndex] = "More";

		return resultCountryNameTable;
	}

	/**
	 * Returns the stored country codes as written, without lowercasing, followed by "1". The
	 * result has the same length and order as getFrequentlyCountryNameTable. Example: "tw,us,"
	 * gives ["tw","us","1"].
	 */
	public static String[] getFrequentlyDisplayCountryCodeTable(Context context, String language, int fieldValueLanguage) {
		int frequenceSize = 0;
		String frequencyString = PreferenceInfo.getInstance().getCustomCountryCodeValue(context);
		if (frequencyString == null || frequencyString.length() <= 0) {
			frequenceSize = 1;

			String[] defaultCountryCodeDisplayTable = new String[frequenceSize];
			defaultCountryCodeDisplayTable[frequenceSize - 1] = "1";

			return defaultCountryCodeDisplayTable;
		}

		String[] countryTable = frequencyString.split(",");
		frequenceSize = countryTable.length;

		String[] resultCountryCodeDisplayTable = new String[frequenceSize + 1];

		int i = 0;
		for (i = 0; i < frequenceSize; i++) {
			resultCountryCodeDisplayTable[i] = countryTable[i];
		}

		// After the loop i equals frequenceSize, which is the one extra slot reserved above.
		resultCountryCodeDisplayTable[i] = "1";

		return resultCountryCodeDisplayTable;
	}

	/**
	 * Copies the whole localized name list into an array. Entry i names the country whose code is
	 * entry i of getSecondDisplayCountryCodeTable.
	 */
	public static String[] getSecondDisplayCountryNameTable(Context context, int fieldValueLanguage) {
		// get complete address name table
		ArrayList<String> nameTable = getAllCountryNameTable(context, fieldValueLanguage);

		int nameTableSize = nameTable.size();
		String[] resultCountryNameDisplayTable = new String[nameTableSize];
		for (int i = 0; i < nameTableSize; i++) {
			resultCountryNameDisplayTable[i] = nameTable.get(i);
		}

		return resultCountryNameDisplayTable;
	}

	/**
	 * Returns the full code list as an array, index-aligned with getSecondDisplayCountryNameTable.
	 */
	public static String[] getSecondDisplayCountryCodeTable(Context context) {
		// get complete address code table
		ArrayList<String> codeTable = getAllCountryCodeTable(context);

		int codeTableSize = codeTable.size();
		String[] resultCountryCodeDisplayTable = new String[codeTableSize];
		for (int i = 0; i < codeTableSize; i++) {
			resultCountryCodeDisplayTable[i] = codeTable.get(i);
		}

		return resultCountryCodeDisplayTable;
	}

	/**
	 * Picks the code-table entry that matches the Context locale's country, lowercased. A "gb"
	 * country that is absent from the table is mapped to "uk". An empty or unmatched country falls
	 * back to the lowercased country of Locale.ENGLISH.
	 */
	public static String getDefaultCountryCode(Context context) {
		ArrayList<String> codeTable = getAllCountryCodeTable(context);

		String defaultCountryCode = null;

		String country = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
		if (country != null && country.length() > 0) {
			if (codeTable.contains(country)) {
				defaultCountryCode = country;
			} else if (country.compareToIgnoreCase("gb") == 0) {
				defaultCountryCode = "uk";
			}
		}

		if (defaultCountryCode == null) {
			defaultCountryCode = Locale.ENGLISH.getCountry().toLowerCase();
		}

		return defaultCountryCode;
	}

	/**
	 * Returns the localized name for a country code. A language of -1 means the Context locale is
	 * used, through getLocalDefaultLanguage. Example: "TW" is lowercased to "tw", and its position
	 * in the code table selects the name at the same position. A null, empty or unknown code, or a
	 * position past the end of the name list, yields the first name. Only empty tables give null.
	 */
	public static String queryCountryNameByCode(Context context, String countryCode, int fieldValueLanguage) {
		if (fieldValueLanguage == -1) {
			fieldValueLanguage = AddressUtil.getLocalDefaultLanguage(context);
		}
		
		// get both complete address name table
		ArrayList<String> nameTable = getAllCountryNameTable(context, fieldValueLanguage);
		ArrayList<String> codeTable = getAllCountryCodeTable(context);

		if (nameTable == null || nameTable.size() == 0 || codeTable == null || codeTable.size() == 0) {
			return null;
		}

		int tableIndex = 0;
		if(codeTable != null && countryCode != null && countryCode.length() > 0) {
			tableIndex = codeTable.indexOf(countryCode.toLowerCase());
			if (tableIndex == -1 || tableIndex >= nameTable.size()) {
				tableIndex = 0;
			}
		}

		return nameTable.get(tableIndex);
	}

	/**
	 * Reads the JVM default locale, not a Context configuration, and returns a short language
	 * identifier for the native address library; getFullAddress passes it to AddressFormatID.
	 * Checks are case-insensitive on the language part, and only Chinese and Portuguese also look
	 * at the country. Any unlisted language returns the same value as "EN".
	 */
	public static short getSystemLanguage(){		
		String language = java.util.Locale.getDefault().getLanguage();
		String country  = java.util.Locale.getDefault().getCountry();

		if (language.compareToIgnoreCase("AF")==0)
			return 0x0436;
		if (language.compareToIgnoreCase("SQ")==0)
			return 0x041C;
		if (language.compareToIgnoreCase("AR")==0)
			return 0x0401;
		if (language.compareToIgnoreCase("HY")==0)
			return 0x042B;
		if (language.compareToIgnoreCase("AZ")==0)
			return 0x042C;
		if (language.compareToIgnoreCase("EU")==0)
			return 0x042D;
		if (language.compareToIgnoreCase("BE")==0)
			return 0x0423;
		if (language.compareToIgnoreCase("BG")==0)
			return 0x0402;
		if (language.compareToIgnoreCase("CA")==0)
			return 0x0403;
		// CN gets its own value, TW and HK share one, and every other Chinese region gets a third.
		if (language.compareToIgnoreCase("ZH")==0){
			if(country.compareToIgnoreCase("CN")==0)
				return 0x0804;
			else if(country.compareToIgnoreCase("TW")==0)
				return 0x0404;
			else if(country.compareToIgnoreCase("HK")==0)
				return 0x0404;
			else
				return 0x0004;
		}
		if (language.compareToIgnoreCase("HR")==0)
			return 0x041A;
		if (language.compareToIgnoreCase("CS")==0)
			return 0x0405;
		if (language.compareToIgnoreCase("DA")==0)
			return 0x0406;
		if (language.compareToIgnoreCase("NL")==0)
			return 0x0413;
		if (language.compareToIgnoreCase("EN")==0)
			return 0x0409;
		if (language.compareToIgnoreCase("ET")==0)
			return 0x0425;
		if (language.compareToIgnoreCase("FO")==0)
			return 0x0438;
		if (language.compareToIgnoreCase("FA")==0)
			return 0x0429;
		if (language.compareToIgnoreCase("FI")==0)
			return 0x040B;
		if (language.compareToIgnoreCase("FR")==0)
			return 0x040C;
		if (language.compareToIgnoreCase("KA")==0)
			return 0x0437;
		if (language.compareToIgnoreCase("DE")==0)
			return 0x0407;
		if (language.compareToIgnoreCase("EL")==0)
			return 0x0408;
		if (language.compareToIgnoreCase("IW")==0)
			return 0x040D;
		if (language.compareToIgnoreCase("HI")==0)
			return 0x0439;
		if (language.compareToIgnoreCase("HU")==0)
			return 0x040E;
		if (language.compareToIgnoreCase("IS")==0)
			return 0x040F;
		if (language.compareToIgnoreCase("IN")==0)
			return 0x0421;
		if (language.compareToIgnoreCase("IT")==0)
			return 0x0410;
		if (language.compareToIgnoreCase("JA")==0)
			return 0x0411;
		if (language.compareToIgnoreCase("KK")==0)
			return 0x043F;
		if (language.compareToIgnoreCase("KY")==0)
			return 0x0457;
		if (language.compareToIgnoreCase("KO")==0)
			return 0x0412;
		if (language.compareToIgnoreCase("LV")==0)
			return 0x0426;
		if (language.compareToIgnoreCase("LT")==0)
			return 0x0427;
		if (language.compareToIgnoreCase("MK")==0)
			return 0x042F;
		if (language.compareToIgnoreCase("ML")==0)
			return 0x043E;
		if (language.compareToIgnoreCase("MR")==0)
			return 0x044E;
		if (language.compareToIgnoreCase("NO")==0)
			return 0x0414;
		if (language.compareToIgnoreCase("PL")==0)
			return 0x0415;
		// Brazil gets a value distinct from all other Portuguese regions.
		if (language.compareToIgnoreCase("PT")==0) {
			if (country.compareToIgnoreCase("BR")==0)
				return 0x0416;
			else
				return 0x0816;
		}
		if (language.compareToIgnoreCase("RO")==0)
			return 0x0418;
		if (language.compareToIgnoreCase("RU")==0)
			return 0x0419;
		if (language.compareToIgnoreCase("SA")==0)
			return 0x044F;
		if (language.compareToIgnoreCase("SR")==0)
			return 0x081A;
		if (language.compareToIgnoreCase("SK")==0)
			return 0x041B;
		if (language.compareToIgnoreCase("SL")==0)
			return 0x0424;
		if (language.compareToIgnoreCase("ES")==0)
			return 0x040A;
		if (language.compareToIgnoreCase("SW")==0)
			return 0x0441;
		if (language.compareToIgnoreCase("SV")==0)
			return 0x041D;
		if (language.compareToIgnoreCase("TA")==0)
			return 0x0449;
		if (language.compareToIgnoreCase("TT")==0)
			return 0x0444;
		if (language.compareToIgnoreCase("TH")==0)
			return 0x041E;
		if (language.compareToIgnoreCase("TR")==0)
			return 0x041F;
		if (language.compareToIgnoreCase("UK")==0)
			return 0x0422;
		if (language.compareToIgnoreCase("UR")==0)
			return 0x0420;
		if (language.compareToIgnoreCase("UZ")==0)
			return 0x0443;
		if (language.compareToIgnoreCase("VI")==0)
			return 0x042A;

		return 0x0409;
	}

	/**
	 * Builds one formatted address string with the native FullAddress call. When addressLanguage
	 * is above zero it is used directly as the format id and the sysLanguage argument is not
	 * consulted. Otherwise AddressFormatID chooses the format id from the fields, the country code
	 * and getSystemLanguage(), which replaces sysLanguage.
	 */
	public static String getFullAddress(String city, String cityVice, 
			String dist, String street, String postalCode, String countryCode, 
			int addressLanguage, int formatType, short sysLanguage, boolean enablePostCode)
	{
		int iFormatId = addressLanguage;
		char[] pcCountryCode = new char[3];
		boolean bCountry = false;

		// A non-empty countryCode must have at least two characters. Only the first two are
		// copied, and the third slot stays zero as a terminator. With no country the array stays
		// all zeros and AddressFormatID receives null instead.
		if (countryCode != null && countryCode.length() > 0) {
			pcCountryCode[0] = countryCode.charAt(0);
			pcCountryCode[1] = countryCode.charAt(1);
			pcCountryCode[2] = 0;

			bCountry = true;
		}

		char[] pcCity = null;
		if (city != null)
			pcCity = city.trim().toCharArray();
		char[] pcCityVice = null;
		if (cityVice != null)
			pcCityVice = cityVice.trim().toCharArray();
		char[] pcDist = null;
		if (dist != null)
			pcDist = dist.trim().toCharArray();
		char[] pcStreet = null;
		if (street != null)
			pcStreet = street.trim().toCharArray();
		// A null or empty postal code is replaced by 128 zero chars, so AddressFormatID still gets
		// a buffer.
		char[] pcPostalCode = null;
		if (postalCode != null && postalCode.length() > 0)
			pcPostalCode = postalCode.trim().toCharArray();
		else {
			pcPostalCode = new char[128];
			Arrays.fill(pcPostalCode, (char) 0);
		}

		// get default address format Id
		if (iFormatId <= 0)	{

			// This runs only when no positive format id was supplied, and the caller's sysLanguage
			// is overwritten here.
			sysLanguage = getSystemLanguage();

			if (bCountry == true) {
				iFormatId = JNISDK_ADDR.AddressFormatID(pcCity, pcCityVice, pcDist, pcStreet, pcPostalCode, iFormatId, pcCountryCode, -1, sysLanguage);
			} else {
				iFormatId = JNISDK_ADDR.AddressFormatID(pcCity, pcCityVice, pcDist, pcStreet, pcPostalCode, iFormatId, null, -1, sysLanguage);
			}
		}

		// get full address from format proc
		String strCountry = String.valueOf(pcCountryCode).trim();
		// The buffer holds sixteen spare chars plus the trimmed length of each present field.
		// Example: city "Taipei" (6), street "Main St 1" (9) and postal code "100" (3), with the
		// rest null, give 16 + 18 = 34 chars.
		int needBuffSize = 16;

		// For an empty postal code the 128 zeros become "" after trim, since trim removes chars up
		// to and including space, so the zero buffer never reaches FullAddress.
		String resultStreet = postalCode;
		if (resultStreet == null || resultStreet.length() == 0) {
			resultStreet = String.valueOf(pcPostalCode).trim();
		}

		// compute need buffer size
		if (city != null) {
			needBuffSize += city.trim().length();
			pcCity = city.trim().toCharArray();
		} else
			pcCity = null;

		if (cityVice != null) {
			needBuffSize += cityVice.trim().length();
			pcCityVice = cityVice.trim().toCharArray();
		} else
			pcCityVice = null;

		if (dist != null) {
			needBuffSize += dist.trim().length();
			pcDist = dist.trim().toCharArray();
		} else
			pcDist = null;

		if (street != null) {
			needBuffSize += street.trim().length();
			pcStreet = street.trim().toCharArray();
		} else
			pcStreet = null;

		if (resultStreet != null) {
			needBuffSize += resultStreet.trim().length();
			// Replaces the 128-zero array from above with the trimmed value, which is empty when
			// no postal code was given.
			pcPostalCode = resultStreet.trim().toCharArray();
		} else
			pcPostalCode = null;

		char[] pcOutputFullAddr = new char[needBuffSize];
		// With postal codes disabled an empty array is passed, while the buffer size still counts
		// the postal code's length.
		if (enablePostCode == true) {
			JNISDK_ADDR.FullAddress(pcCity, pcCityVice, pcDist, pcStreet, pcPostalCode, iFormatId, pcOutputFullAddr);
		} else {
			pcPostalCode = "".toCharArray();
			JNISDK_ADDR.FullAddress(pcCity, pcCityVice, pcDist, pcStreet, pcPostalCode, iFormatId, pcOutputFullAddr);
		}

		// Trim drops the unused zero padding at the end of the output buffer.
		return String.valueOf(pcOutputFullAddr).trim();
	}

	/**
	 * Sends the parts of an address field to the native GoogleMapAddress call and returns its
	 * output. When the call returns a negative result, the field's plain value is returned
	 * instead. mData must have at least six entries; index 4 is not read, and null entries become
	 * empty strings.
	 */
	public static String getGoogleMapAddress(CardFieldModel fieldModel)
	{
		String address = fieldModel.mValue.toString();

		String dist = "";
		if (fieldModel.mData[0] != null)
			dist = fieldModel.mData[0].trim();

		String city = "";
		if (fieldModel.mData[1] != null)
			city = fieldModel.mData[1].trim();

		String area = "";
		if (fieldModel.mData[2] != null)
			area = fieldModel.mData[2].trim();

		String road = "";
		if (fieldModel.mData[3] != null)
			road = fieldModel.mData[3].trim();

		String country = "";
		if (fieldModel.mData[5] != null)
			country = fieldModel.mData[5].trim();

		// The buffer is twice the larger of the summed part lengths and the value's length.
		// Example: parts of 5, 6, 0, 10 and 2 chars sum to 23, and a 30-char value raises that to
		// 30, giving 60 chars.
		int needBuffSize = dist.length() + city.length() + area.length() + road.length() + country.length();
		if (needBuffSize < fieldModel.mValue.length())
			needBuffSize = fieldModel.mValue.length();
		needBuffSize *= 2;

		char[] outBuff = new char[needBuffSize];
		int result = JNISDK_ADDR.GoogleMapAddress(dist.toCharArray(), city.toCharArray(), area.toCharArray(), road.toCharArray(), country.toCharArray(), outBuff);
		if (result >= 0)
		{
			address = String.valueOf(outBuff).trim();
		}

		return address;
	}

	/**
	 * Turns a two-letter country code into a number from 1 to 53 through case-insensitive
	 * matching. A null or empty code is replaced by the JVM default locale's country, and any
	 * unlisted code gives 0. The United Kingdom is matched only as "UK", so "GB" gives 0.
	 */
	public static byte getSystemCountryCode(String countryCode)
	{
		if (countryCode == null || countryCode.length() == 0) {
			countryCode = java.util.Locale.getDefault().getCountry();	
		}

		if (countryCode.compareToIgnoreCase("TW")==0)
			return 1;
		else if(countryCode.compareToIgnoreCase("US")==0)
			return 2;
		else if(countryCode.compareToIgnoreCase("CN")==0)
			return 3;
		else if(countryCode.compareToIgnoreCase("HK")==0)
			return 4;
		else if(countryCode.compareToIgnoreCase("CA")==0)
			return 5;
		else if (countryCode.compareToIgnoreCase("UK")==0)
			return 6;
		else if(countryCode.compareToIgnoreCase("IN")==0)
			return 7;
		else if(countryCode.compareToIgnoreCase("SG")==0)
			return 8;
		else if(countryCode.compareToIgnoreCase("MY")==0)
			return 9;
		else if(countryCode.compareToIgnoreCase("ID")==0)
			return 10;
		else if(countryCode.compareToIgnoreCase("JP")==0)
			return 11;
		else if(countryCode.compareToIgnoreCase("KR")==0)
			return 12;
		else if(countryCode.compareToIgnoreCase("AU")==0)
			return 13;
		else if(countryCode.compareToIgnoreCase("DE")==0)
			return 14;
		else if(countryCode.compareToIgnoreCase("FR")==0)
			return 15;
		else if(countryCode.compareToIgnoreCase("IT")==0)
			return 16;
		else if(countryCode.compareToIgnoreCase("ES")==0)
			return 17;
		else if(countryCode.compareToIgnoreCase("PT")==0)
			return 18;
		else if(countryCode.compareToIgnoreCase("NL")==0)
			return 19;
		else if(countryCode.compareToIgnoreCase("BR")==0)
			return 20;
		else if(countryCode.compareToIgnoreCase("AT")==0)
			return 21;
		else if(countryCode.compareToIgnoreCase("BE")==0)
			return 22;
		else if(countryCode.compareToIgnoreCase("CH")==0)
			return 23;
		else if(countryCode.compareToIgnoreCase("NO")==0)
			return 24;
		else if(countryCode.compareToIgnoreCase("HU")==0)
			return 25;
		else if(countryCode.compareToIgnoreCase("PL")==0)
			return 26;
		else if(countryCode.compareToIgnoreCase("SE")==0)
			return 27;
		else if(countryCode.compareToIgnoreCase("DK")==0)
			return 28;
		else if(countryCode.compareToIgnoreCase("FI")==0)
			return 29;
		else if(countryCode.compareToIgnoreCase("TR")==0)
			return 30;
		else if(countryCode.compareToIgnoreCase("RU")==0)
			return 31;
		else if(countryCode.compareToIgnoreCase("GR")==0)
			return 32;
		else if(countryCode.compareToIgnoreCase("MX")==0)
			return 33;
		else if(countryCode.compareToIgnoreCase("CZ")==0)
			return 34;
		else if(countryCode.compareToIgnoreCase("SK")==0)
			return 35;
		else if(countryCode.compareToIgnoreCase("NZ")==0)
			return 36;
		else if(countryCode.compareToIgnoreCase("PH")==0)
			return 37;
		else if(countryCode.compareToIgnoreCase("TH")==0)
			return 38;
		else if(countryCode.compareToIgnoreCase("VN")==0)
			return 39;
		else if(countryCode.compareToIgnoreCase("BG")==0)
			return 40;
		else if(countryCode.compareToIgnoreCase("CY")==0)
			return 41;
		else if(countryCode.compareToIgnoreCase("SI")==0)
			return 42;
		else if(countryCode.compareToIgnoreCase("RO")==0)
			return 43;
		else if(countryCode.compareToIgnoreCase("HR")==0)
			return 44;
		else if(countryCode.compareToIgnoreCase("IE")==0)
			return 45;
		else if(countryCode.compareToIgnoreCase("LI")==0)
			return 46;
		else if(countryCode.compareToIgnoreCase("LU")==0)
			return 47;
		else if(countryCode.compareToIgnoreCase("BY")==0)
			return 48;
		else if(countryCode.compareToIgnoreCase("UA")==0)
			return 49;
		else if(countryCode.compareToIgnoreCase("EE")==0)
			return 50;
		else if(countryCode.compareToIgnoreCase("KZ")==0)
			return 51;
		else if(countryCode.compareToIgnoreCase("LV")==0)
			return 52;
		else if(countryCode.compareToIgnoreCase("LT")==0)
			return 53;

		return 0;
	}

	/**
	 * Moves countryCode to the front of the stored comma-separated list and writes it back, with
	 * each entry followed by a comma. Nothing happens when no list is stored. countryCode must be
	 * non-null, and it is stored exactly as passed. Example: stored "us,jp," with countryCode "tw"
	 * gives "tw,us,jp,", and with countryCode "jp" it gives "jp,us,".
	 */
	public static void updateUserDefineCountryCode(Context context, String countryCode) {
		String frequencyString = PreferenceInfo.getInstance().getCustomCountryCodeValue(context);
		if (frequencyString != null) {
			// parse card custom region code
			String[] frequencyTable = frequencyString.split(",");
			boolean bExist = false;

			// check country code exist?
			for (int k = 0; k < frequencyTable.length; k++) {
				// The comparison is case-insensitive, so "TW" matches a stored "tw".
				if (countryCode.compareToIgnoreCase(frequencyTable[k]) == 0) {
					bExist = true;
				}
			}

			// combine country code
			String updateFrequencyTable = countryCode + ",";
			for (int k = 0; k < frequencyTable.length; k++) {
				if (bExist == false) {
					// For a new code only the first 24 old entries are kept, so adding a code
					// leaves at most 25 entries. When the code was already present every other
					// entry is kept, and the length does not change.
					if (k < 24 && countryCode.compareToIgnoreCase(frequencyTable[k]) != 0) {
						updateFrequencyTable += frequencyTable[k] + ",";
					}
				} else {
					if (countryCode.compareToIgnoreCase(frequencyTable[k]) != 0) {
						updateFrequencyTable += frequencyTable[k] + ",";
					}
				}
			}

			PreferenceInfo.getInstance().setCustomCountryCodeValue(context, updateFrequencyTable);
		}
	}
}
