/*
 * Writes a spreadsheet with one header row and one row per exported card through the native
 * JNISDK_XLSX writer. exportExcel opens the output file and looks up each card ID. It passes every
 * card it can load to doExportExcel with a running row number, and posts a percentage progress
 * message after each ID. doExportExcel writes the header on the first card, then all 19 columns
 * for that card, calling measureFieldWidth before each write. mWidthOfFields and mDensity are
 * static state shared by the three methods and reset at the start of each export; after all rows,
 * the widest value measured in each column sets that column's width before the file is closed.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.exchange.JNISDK_XLSX;

import java.io.File;
import java.util.ArrayList;

public class Excel_IO {
	/**
	 * Only XLSX is defined. Any other format value still opens the file, counts the loaded cards
	 * and closes the file, but writes no rows.
	 */
	public static final class FORMAT {
		public static final int XLSX = 0;
	}	
	
	/**
	 * Floor for a column width: measureFieldWidth raises any smaller measured width to 10.
	 */
	public static final int BASE_COLUMN_WIDTH = 10;

	/**
	 * Header text for row 0. The array index is the column number that every write in
	 * doExportExcel uses, and the array length sets how many columns get a width.
	 */
	private static final String[] FieldTitles = {
		"Full Name",             //0
		"Full Name 2",           //1
		"Company",               //2
		"Company 2",             //3		
		"Department",            //4
		"Department 2",          //5
		"Job Title",             //6
		"Job Title 2",           //7		
		"Office TEL",            //8			
		"Office TEL 2",          //9	
		"Office FAX",           //10
		"Office FAX 2",         //11		
		"Mobile TEL",           //12	
		"Mobile TEL 2",         //13	
		"Office Address",       //14	
		"Office Address 2",     //15		
		"Office Email",         //16	
		"Office Website",       //17	
		"Group"                 //18
	};

	/**
	 * Handler message code for progress; arg1 carries the percentage of card IDs processed so far.
	 */
	public static final int MESSAGE_CSV_STEP_COUNT = 4000;

	/**
	 * Per-column maximum width, indexed like FieldTitles. It is rebuilt by each exportExcel call
	 * before any row is measured, so doExportExcel and measureFieldWidth must only run inside an
	 * export.
	 */
	private static int [] mWidthOfFields = null;
	/**
	 * Display density used to scale pixel widths down; set from the context at the start of each
	 * export.
	 */
	private static float mDensity = 0;

	/**
	 * Returns true in every case, including a null or empty path, where nothing is opened and no
	 * message is sent. IDs that do not exist, or whose full card cannot be loaded, are skipped but
	 * still advance the progress count.
	 */
	public static boolean exportExcel( 
			Context context, 
			ArrayList<String> cardIDList,
			int format,
			Handler handler, 
			String xlsxFilePath ) {
		int index = 1;
		if( xlsxFilePath != null && xlsxFilePath.length() > 0 ) {
			mWidthOfFields = new int[FieldTitles.length];
			mDensity = context.getResources().getDisplayMetrics().density;
			int cardCounter = 0;
			// Must come before any WriteRecordString call and is paired with the CloseFile call
			// below; FileManager.ROOT_PATH is passed alongside the output path.
			JNISDK_XLSX.OpenFile( xlsxFilePath.getBytes(), FileManager.ROOT_PATH.getBytes(), "".getBytes() );
			// Counts IDs visited, starting at 1 so the message for the last ID reports exactly
			// 100.
			index = 1;
			for( String cardID : cardIDList ) {
				boolean exist = Card.queryCardExist( cardID, 1 );
				if( exist ) {
					CardModel card = Card.queryCompletedCard( context, cardID );
					if( card != null ) {
						// cardCounter counts only cards actually loaded, so it is this card's
						// sheet row: the first exported card goes to row 1, under the header in
						// row 0.
						cardCounter++;
						if( format == FORMAT.XLSX ) {
							doExportExcel( context, card, cardCounter );
						}
					}
				}
				if( handler != null ) {
					// Integer percentage of IDs processed: with 4 IDs, the third sends 3*100/4 =
					// 75. Multiplying before dividing keeps small fractions from truncating to
					// zero. An empty list never enters the loop, so there is no division by zero.
					handler.obtainMessage( MESSAGE_CSV_STEP_COUNT, ( (index*100/cardIDList.size()) ), 0 ).sendToTarget();
				}
				index++;
			}

			// Widths are applied only after every row has been measured, so each column gets the
			// widest value written into it.
			for( int counter = 0; counter < FieldTitles.length; counter++ ) {
				JNISDK_XLSX.SettingColumnTextFormat( counter, counter, mWidthOfFields[counter] );
			}
			JNISDK_XLSX.CloseFile();


			// doExportExcel never ran in this case, so not even the header row was written.
			if( cardCounter == 0 ) { //Delete empty xlsx file
				File xlsxFile = new File( xlsxFilePath );
				if( xlsxFile.exists() ) {
					xlsxFile.delete();
				}
			}
		}

		return true;
	}
		
	
	/**
	 * Keeps, per column, the largest width seen, converted from pixels by dividing by density and
	 * floored at BASE_COLUMN_WIDTH. A null paint or a null or empty value leaves the stored width
	 * unchanged. Starting from 0 at density 2, text 90 px wide stores 45, while text 12 px wide
	 * gives 6, which is raised to 10.
	 */
	private static void measureFieldWidth( Paint paint, int fieldPos, String value ) {
 
		if( paint != null && value != null && value.length() > 0 ) {
			Rect bounds = new Rect( );
			paint.getTextBounds( value, 0, value.length( ), bounds );

			if( mWidthOfFields[fieldPos] < bounds.width() ) {
				mWidthOfFields[fieldPos] = (int)( bounds.width() / mDensity );
				if( mWidthOfFields[fieldPos] < BASE_COLUMN_WIDTH ) {
					mWidthOfFields[fieldPos] = BASE_COLUMN_WIDTH;
				}
			}
		}

	}

	private static void doExportExcel( Context context, CardModel card, int cardCounter ) {
		// A new paint with the default typeface at size 8 is built for each card and used only to
		// measure text for the column widths.
		Paint paint = new Paint( );		
		paint.setTypeface( Typeface.DEFAULT );	
		paint.setTextSize( 8 );

		// cardCounter is 1 only for the first card loaded, so the header is written once per
		// export.
		if( cardCounter == 1 ) {	
			for( int i = 0; i < FieldTitles.length; i++ ) {
				JNISDK_XLSX.WriteRecordString( 0, i, FieldTitles[i].getBytes() );	
				measureFieldWidth( paint, i, FieldTitles[i] );		
			}
		}

		String fullName = "";
		String fullName2 = "";

		//Obtain all name fields	
		if( card.mNormalizedFields.get(0).size() > 0 ) {
			String firstName, middleName, familyName;
			for( CardFieldModel nameField : card.mNormalizedFields.get(0) ) {
				firstName = nameField.mData[1];
				middleName = nameField.mData[2];
				familyName = nameField.mData[3];

				boolean isWestern = CardModelManager.isWesternName( 
						context, 
						firstName, 
						middleName, 
						familyName );

				// Western and eastern names each use their own stored order preference, chosen
				// separately for every name field.
				int order = isWestern
						? AppPreferenceManager.getInstance().getWesternNameOrder( context )
						: AppPreferenceManager.getInstance().getEasternNameOrder( context );
				// The first name field fills fullName, the next fills fullName2, and then the loop
				// stops. A combined name that comes back empty leaves fullName empty, so the next
				// field fills fullName again; one that comes back null sends the next field to
				// fullName2.
				if( fullName != null && fullName.length() == 0 ) {
					fullName = CardModelManager.getCombinedFullName( 
							context, 
							firstName, 
							middleName, 
							familyName, 
							order );
				} else {
					fullName2 = CardModelManager.getCombinedFullName( 
							context, 
							firstName, 
							middleName, 
							familyName, 
							order );
					break;
				}
			}
		}

		// Null results become empty strings before measuring and writing, because calling getBytes
		// on null would throw.
		fullName = ( fullName != null ) ? fullName : "";
		fullName2 = ( fullName2 != null ) ? fullName2 : "";

		measureFieldWidth( paint, 0, fullName );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 0, fullName.getBytes() );	

		measureFieldWidth( paint, 1, fullName2 );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 1, fullName2.getBytes() );	

		//Obtain all info fields
		String company = "";
		String company2 = "";
		String department = "";
		String department2 = "";
		String jobTitle = "";
		String jobTitle2 = "";
		// List 3 holds organisation fields. Company, department and job title all come from the
		// same entry, taken from mData entries 1, 4 and 6, so columns 2 to 7 draw on at most the
		// first two entries.
		if( card.mNormalizedFields.get(3).size() > 0 ) {

			for( CardFieldModel orgField : card.mNormalizedFields.get(3) ) {
				// A first entry whose company is empty leaves company empty, so the next entry
				// overwrites all three values instead of filling the second set.
				if( company != null && company.length() == 0 ) {		
					company = orgField.mData[1];
					department = orgField.mData[4];
					jobTitle = orgField.mData[6];
				} else {
					company2 = orgField.mData[1];
					department2 = orgField.mData[4];
					jobTitle2 = orgField.mData[6];
					break;
				}
			}
		}

		company = ( company != null ) ? company : "";	
		company2 = ( company2 != null ) ? company2 : "";	
		department = ( department != null ) ? department : "";	
		department2 = ( department2 != null ) ? department2 : "";		
		jobTitle = ( jobTitle != null ) ? jobTitle : "";	
		jobTitle2 = ( jobTitle2 != null ) ? jobTitle2 : "";	
		measureFieldWidth( paint, 2, company );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 2, company.getBytes() );	
		measureFieldWidth( paint, 3, company2 );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 3, company2.getBytes() );	
		measureFieldWidth( paint, 4, department );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 4, department.getBytes() );	
		measureFieldWidth( paint, 5, department2 );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 5, department2.getBytes() );	
		measureFieldWidth( paint, 6, jobTitle );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 6, jobTitle.getBytes() );	
		measureFieldWidth( paint, 7, jobTitle2 );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 7, jobTitle2.getBytes() );

		//Obtain all phone, fax, mobile fields
		String officeTel = "";
		String officeTel2 = "";
		String officeFax = "";
		String officeFax2 = "";
		String mobileTel = "";
		String mobileTel2 = "";

		// List 1 holds phone numbers; entries with an empty value are skipped.
		if( card.mNormalizedFields.get(1).size() > 0 ) {	
			for( CardFieldModel phoneField : card.mNormalizedFields.get(1) ) {
				if( phoneField.mValue == null || phoneField.mValue.length() <= 0 ) {
					continue;
				}

				// Each subtype fills its own pair of columns with its first two values, and
				// further values or other subtypes are dropped. For example, subtypes 601, 603,
				// 601, 601 give Office TEL, Mobile TEL and Office TEL 2, and the fourth value is
				// lost.
				switch( phoneField.mSubtype ) {
				case 601:
					if( officeTel.length() == 0 ) {
						officeTel = phoneField.mValue;
					} else if( officeTel2.length() == 0 ){
						officeTel2 = phoneField.mValue;
					}
					break;

				case 607:
					if( officeFax.length() == 0 ) {
						officeFax = phoneField.mValue;
					} else if( officeFax2.length() == 0 ) {
						officeFax2 = phoneField.mValue;
					}
					break;

				case 603:
					if( mobileTel.length() == 0 ) {
						mobileTel = phoneField.mValue;
					} else if( mobileTel2.length() == 0 ) {
						mobileTel2 = phoneField.mValue;
					}
					break;
				}
			}
		}	

		officeTel = ( officeTel != null ) ? officeTel : "";
		officeTel2 = ( officeTel2 != null ) ? officeTel2 : "";
		officeFax = ( officeFax != null ) ? officeFax : "";
		officeFax2 = ( officeFax2 != null ) ? officeFax2 : "";
		mobileTel = ( mobileTel != null ) ? mobileTel : "";
		mobileTel2 = ( mobileTel2 != null ) ? mobileTel2 : "";

		measureFieldWidth( paint, 8, officeTel );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 8, officeTel.getBytes() );	
		measureFieldWidth( paint, 9, officeTel2 );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 9, officeTel2.getBytes() );	
		measureFieldWidth( paint, 10, officeFax );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 10, officeFax.getBytes() );	
		measureFieldWidth( paint, 11, officeFax2 );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 11, officeFax2.getBytes() );
		measureFieldWidth( paint, 12, mobileTel );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 12, mobileTel.getBytes() );
		measureFieldWidth( paint, 13, mobileTel2 );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 13, mobileTel2.getBytes() );

		//Obtain all address fields
		String officeAddr1 = "";
		String officeAddr2 = "";

		// List 4 holds addresses. Each one is assembled into a single string from its parts before
		// the subtype test, and only subtype 301 fills columns 14 and 15.
		if( card.mNormalizedFields.get(4).size() > 0 ) {
			for( CardFieldModel addressField : card.mNormalizedFields.get(4) ) {
				String street = addressField.mData[0];
				String city = addressField.mData[1];
				String state = addressField.mData[2];
				String postalCode = addressField.mData[3];
				String country = addressField.mData[4];
				String countryCode = addressField.mData[5];
				String formatIdText = addressField.mData[7];
				// The format id goes to getFullAddress as an int, with -1 when it is empty.
				int formatId = ( formatIdText.length() > 0 ) ? Integer.valueOf( formatIdText ) : -1 ;
				short systemLanguage = AddressUtil.getSystemLanguage();
				String address = AddressUtil.getFullAddress( 
						street, 
						city, 
						state, 
						postalCode, 
						country, 
						countryCode, 
						formatId, 
						-1, 
						systemLanguage, 
						true );

				// An address that assembles to nothing is skipped, so it takes no column slot.
				if( address == null || address.length() <= 0 ) {
					continue;
				}

				switch( addressField.mSubtype ) {
				case 301:
					if( officeAddr1.length() == 0 ) {
						officeAddr1 = address;
					} else if( officeAddr2.length() == 0 ){
						officeAddr2 = address;
					}
					break;
				}
			}
		}		

		officeAddr1 = ( officeAddr1 != null ) ? officeAddr1 : "";
		officeAddr2 = ( officeAddr2 != null ) ? officeAddr2 : "";
		// Both branches write columns 14 and 15; when no office address was found, they are
		// written as empty strings.
		if( officeAddr1.length() > 0 ||  officeAddr2.length() > 0 ) {
			measureFieldWidth( paint, 14, officeAddr1 );		
			JNISDK_XLSX.WriteRecordString( cardCounter, 14, officeAddr1.getBytes() );	
			measureFieldWidth( paint, 15, officeAddr2 );		
			JNISDK_XLSX.WriteRecordString( cardCounter, 15, officeAddr2.getBytes() );	
		} else {
			measureFieldWidth( paint, 14, "" );		
			JNISDK_XLSX.WriteRecordString( cardCounter, 14, ( new String( "" ) ).getBytes() );	
			measureFieldWidth( paint, 15, "" );		
			JNISDK_XLSX.WriteRecordString( cardCounter, 15, ( new String( "" ) ).getBytes() );	
		}

		//Obtain all email fields
		String officeEmail = "";		

		// List 2 holds emails; only the first non-empty value of subtype 701 is kept.
		if( card.mNormalizedFields.get(2).size() > 0 ) {
			for( CardFieldModel emailField : card.mNormalizedFields.get(2) ) {
				if( emailField.mValue == null || emailField.mValue.length() <= 0 ) {
					continue;
				}

				switch( emailField.mSubtype ) {
				case 701:
					if( officeEmail.length() == 0 ) {
						officeEmail = emailField.mValue;
					}
					break;				
				}
			}
		}			

		officeEmail = ( officeEmail != null ) ? officeEmail : "";
		measureFieldWidth( paint, 16, officeEmail );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 16, officeEmail.getBytes() );	

		//Obtain all WWW fields
		String officeWWW = "";		

		// List 5 holds web addresses; only the first non-empty value of subtype 802 is kept. The
		// += appends to an empty string, so here it acts as a plain assignment.
		if( card.mNormalizedFields.get(5).size() > 0 ) {
			for( CardFieldModel wwwField : card.mNormalizedFields.get(5) ) {
				if( wwwField.mValue == null || wwwField.mValue.length() <= 0 ) {
					continue;
				}

				switch( wwwField.mSubtype ) {
				case 802:
					if( officeWWW.length() == 0 ) {
						officeWWW += wwwField.mValue;
					}
					break;				
				}
			}
		}

		officeWWW = ( officeWWW != null ) ? officeWWW : "";

		measureFieldWidth( paint, 17, officeWWW );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 17, officeWWW.getBytes() );	

		String groupItem= "";
		// Group names are joined with commas in card.mGroups order, so two groups give "A,B".
		// Groups with ID 100, 1, 2 or 3, or with an empty mName, are left out. The text written
		// comes from mNameExt, not from mName.
		for( GroupModel group : card.mGroups ) {
			if( group.mID != 100 ) {
				// Skip the built-in groups and unnamed groups
				if( group.mID == 3 || 
					group.mID == 2 ||
				group.mID == 1 ||
				( group.mName == null || group.mName.length()  <= 0 ) ) {
					continue;
				}

				if( groupItem.length() > 0 ) {
					groupItem += ",";
				}
				groupItem += group.mNameExt;
			}
		}

		groupItem = ( groupItem != null ) ? groupItem : "";
		measureFieldWidth( paint, 18, groupItem );		
		JNISDK_XLSX.WriteRecordString( cardCounter, 18, groupItem.getBytes() );	
	}	

}
