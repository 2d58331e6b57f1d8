/*
 * Converts between vCard text and the app's CardModel objects, in both directions. On import,
 * parserVCard(Context, String) and importVCard run VCardParser over the text and pass the
 * resulting VNode list to the list overload, which maps each node's properties into one CardModel.
 * Its mNormalizedFields lists are indexed by field kind: 0 names, 1 phones, 2 emails, 3
 * organisation, 4 addresses, 5 URLs, 6 IM, 7 birthday, 8 other dates, 9 nickname and 11 notes.
 * importVCard then stores each card through DBManager and reports progress to a Handler.
 * exportVCard reads one stored card back and writes a version 3.0 vCard file, using appendField
 * and the same subtype codes in reverse.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.google.vcard.syncml.pim.PropertyNode;
import com.google.vcard.syncml.pim.VDataBuilder;
import com.google.vcard.syncml.pim.VNode;
import com.google.vcard.syncml.pim.vcard.VCardException;
import com.google.vcard.syncml.pim.vcard.VCardParser;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cpn.JNISDK_CPN;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * All behaviour lives in static methods, so the singleton instance holds no state of its own.
 */
public class VCard_IO {
    /**
     * Parameter name written as "LABEL=Unknow" for the email, phone and address subtypes that
     * carry no vCard TYPE.
     */
    private  static final String LABEL_PARAM = "LABEL";
    /**
     * Message `what` used for import progress; arg1 carries the step value (10, 30, then 30 plus a
     * share of 70). The field is public and not final, so the receiving Handler must compare
     * against its current value.
     */
    public  static int MESSAGE_VCARD_STEP_COUNT = 3000;
    private static  VCard_IO mInstance = null;
    /**
     * CRLF terminator appended to every exported line.
     */
    private static final String NL="\r\n";
    private static final String IMPROP = "X-IM-NICK";


    private VCard_IO(){
    }

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static VCard_IO getInstance() {
        if (mInstance == null) {
            mInstance = new VCard_IO();
        }
        return mInstance;
    }

    /**
     * Parses vCard text held in memory and returns null, not an empty list, when the text is
     * empty, when parse reports failure, or when it throws. A null string throws
     * NullPointerException at length(). Passing true to the list overload keeps phone numbers
     * exactly as written.
     */
    public static ArrayList<CardModel> parserVCard(Context context, String vCardContent) {
        VCardParser parser = new VCardParser();
        VDataBuilder builder = new VDataBuilder();
        ArrayList<CardModel> cardList = null;

        int nCount = vCardContent.length();

        if (nCount > 0) {
            try {
                // The builder collects the parsed nodes in vNodeList, which is what the list
                // overload turns into cards.
                boolean parsed = parser.parse(vCardContent, "UTF-8", builder);
                if (parsed) {
                    cardList = parserVCard(context, builder.vNodeList, true);
                }
            }  catch (IOException e) {
                e.printStackTrace();
            } catch (VCardException e) {
                e.printStackTrace();
            }
        }

        return cardList;
    }

    /**
     * Reads a vCard file, converts it to cards and inserts each one into the database with a sync
     * record. The return value only reports whether parsing succeeded; a missing file or any
     * IOException or VCardException is printed and yields false, with nothing inserted.
     */
    public static boolean importVCard(Context context, Handler mHandler, String vCardPath, int groupId, boolean updateCardImgs) {
	    VCardParser parser = new VCardParser();
	    VDataBuilder builder = new VDataBuilder();
        boolean parsed = false;

	    // Open input vCard file
        try {
            // The file is decoded as UTF-8 whatever CHARSET parameters it declares.
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(vCardPath), "UTF-8"));
            String readline;
            String fileTxt = "";

            // Lines are rejoined with "\n", so CRLF endings in the file reach the parser as plain
            // LF.
            while ((readline = inputReader.readLine()) != null) {
                fileTxt += readline + "\n";
            }

            inputReader.close();

            if (mHandler != null) {
                // First progress step, sent once the whole file is in memory.
                mHandler.obtainMessage(MESSAGE_VCARD_STEP_COUNT, 10, 0).sendToTarget();
            }

            parsed = parser.parse(fileTxt, "UTF-8", builder);

            if (parsed) {
                if (mHandler != null) {
                    // Second progress step, sent after the text has parsed and before any card is
                    // converted or stored.
                    mHandler.obtainMessage(MESSAGE_VCARD_STEP_COUNT, 30, 0).sendToTarget();
                }

                // Each card here already has a fresh generated mID and any decoded photo written
                // to disk before it is inserted.
                ArrayList<CardModel> cardList = parserVCard(context, builder.vNodeList, true);

                int totalNum = cardList.size();

                for (CardModel cardModel : cardList) {
                    // Every group id except 1 is attached to the card as a GroupModel.
                    if (groupId != 1) {
                        GroupModel groupModel = new GroupModel();
                        groupModel.mID = groupId;
                        cardModel.mGroups.add(groupModel);
                    }

                    // Only a groupId of 2 passes this test, so such cards carry both group 2 and
                    // group 100.
                    if (groupId != 100 && groupId == 2) {
                        GroupModel groupModel = new GroupModel();
                        groupModel.mID = 100;
                        cardModel.mGroups.add(groupModel);
                    }

                    // The card is inserted first and then registered for sync by the mID that
                    // parserVCard generated.
                    DBManager.mCard.insertCompletedCard(context, cardModel, true, true, false);
                    DBManager.mSync.insertSyncContact(cardModel.mID);
                }

                if (mHandler != null) {
                    // Sent once after all inserts. Worked example: with 4 cards, (float)1/4 is
                    // 0.25, times 70 gives 17.5, the cast gives 17, so arg1 is 47; with a single
                    // card it is 100.
                    mHandler.obtainMessage(MESSAGE_VCARD_STEP_COUNT, 30 + (int) ((float) 1 / totalNum * 70), 0).sendToTarget();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (VCardException e) {
            e.printStackTrace();
        }

        return parsed;
    }

    /**
     * Writes one stored card as a version 3.0 vCard. Blocks come in a fixed order: names and
     * nickname, emails, phones, organisation and title, addresses with GEO, IM, URLs, notes,
     * birthdays, photo. IOException is printed and not rethrown, so callers get no signal of
     * failure.
     */
    public static void exportVCard(Context context, String cardID, String vCardPath) {
    	
    	// When the card does not exist, no file is created or touched.
    	if (DBManager.mCard.queryCardExist(cardID, 1)) {
	        try {
	        	// FileWriter truncates any existing file at vCardPath.
	        	BufferedWriter bufWriter = new BufferedWriter(new FileWriter(vCardPath));
	        	bufWriter.append("BEGIN:VCARD").append(NL);
	        	bufWriter.append("VERSION:3.0").append(NL);
	        	
	    	    // If this lookup returns null, the file still gets BEGIN, VERSION and END lines
	    	    // with nothing between them.
	    	    CardModel existCard = DBManager.mCard.queryCompletedCard(context, cardID);
	    	    
	    	    if (existCard != null) {
		        	ArrayList<CardFieldModel> nicknameCardFields = null;
		        	String nicknamestring="";
		        	
		        	// Of several nickname entries, the last one with a non-empty value is the one
		        	// exported.
		        	nicknameCardFields = existCard.mNormalizedFields.get(9);
		        	if (nicknameCardFields.size() > 0) {
			        	for (CardFieldModel model : nicknameCardFields) {
			        		if (model.mValue != null && model.mValue.length() > 0) {
			        			nicknamestring = model.mValue;
			        		}
			        	}
		        	}
		    		ArrayList<CardFieldModel> nameCardFields = null;
		    		
		        	// EndFlag means "first entry not yet written". It limits names to the first
		        	// entry, and it marks the first non-empty email and the first address with
		        	// TYPE=PREF.
		        	boolean EndFlag = true;
		        	nameCardFields = existCard.mNormalizedFields.get(0);
		    	    if (nameCardFields.size() > 0) {
		    	    	CardFieldModel firstCardName = null;
			    		// Only the first name entry is exported; later entries are skipped because
			    		// EndFlag is cleared after the first pass.
			    		for (CardFieldModel model : nameCardFields) {
			    			if (EndFlag) {
				    			firstCardName = model;
				    			
					    		// The name layout in mData is 0 prefix, 1 first, 2 middle, 3 last,
					    		// 4 suffix, the same layout that parserVCard fills from N.
					    		String prefixTitle = firstCardName.mData[0];
					    		String firstName = firstCardName.mData[1];
					    		String midName = firstCardName.mData[2];
					    		String lastName = firstCardName.mData[3];
					    		String surfixTitle = firstCardName.mData[4];
					    		
					    		boolean isUsUnicode = false;
					    		// FN
					    		bufWriter.append("FN");
					    		
					    		// A single non-ASCII part marks both the FN and the N line with
					    		// CHARSET=UTF-8, since isUsUnicode is reused below.
					    		if (!StringUtil.isASCII(lastName) || !StringUtil.isASCII(firstName) || !StringUtil.isASCII(midName)
					    				|| !StringUtil.isASCII(prefixTitle) || !StringUtil.isASCII(surfixTitle)) {
					    			isUsUnicode = true;
					    			bufWriter.append(";CHARSET=UTF-8");
					    		}
					    		// Concatenating null parts inserts the text "null", which is ASCII
					    		// and so never makes the CJK test succeed.
					    		boolean isCJK = isCJKString(prefixTitle+firstName+midName+lastName+surfixTitle);
					    		if (isCJK) {
					    			// With CJK names the parts are joined without spaces as
					    			// prefix, last, middle, first, suffix. Otherwise they are
					    			// space-separated as prefix, first, middle, last, suffix, so
					    			// missing parts leave extra spaces: first John and last Smith
					    			// alone give " John  Smith ".
					    			bufWriter.append(":").append(prefixTitle!=null?prefixTitle.trim():"").append(lastName!=null?lastName.trim():"").append(midName!=null?midName.trim():"")
					    					.append(firstName!=null?firstName.trim():"").append(surfixTitle!=null?surfixTitle.trim():"").append(NL);
				    			}else {
				    				bufWriter.append(":").append(prefixTitle!=null?prefixTitle.trim():"").append(" ").append(firstName!=null?firstName.trim():"")
				    						.append(" ").append(midName!=null?midName.trim():"").append(" ").append(lastName!=null?lastName.trim():"")
				    						.append(" ").append(surfixTitle!=null?surfixTitle.trim():"").append(NL);
								}
			    		
						        // N
				        		bufWriter.append("N");
								if (isUsUnicode)
									bufWriter.append(";CHARSET=UTF-8");
								// N uses the vCard component order
								// last;first;middle;prefix;suffix, with null parts written as
								// empty components.
								bufWriter.append(":").append(lastName!=null?lastName.trim():"").append(";").append(firstName!=null?firstName.trim():"").append(";")
				        			.append(midName!=null?midName.trim():"").append(";").append(prefixTitle!=null?prefixTitle.trim():"").append(";")
				        			.append(surfixTitle!=null?surfixTitle.trim():"").append(NL);

								// NICKNAME is written only inside the first name entry, so a card
								// with no name entries exports no nickname.
								appendField(bufWriter,"NICKNAME",nicknamestring);
	    
								EndFlag = false;
			    			} 
			    		}
		    	    }
		    	    
		    	    // Email
	    	        ArrayList<CardFieldModel> emailCardFields = existCard.mNormalizedFields.get(2);    	        
	    	        // Empty email values are skipped and do not use up the TYPE=PREF marker.
	    	        if (emailCardFields.size() > 0) {
	    	        	EndFlag = true;
	    		        for (CardFieldModel emailCardField : emailCardFields) {
	    		        	if (emailCardField.mValue != null && emailCardField.mValue.length()>0) {
		    		        	bufWriter.append("EMAIL").append(";TYPE=INTERNET");
		    	    			if (EndFlag) {
		    	    				bufWriter.append(";TYPE=PREF");
		    	    				EndFlag = false;
		    	    			}
		    
			    		        // 701 becomes WORK, 702 HOME and 703 a LABEL, which reverses the
			    		        // import mapping. Any other subtype gets only TYPE=INTERNET.
			    		        switch (emailCardField.mSubtype) {
			    		        	case 701:
			    		        		bufWriter.append(";TYPE=WORK");
			    		        		break;
			    		        	case 702:
			    		        		bufWriter.append(";TYPE=HOME");
			    		        		break;
			    		        	case 703:
			    		        		bufWriter.append(";").append(LABEL_PARAM).append("=");
			    		        		bufWriter.append("Unknow");
			    		        		break;
			    		        }
			    		        
			    		        // CHARSET comes after all TYPE parameters and right before the
			    		        // colon.
			    		        if (!StringUtil.isASCII(emailCardField.mValue))
									bufWriter.append(";CHARSET=UTF-8");
			    		         
	    		        		bufWriter.append(":").append(emailCardField.mValue.trim()).append(NL);
	    		        	}
	    		        }
	    	        }

	    	        //Phone
	    	        ArrayList<CardFieldModel> phoneCardFields = existCard.mNormalizedFields.get(1);
	    	        if (phoneCardFields.size() > 0) {
		    	        for (CardFieldModel phoneCardField : phoneCardFields) {
		    	        	if (phoneCardField.mValue != null && phoneCardField.mValue.length()>0) {
			    				bufWriter.append("TEL");
			    		        // Subtypes 601 to 608 reverse the TYPE mapping used on import; 605
			    		        // and 609 both become the LABEL form. An unlisted subtype produces
			    		        // a bare "TEL:" line.
			    		        switch (phoneCardField.mSubtype) {
			    		    	    case 601:
			    		    	    	bufWriter.append(";TYPE=WORK");
			    		    	      break;
			    		    	    case 602:
			    		    	    	bufWriter.append(";TYPE=HOME");
			    		    	      break;
			    		    	    case 603:
			    		    	    	bufWriter.append(";TYPE=CELL");
			    		    	      break;
			    		    	    case 604:
			    		    	    	bufWriter.append(";TYPE=MAIN");
			    		    	      break;
			    		    	    case 605:
			    		    	    case 609:
			    		    	    	bufWriter.append(";").append(LABEL_PARAM).append("=");
			    		    	    	bufWriter.append("Unknow");
			    		    	      break;
			    		    	    case 606:
			    		    	    	bufWriter.append(";TYPE=PAGER");
			    		    	      break;
			    		    	    case 607:
			    		    	    	bufWriter.append(";TYPE=FAX;TYPE=WORK");
			    		    	      break;			    		    	       
			    		    	    case 608:
			    		    	    	bufWriter.append(";TYPE=FAX;TYPE=HOME");
			    		    	      break;
			    		        }
	
			    		        if (!StringUtil.isASCII(phoneCardField.mValue))
									bufWriter.append(";CHARSET=UTF-8");
			    		        
			    		        bufWriter.append(":").append(phoneCardField.mValue.trim()).append(NL);
			    		    }
		    	        }
	    	        }

	    	        //Company, only the first entry is exported
	    	        ArrayList<CardFieldModel> companyCardFields = existCard.mNormalizedFields.get(3);
	    	        // In mData, the organisation fields are 1 for the company, 4 for the
	    	        // sub-organisation and 6 for the job title, as filled from ORG and TITLE on
	    	        // import.
	    	        if (companyCardFields.size() > 0) {
		    	        CardFieldModel orgCardField = companyCardFields.get(0);
		    	        bufWriter.append("ORG");
		    	        boolean ORGIsExist = false;
		    	        String companyName = orgCardField.mData[1];
		    	        // A non-null company is written as the first ORG component, with CHARSET
		    	        // inserted before the colon when it is not ASCII.
		    	        if(companyName != null) {
		    	        	ORGIsExist = true;
		    	        	if (!StringUtil.isASCII(companyName)) {
		    	        		bufWriter.append(";CHARSET=UTF-8");
		    	        		bufWriter.append(":").append(companyName.trim());
		    	        	} else {
		    	        		bufWriter.append(":").append(companyName.trim());
			    	        }
		    	        }

				        // The sub-organisation becomes the second component, so company "Acme" and
				        // sub-organisation "Sales" give "ORG:Acme;Sales".
				        String subCompany = orgCardField.mData[4];
				        if(subCompany != null) {
				        	ORGIsExist = true;
				        	bufWriter.append(";").append(subCompany.trim());			        		
				        }
				        if (ORGIsExist == false) {
				        	bufWriter.append(";");
				        }
				        bufWriter.append(NL);
				        
				        // TITLE is only reachable when the card has an organisation entry, because
				        // it is read from the same first entry.
				        String jobTitle = orgCardField.mData[6];
				        
						if(jobTitle != null) {
							bufWriter.append("TITLE");
							if (!StringUtil.isASCII(jobTitle)) {
								bufWriter.append(";CHARSET=UTF-8");
			    	         }
							bufWriter.append(":").append(jobTitle.trim()).append(NL);
							
						}
	    	        }
	    	        
	    	        // Address
	    	        ArrayList<CardFieldModel> addressCardFields = existCard.mNormalizedFields.get(4);
	    	        // Every address entry is written, even one whose parts are all null (as
	    	        // ":;;;;;;"). Only the first one gets TYPE=PREF.
	    	        if (addressCardFields.size() > 0) {
	    	        	EndFlag = true;
		    	        for (CardFieldModel addressCardField : addressCardFields) {
	    			        // The address layout in mData is 0 street, 1 city, 2 state, 3 zip, 4
	    			        // country name, 5 country code and 6 GEO text.
	    			        String sStreet = addressCardField.mData[0];
	    			        String sCity = addressCardField.mData[1];
	    			        String sState = addressCardField.mData[2];
	    			        String sZipCode = addressCardField.mData[3];
	    			        String sCountry = addressCardField.mData[4];
	    			        
	    			        String countryCode = addressCardField.mData[5];
	    						        
					        // A stored country code takes precedence: the exported country name is
					        // looked up from it and replaces mData[4].
					        if (countryCode != null && countryCode.length()>0)
					        	sCountry = AddressUtil.queryCountryNameByCode(context, countryCode, -1);
					        
					        String sGEO = addressCardField.mData[6];
					        
		    	        	bufWriter.append("ADR");
		    	        	if (EndFlag) {
		    	        		bufWriter.append(";TYPE=PREF");
		    	        		EndFlag = false;
		    	        	}
	    			        
	    			        switch (addressCardField.mSubtype) {
	    			        	case 301:
			    		    	    	bufWriter.append(";TYPE=WORK");
			    		    	      break;
			    		    	    case 302:
			    		    	    	bufWriter.append(";TYPE=HOME");
			    		    	      break;
			    		    	    case 303:
			    		    	    	bufWriter.append(";").append(LABEL_PARAM).append("=");
			    		    	    	bufWriter.append("Unknow");
			    		    	      break;
	    			        }
	    			        
	    			        if (!StringUtil.isASCII(sStreet) || !StringUtil.isASCII(sCity) || !StringUtil.isASCII(sState) ||
	    			        		!StringUtil.isASCII(sZipCode) || !StringUtil.isASCII(sCountry)) {
	    			        	bufWriter.append(";CHARSET=UTF-8");
	    			         }
	    			         
	    			        // The two leading empty components fill the vCard post-office-box and
	    			        // extended-address slots, so street, city, state, zip and country land
	    			        // in components 3 to 7. Import reads back indices 2 to 6 of the same
	    			        // list.
	    			        bufWriter.append(":;;").append(sStreet!=null?sStreet.trim():"").append(";").append(sCity!=null?sCity.trim():"").append(";").append(sState!=null?sState.trim():"")
	    			        	.append(";").append(sZipCode!=null?sZipCode.trim():"").append(";").append(sCountry!=null?sCountry.trim():"").append(NL);
	    			        
	    			        // GEO follows its address line and is written unchanged, with no
	    			        // CHARSET check.
	    			        if(sGEO != null && sGEO.length()>0) {
	    			        	bufWriter.append("GEO");
	    			        	bufWriter.append(":").append(sGEO).append(NL);
	    			        }
	    		        	
		    	        }
	    	        }    	     

	    	        // IM
	    	        ArrayList<CardFieldModel> idCardFields = existCard.mNormalizedFields.get(6);
	    	        // Each IM subtype from 901 to 908 chooses an X-* property name; the import
	    	        // branches for those same names map them back to these codes.
	    	        if (idCardFields.size() > 0) {
		    	        for (CardFieldModel idCardField : idCardFields) {
		    	        	if (idCardField.mValue != null && idCardField.mValue.length()>0) {
		    	        		switch (idCardField.mSubtype) {
		    	        			case 901:
		    	        				bufWriter.append("X-SKYPE");
		    	        				break;
		    	        			case 902:
		    	        				bufWriter.append("X-MSN");
		    	        				break;
		    	        			case 903:
		    	        				bufWriter.append("X-YAHOO");
		    	        				break;
		    	        			case 904:
		    	        				bufWriter.append("X-ICQ");
		    	        				break;
		    	        			case 905:
		    	        				bufWriter.append("X-QQ");
		    	        				break;
		    	        			case 906:
		    	        				bufWriter.append("X-JABBER");
		    	        				break;
		    	        			case 907:
		    	        				bufWriter.append("X-GTALK");
		    	        				break;
		    	        			case 908:
		    	        				bufWriter.append("X-AIM");
		    	        				break;
		    	        		}

		    	        		if (!StringUtil.isASCII(idCardField.mValue))
									bufWriter.append(";CHARSET=UTF-8");

		    	        		bufWriter.append(":").append(idCardField.mValue.trim()).append(NL);
		    	        	}
		    	        }
	    	        }
	    	       
	    	        //URL
	    	        ArrayList<CardFieldModel> wwwCardFields = existCard.mNormalizedFields.get(5);
	    	        // URLs are written as stored, and import strips the http and https prefixes,
	    	        // so a URL imported from this app usually comes back without its scheme.
	    	        if (wwwCardFields.size() > 0) {
		    	        for (CardFieldModel wwwCardField : wwwCardFields) {
		    	        	if (wwwCardField.mValue != null && wwwCardField.mValue.length()>0){
			    	        	bufWriter.append("URL");
			    	        	if (!StringUtil.isASCII(wwwCardField.mValue))
									bufWriter.append(";CHARSET=UTF-8");
			    	        	bufWriter.append(":").append(wwwCardField.mValue.trim()).append(NL);
					    	}
	    		        }
	    	        }
	    	        
	    	        // Note
	    	        ArrayList<CardFieldModel> notesCardFields = existCard.mNormalizedFields.get(11);
	    	        if (notesCardFields.size() > 0) {
		    	        for (CardFieldModel notesCardField : notesCardFields) {
		            		if (notesCardField.mValue != null && notesCardField.mValue.length()>0) {
		            			String msValue = notesCardField.mValue;
		            	   	 	// Each CRLF, CR or LF becomes a literal backslash followed by n,
		            	   	 	// keeping the note on one physical line: "a\r\nb" becomes the five
		            	   	 	// characters a, \, n, b surrounded by nothing else.
		            	   	 	msValue = msValue.replaceAll("\\r\\n|\\r|\\n","\\\\n");
		            	   	 	appendField(bufWriter,"NOTE",msValue);
		            		}
	    	        }
	    	        }

					//Birthday
			        ArrayList<CardFieldModel> diaryBirthdayCardFields = existCard.mNormalizedFields.get(7);
			        if (diaryBirthdayCardFields.size() > 0) {
				        for (CardFieldModel birthdayCardField : diaryBirthdayCardFields) {
				        	if (birthdayCardField.mValue != null && birthdayCardField.mValue.length()>0) {			        		
			   	            	 // A time part is cut off whether it follows a space or a T:
			   	            	 // "YYYY-MM-DD hh:mm:ss" becomes "YYYY-MM-DDThh:mm:ss" and then
			   	            	 // "YYYY-MM-DD". A value with no time part passes through
			   	            	 // unchanged.
			   	            	 String strDate = birthdayCardField.mValue;
			   	            	 strDate = strDate.replace(" ", "T");
			   	            	 strDate = strDate.split("T")[0].trim();	
			   	            	 appendField(bufWriter,"BDAY",strDate);			   	            	 
				        	}
				        }
			        }

					// The photo comes from the profile image file for this card id; a null path or
					// an unreadable file means no PHOTO line is written.
					String imgFileFullName = ImageManager.getProfileImagePath(existCard.mID);
	
					if (imgFileFullName != null) {
						byte[] imageData = readBytesFromFile(imgFileFullName);										
						if (imageData != null) {
							// Passing " " makes appendField emit the header
							// "PHOTO;TYPE=JPEG;ENCODING=BASE64: " on its own line. The base64 text
							// follows on the next line and then an empty line.
							appendField(bufWriter,"PHOTO;TYPE=JPEG;ENCODING=BASE64"," ");
							String  base64EncodeBytes  = Base64.encode(imageData);
							if(base64EncodeBytes != null)
							{
								bufWriter.append(base64EncodeBytes);
								bufWriter.append(NL);
								bufWriter.append(NL);
							}
						}
					}
					
	    	    }

	        	// END is written whether or not the card could be loaded, so the file always has a
	        	// closed BEGIN/END pair.
	        	bufWriter.append("END:VCARD").append(NL);

	            bufWriter.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}
    }
    
    /**
     * Writes "name:value" plus CRLF, or nothing at all when the value is null or empty, inserting
     * CHARSET=UTF-8 for non-ASCII values. The value is not escaped, so callers must handle
     * semicolons, commas and line breaks themselves, as the NOTE export does. Example: ("BDAY",
     * "YYYY-MM-DD") writes "BDAY:YYYY-MM-DD\r\n".
     */
    public static void appendField(Appendable buf,String str,String fieldData) throws IOException {
    	if(fieldData != null && fieldData.length()>0)
		{
    		buf.append(str);
    		if (!StringUtil.isASCII(fieldData))
			{
    			buf.append(";CHARSET=UTF-8");
			}
			buf.append(":").append(fieldData).append(NL);
		}
    }

	/**
	 * Returns true as soon as any UTF-16 char falls in one of the thirteen ranges below, and false
	 * for null or empty input. Surrogate pairs are tested as two separate chars, so characters
	 * beyond U+FFFF never match. Export uses it to choose the FN order, and import uses it to
	 * split FN.
	 */
	private static boolean isCJKString(String str) {
		if (str == null || str.length() == 0)
			return false;
		
		char[] chars = str.toCharArray();
		for (char c : chars) {	
			// Example: '王' is U+738B, which lies between 0x4E00 and 0x9FBB, so any name containing
			// it returns true.
			if ( (c >= 0x3400 && c <= 0x4db5)
					 || (c >= 0x4E00 && c <= 0x9FBB)
					 || (c >= 0xF900 && c <= 0xFA2D)
					 || (c >= 0xFA30 && c <= 0xFA6A)
					 || (c >= 0xFA70 && c <= 0xFAD9)
					 || (c >= 0xFF66 && c <= 0xFF9D)
					 || (c >= 0xFFA1 && c <= 0xFFDC)
					 || (c >= 0x3100 && c <= 0x312f)
					 || (c >= 0x3040 && c <= 0x30FF)
					 || (c >= 0x31F0 && c <= 0x31FF)
					 || (c >= 0xac00 && c <= 0xd7af)
					 || (c >= 0x1100 && c <= 0x11ff)
					 || (c >= 0x3130 && c <= 0x318f))
				return true;
	    } 
		return false;
	}

    /**
     * Builds one CardModel per VNode in list order, each with a new 10-character unique id. The
     * card being built is added at the start of the next iteration and once more after the loop,
     * so an empty list yields an empty, non-null result. When bNormalized is false, phone numbers
     * are reformatted through JNISDK_CPN.
     */
    public static ArrayList<CardModel> parserVCard(Context context, List<VNode> list, boolean bNormalized) {
        ArrayList<CardModel> cardList = new ArrayList<CardModel>();

        CardModel cardModel = null;

        // Parse vNodeList to CardModel
        for (VNode vNode : list) {
            // Adds the previous node's finished card before the current node starts a new one.
            if (cardModel != null) {
                cardList.add(cardModel);
            }
            cardModel = new CardModel();
            cardModel.mID = CardModelManager.createUniqueID(10);

            ArrayList<PropertyNode> propList = vNode.propList;

            // Three holders are reused across the properties of one node. fullnameModel takes FN,
            // namePartModel takes the first N, and orgModel gathers ORG and TITLE. Which name
            // holder survives is decided after the loop.
            CardFieldModel fullnameModel = new CardFieldModel();
            fullnameModel.mCardID = cardModel.mID;
            fullnameModel.mSource = 0;
            fullnameModel.mType = 1;
            CardFieldModel namePartModel = new CardFieldModel();
            namePartModel.mCardID = cardModel.mID;
            namePartModel.mSource = 0;
            namePartModel.mType = 1;
            CardFieldModel orgModel = new CardFieldModel();
            orgModel.mCardID = cardModel.mID;
            orgModel.mSource = 0;
            orgModel.mType = 100;

            int propSize = propList.size();

            // pos lets the URL and X-ABDATE branches look ahead at the following property for an
            // X-ABLabel.
            int pos = 0; //Identify position in the loop
            boolean hasParseOrg = false;
            boolean hasParseName = false;
            boolean hasMainAddress = false;
            // If several NICKNAME properties appear, the last one wins.
            String nickname = "";

            for (PropertyNode pNode : propList) {
                if (pNode.propValue == null && pNode.propValue.length() == 0)
                    continue;
                if ("N".equalsIgnoreCase(pNode.propName)) {
                    // The first N fills namePartModel. Each later N gets a fresh model and is
                    // appended to list 0 straight away, so it ends up ahead of the primary name
                    // that is added after the loop.
                    CardFieldModel cardFieldModel = hasParseName ? new CardFieldModel() : namePartModel;

                    cardFieldModel.mSource = 0;

                    cardFieldModel.mType = 1;

                    // With three or more components, the vCard order
                    // last;first;middle;prefix;suffix is mapped to mData 3, 1, 2, 0, 4; components
                    // beyond the fifth are ignored.
                    if (pNode.propValue_vector.size() > 2) {
                        int npos = 0;
                        for (String nodeName : pNode.propValue_vector) {
                            if (npos == 0) {//last name
                                cardFieldModel.mData[3] = nodeName;
                            }else if (npos == 1) {//first name
                                cardFieldModel.mData[1] = nodeName;
                            }else if (npos == 2) {//middle name
                                cardFieldModel.mData[2] = nodeName;
                            }else if (npos == 3) {//prefix
                                cardFieldModel.mData[0] = nodeName;
                            }else if (npos == 4) {//suffix
                                cardFieldModel.mData[4] = nodeName;
                            }

                            npos++;
                        }
                    }else if (pNode.propValue_vector.size() == 2) {
                        // Two components are read as last;first.
                        cardFieldModel.mData[3] = pNode.propValue_vector.get(0);
                        cardFieldModel.mData[1] = pNode.propValue_vector.get(1);
                    }else if (pNode.propValue_vector.size() == 1) {
                        // A single component is split on a comma, a space or the ideographic
                        // space; the first token becomes the first name and the second the last
                        // name. "Smith, John" splits into "Smith", "" and "John", giving first
                        // name "Smith" and an empty last name.
                        String[] names = pNode.propValue_vector.get(0).split("[, 　]");
                        if (names != null && names.length > 1) {
                            cardFieldModel.mData[1] = names[0];
                            cardFieldModel.mData[3] = names[1];

                        }else if (names != null && names.length == 1) {
                            cardFieldModel.mData[1] = names[0];
                        }

                    }

                    if (!hasParseName) {
                        hasParseName = true;
                    }else {
                        ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(0);
                        fieldList.add(cardFieldModel);
                    }
                }else if ("FN".equalsIgnoreCase(pNode.propName)) {
                    fullnameModel.mValue = pNode.propValue;
                }else if ("ADR".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 3;
                    // The default is 301, which export writes as WORK. HOME gives 302 and OTHER
                    // gives 303, and the last matching TYPE wins.
                    fieldModel.mSubtype = 301;

                    for (String typeStr : pNode.paramMap_TYPE) {
                        if ("HOME".equalsIgnoreCase(typeStr)) {
                            fieldModel.mSubtype = 302;
                        }else if ("OTHER".equalsIgnoreCase(typeStr)) {
                            fieldModel.mSubtype = 303;
                        }
                    }

                    // Components 0 and 1 (post-office box and extended address) are skipped; 2 to
                    // 6 fill street, city, state, zip and country, and the break ignores anything
                    // after that. A value with a single component is kept whole as the street.
                    if (pNode.propValue_vector.size() > 1) {
                        int npos = 0;
                        for (String nodeName : pNode.propValue_vector) {
                            if (npos == 2) {//street
                                fieldModel.mData[0] = nodeName;
                            }else if (npos == 3) {//city
                                fieldModel.mData[1] = nodeName;
                            }else if (npos == 4) {//state
                                fieldModel.mData[2] = nodeName;
                            }else if (npos == 5) {//zip code
                                fieldModel.mData[3] = nodeName;
                            }else if (npos == 6) {//country
                                fieldModel.mData[4] = nodeName;
                                break;
                            }

                            npos++;
                        }
                    }else {
                        fieldModel.mData[0] = pNode.propValue;
                    }

                    // The first address becomes the main one
                    if (!hasMainAddress) {
                        fieldModel.mIsMain = true;
                        // Only the main address feeds cardModel.mDisplayAddress, built from the
                        // mData parts through CardModelManager.
                        String strDisplayAdd = CardModelManager.getMapSearchableAddress(fieldModel.mData);
                        cardModel.mDisplayAddress = strDisplayAdd;
                        hasMainAddress = true;
                    }

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(4);
                    fieldList.add(fieldModel);

                }else if ("NICKNAME".equalsIgnoreCase(pNode.propName)) {

                    nickname = pNode.propValue;

                } else if ("NOTE".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 11;
                    fieldModel.mValue = pNode.propValue;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(11);
                    fieldList.add(fieldModel);
                }else if ("TEL".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 6;
                    if (!bNormalized)
                    {
                        char[] szNumber = new char[pNode.propValue.length() + 16];
                        byte byCountryCode =  AddressUtil.getSystemCountryCode(AddressUtil.getDefaultCountryCode(context));
                        boolean isAutoCountryCode = AppPreferenceManager.getInstance().getAutoPhoneCountryCodeValue(context);
                        JNISDK_CPN.CutPhoneNumber(pNode.propValue.toCharArray(), szNumber, byCountryCode, isAutoCountryCode);

                        pNode.propValue = String.valueOf(szNumber).trim();
                    }
                    fieldModel.mValue = pNode.propValue;
                    
                    // The default is 601, the same code as WORK, when no TYPE matches.
                    fieldModel.mSubtype = 601; //default number type
                    
                    
                    boolean isWork = false;
                    boolean isHome = false;
                    boolean isFax = false;
                    
                    // Each recognised TYPE overwrites the subtype, so order matters: TYPE=CELL
                    // followed by TYPE=WORK ends as 601. The flags set here let FAX be combined
                    // with HOME or WORK below.
                    for (String paramType : pNode.paramMap_TYPE) {
                        if ("WORK".equalsIgnoreCase(paramType))
                        {
                        	fieldModel.mSubtype = 601;
                        	isWork = true;
                        }
                        else if ("HOME".equalsIgnoreCase(paramType))
                        {
                        	fieldModel.mSubtype = 602;
                        	 isHome = true;
                        }
                        else if ("FAX".equalsIgnoreCase(paramType))
                        {
                        	fieldModel.mSubtype = 607;
                        	isFax = true;                        	
                        }
                        else if ("CELL".equalsIgnoreCase(paramType))
                        {
                        	fieldModel.mSubtype = 603;
                        }
                        else if ("PAGER".equalsIgnoreCase(paramType))
                        {
                        	fieldModel.mSubtype = 606;
                        }
                        else if ("MAIN".equalsIgnoreCase(paramType))
                        {
                        	fieldModel.mSubtype = 604;
                        }
                    }
                    
                    // FAX wins over the other types. With HOME and no WORK it gives 608; otherwise
                    // it gives 607. For example, TYPE=HOME;TYPE=FAX gives 608.
                    if (isFax) {
                    	if (isWork)
                    		fieldModel.mSubtype = 607;
                    	else if (isHome)
                    		fieldModel.mSubtype = 608;
                    	else
                    		fieldModel.mSubtype = 607;
                    }

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(1);
                    fieldList.add(fieldModel);
                }else if ("EMAIL".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 7;
                    fieldModel.mValue = pNode.propValue;
                    // The default is 703, which export writes as LABEL=Unknow. Home and Work match
                    // case-insensitively, and INTERNET and PREF are ignored.
                    fieldModel.mSubtype = 703;
                    for (String paramType : pNode.paramMap_TYPE) {
                        if ("Home".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 702;
                        } else if ("Work".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 701;
                        }
                    }

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(2);
                    fieldList.add(fieldModel);
                }else if ("URL".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 8;
                    if (pNode.propValue != null &&
                            pNode.propValue.length() > 0) {
                        fieldModel.mValue = pNode.propValue.replaceAll("http\\\\://", "");
                        fieldModel.mValue = fieldModel.mValue.replaceAll("http://", "");
                        fieldModel.mValue = fieldModel.mValue.replaceAll("https://", "");
                    }
                    // The default is 802. If the next property is an X-ABLabel, the HomePage label
                    // gives 801 and any other label gives 804.
                    fieldModel.mSubtype = 802;

                    if (pos < propSize - 1) {
                        PropertyNode nextNode = propList.get(pos + 1);
                        if ("X-ABLabel".equalsIgnoreCase(nextNode.propName)) {
                            if ("_$!<HomePage>!$_".equalsIgnoreCase(nextNode.propValue)) {
                                fieldModel.mSubtype = 801;
                            } else {
                                fieldModel.mSubtype = 804;
                            }
                        }
                    }

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(5);
                    fieldList.add(fieldModel);
                }else if ("ORG".equalsIgnoreCase(pNode.propName)) {
                    // The first ORG component becomes both mValue and mData[1], and the second
                    // becomes mData[4]. A later ORG overwrites these values instead of adding
                    // another organisation.
                    int npos = 0;

                    for (String nodeName : pNode.propValue_vector) {
                        if (npos == 0) {// main organization name

                            orgModel.mValue = nodeName;
                            orgModel.mData[1] = nodeName;
                            hasParseOrg = true;
                        } else if (npos == 1) {// sub organization name

                            orgModel.mData[4] = nodeName;
                            hasParseOrg = true;
                            break;
                        }

                        npos++;
                    }
                }else if ("TITLE".equalsIgnoreCase(pNode.propName)) {
                    // TITLE alone is enough to create the organisation entry, leaving its company
                    // name null.
                    orgModel.mData[6] = pNode.propValue;
                    hasParseOrg = true;
                }else if ("IM".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    // Every TYPE parameter rewrites the subtype, and any parameter that is not a
                    // known X-* name sets 905. So IM;TYPE=X-SKYPE;TYPE=HOME ends as 905, while an
                    // IM with no TYPE stays at 908.
                    fieldModel.mSubtype = 908;

                    for (String paramType : pNode.paramMap_TYPE) {
                        if ("X-AIM".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 908;
                        } else if ("X-GTALK".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 907;
                        } else if ("X-ICQ".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 904;
                        } else if ("X-JABBER".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 906;
                        } else if ("X-MSN".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 902;
                        } else if ("X-SKYPE".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 901;
                        } else if ("X-YAHOO".equalsIgnoreCase(paramType)) {
                            fieldModel.mSubtype = 903;
                        }else
                            fieldModel.mSubtype = 905;
                    }

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                }else if ("BDAY".equalsIgnoreCase(pNode.propName)) {

                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 104;
                    // Birthdays go to list 7 with mType 104, after the value is normalised through
                    // DateTimeUtil.convertDayToDate.
                    String strValue = DateTimeUtil.convertDayToDate(pNode.propValue);

                    fieldModel.mValue = strValue;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(7);
                    fieldList.add(fieldModel);

                }else if ("ANNIVERSARY".equalsIgnoreCase(pNode.propName)) {

                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    // ANNIVERSARY and X-ABDATE share list 8 with mType 10 and subtype 1002.
                    fieldModel.mType = 10;
                    fieldModel.mSubtype = 1002;
                    String strValue = DateTimeUtil.convertDayToDate(pNode.propValue);
                    fieldModel.mValue = strValue;
                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(8);
                    fieldList.add(fieldModel);

                }
                else if ("X-ABDATE".equalsIgnoreCase(pNode.propName)) {

                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 10;
                    fieldModel.mSubtype = 1002;

                    // Every X-ABDATE ends up with subtype 1002, whether or not the following label
                    // is the Anniversary label.
                    if (pos < propSize - 1) {
                        PropertyNode nextNode = propList.get(pos + 1);
                        if ("X-ABLabel".equalsIgnoreCase(nextNode.propName)) {
                            if ("_$!<Anniversary>!$_".equalsIgnoreCase(nextNode.propValue)) {
                                fieldModel.mSubtype = 1002;
                            }
                        }
                    }

                    String strValue = DateTimeUtil.convertDayToDate(pNode.propValue);
                    fieldModel.mValue = strValue;
                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(8);
                    fieldList.add(fieldModel);

                }
                else if ("X-GTALK".equalsIgnoreCase(pNode.propName)) {
                    // These standalone X-* properties map to the same subtypes that export turns
                    // into property names, so IM entries written by exportVCard come back with
                    // their original subtype.
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    fieldModel.mSubtype = 907;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                } else if ("X-AIM".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    fieldModel.mSubtype = 908;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                } else if ("X-YAHOO".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    fieldModel.mSubtype = 903;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                } else if ("X-SKYPE".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    fieldModel.mSubtype = 901;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                } else if ("X-QQ".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    fieldModel.mSubtype = 905;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                } else if ("X-MSN".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    fieldModel.mSubtype = 902;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                } else if ("X-ICQ".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    fieldModel.mSubtype = 904;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                } else if ("X-JABBER".equalsIgnoreCase(pNode.propName)) {
                    CardFieldModel fieldModel = new CardFieldModel();
                    fieldModel.mSource = 0;
                    fieldModel.mType = 9;
                    fieldModel.mValue = pNode.propValue;
                    fieldModel.mSubtype = 906;

                    ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(6);
                    fieldList.add(fieldModel);
                } else if ("X-PHONETIC-FIRST-NAME".equalsIgnoreCase(pNode.propName)) {
                    // Phonetic parts go to namePartModel, so they reach the card only when an N
                    // property was parsed; without one they are dropped.
                    namePartModel.mData[5] = pNode.propValue;
                } else if ("X-PHONETIC-LAST-NAME".equalsIgnoreCase(pNode.propName)) {
                    namePartModel.mData[7] = pNode.propValue;
                } else if ("SOUND".equalsIgnoreCase(pNode.propName)) {

                    // SOUND fills the phonetic slots of the FN model (5 first, 7 last). They
                    // survive only when there is no N property and FN is present, because
                    // otherwise fullnameModel is replaced or never stored.
                    String[] names = pNode.propValue.split("[, 　]");
                    if (names != null && names.length > 1) {
                        fullnameModel.mData[5] = names[0];
                        fullnameModel.mData[7] = names[1];

                    }else if (names != null && names.length == 1) {
                        fullnameModel.mData[5] = names[0];
                    }
                } else if ("PHOTO".equalsIgnoreCase(pNode.propName)) {
                    // The photo is decoded and written to this card's profile image path during
                    // parsing, before the card is stored anywhere. Decoding or write failures are
                    // printed and the card is still built without it.
                    if (pNode.propValue != null) {
                        try {
                            byte[] imageData = Base64.decode(pNode.propValue);

                            if (imageData != null) {
                                String path = ImageManager.getProfileImagePath(cardModel.mID);

                                writeBytesToFile(path, imageData);
                            }
                        } catch (Base64DecoderException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                ++pos;
            }
            
            // No N property: derive first and last name from FN
            if (hasParseName == false && fullnameModel.mValue != null) {
	            // When StringUtil.isJKPhonetic accepts the value, the whole FN is kept as the
	            // first name.
	            if (StringUtil.isJKPhonetic(fullnameModel.mValue))
	            	fullnameModel.mData[1] = fullnameModel.mValue;
	            else if (isCJKString(fullnameModel.mValue)){
		            // A CJK name with no separator is split by length. Over three chars, the first
		            // two form the surname, so "欧阳小明" gives last "欧阳" and first "小明". Two or three
		            // chars split after the first, so "王小明" gives "王" and "小明". One char becomes
		            // the surname only.
		            if (!fullnameModel.mValue.contains(",") &&
		            		!fullnameModel.mValue.contains("　") &&
		            		!fullnameModel.mValue.contains(" ")) {
		            	// No separator: split off the surname by length
		            	if (fullnameModel.mValue.length() > 3) {
		            		fullnameModel.mData[3] = fullnameModel.mValue.substring(0, 2);
		            		fullnameModel.mData[1] = fullnameModel.mValue.substring(2);

		            	} else if (fullnameModel.mValue.length() > 1) {
		            		fullnameModel.mData[3] = fullnameModel.mValue.substring(0, 1);
		            		fullnameModel.mData[1] = fullnameModel.mValue.substring(1);

		            	}else {
		            		fullnameModel.mData[3] = fullnameModel.mValue;
		            	}
		            }else {
		            	// A CJK name that contains separators takes its first token as the first
		            	// name and its second as the last name; later tokens are dropped.
		            	String[] names = fullnameModel.mValue.split("[, 　]");
		            	if (names != null && names.length > 1) {
		            		fullnameModel.mData[1] = names[0];
		            		fullnameModel.mData[3] = names[1];

		            	}else if (names != null && names.length == 1) {
		            		fullnameModel.mData[1] = names[0];
		            	}else {
		            		fullnameModel.mData[3] = fullnameModel.mValue;
		            	}
		            }
	            }else {
	            	// Other names take the first token as the first name and join the remaining
	            	// non-empty tokens with spaces as the last name: "Mary Ann Smith" gives "Mary"
	            	// and "Ann Smith". Empty tokens still add their space, so "John, Smith" gives
	            	// the last name " Smith".
	            	String[] names = fullnameModel.mValue.split("[, 　]");
	            	if (names != null && names.length > 1) {
	            		fullnameModel.mData[3] = "";
	            		fullnameModel.mData[1] = names[0];
	            		for (int i = 1; i<names.length; i++) {
	            			if (names[i] != null && names[i].length()>0)
	            				fullnameModel.mData[3] += names[i];
	            			if (i < names.length-1)
	            				fullnameModel.mData[3] += " ";
	            		}
	            		
	            	}else if (names != null && names.length == 1) {
	            		fullnameModel.mData[1] = names[0];
	            	}else {
	            		fullnameModel.mData[1] = fullnameModel.mValue;
	            	}
	            }
            	
            	fullnameModel.mData[1] = fullnameModel.mData[1];

            	fullnameModel.mData[3] = fullnameModel.mData[3];
            	 
            	// Marks the FN-derived name for storage below, even though no N property was
            	// present.
            	hasParseName = true;
            	
            } else {
            	// When an N was parsed, or FN is absent, namePartModel becomes the primary name
            	// and the FN text itself is not stored.
            	fullnameModel = namePartModel;     
            }
            
            
            if (nickname != null && nickname.length()>0) {
                // The nickname is stored as one entry with mType 105 in list 9, which is the list
                // that export reads for NICKNAME.
                CardFieldModel nicknameModel = new CardFieldModel();
                nicknameModel.mType = 105;
                nicknameModel.mSource = 0;

                nicknameModel.mValue = nickname;

                ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(9);
                fieldList.add(nicknameModel);
            }
            
            if (hasParseName == true) {
                // The primary name is appended last to list 0, and its first and last parts are
                // copied to the card's display fields.
                ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(0);
                fieldList.add(fullnameModel);
                cardModel.mFirstName = fullnameModel.mData[1];
                cardModel.mLastName = fullnameModel.mData[3];
            }

            if (hasParseOrg == true) {
                orgModel.mType = 100;
                ArrayList<CardFieldModel> fieldList = cardModel.mNormalizedFields.get(3);
                fieldList.add(orgModel);

                // mDisplayCompany is null when only TITLE was seen.
                cardModel.mDisplayCompany =  orgModel.mData[1];
            }

            // Created and modified times are both set to the same current-time string, in the
            // given pattern.
            cardModel.mCreatedTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'");
            cardModel.mModifiedTime = cardModel.mCreatedTime;
        }

        // Adds the last node's card, which the loop never reaches because adding happens at the
        // start of the next iteration.
        if (cardModel != null)
            cardList.add(cardModel);

        return cardList;
    }


    /**
     * Overwrites the file and returns true or throws. An open failure propagates as
     * FileNotFoundException, while flush or close errors are only logged.
     */
    private static boolean writeBytesToFile(String filePath, byte[] bytes) throws IOException {
        final File file = new File(filePath);
        return writeBytesToFile(file, bytes);
    }

    private static boolean writeBytesToFile(File file, byte[] bytes) throws IOException {
        BufferedOutputStream bos = null;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        }
        finally {
            if (bos != null) {
                try {
                    //flush and close the BufferedOutputStream
                    bos.flush();
                    bos.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.d("FileUtils", "Exception: " + e.getMessage());
                }
            }
        }

        return true;
    }

    /**
     * Returns the whole file content, or null when the file is missing, too large, incompletely
     * read, or when reading throws.
     */
    private static byte[] readBytesFromFile(String filePath) {
        final File file = new File(filePath);
        return readBytesFromFile(file);
    }

    /**
     * Reads bytes from a file in a byte[].
     * @param file the file to read, not null
     * @return the bytes of the file, null if error occurred
     */
    private static byte[] readBytesFromFile(File file) {
        byte[] bytes = null;

        // Check we can read the File
        if (!isReadableFile(file)) {
            return bytes;
        }

        try
        {
            // Open file
            int len = (int) file.length();
            bytes = new byte[len];
            InputStream is = new FileInputStream(file);

            int r = 0;
            int n = 0;
            // Read in the bytes
            while ((r < len) && ((n = is.read(bytes, r, len - r)) >= 0)) {
                r += n;
            }
            is.close();
            // Check we read in all the data
            if (r != len) {
                bytes = null;
                // The exception is caught just below, so the caller only ever sees null for a
                // short read.
                throw new IOException("Could not completely read file " + file.getName());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("FileUtils", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FileUtils", "IOException: " + e.getMessage());
        }

        return bytes;
    }

    /**
     * Check that we can read the data from a file.
     * @param file the file to check, not null
     * @return true if method can read from the file, false otherwise
     */
    private static boolean isReadableFile(File file) {
        // Checks only existence and size; permission problems show up later as exceptions inside
        // readBytesFromFile.
        if (!isFileExists(file)) {
            return false;
        }

        try
        {
            // Check file size is not greater than max allowed signed integer
            long size = file.length();
            if (size > Integer.MAX_VALUE) {
                // The throw is caught right away, so it serves only to print the message before
                // returning false.
                throw new IOException("Could not completely read file " +
                        file.getName() + " as it is too long (" + size + " bytes, max supported " +
                        Integer.MAX_VALUE + ").");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Check that the file is exist.
     * @param file info about the file to check, not null
     * @return true if the file is exist on the device file system, false otherwise
     */
    private static boolean isFileExists(File file) {
        // A null file counts as missing rather than throwing.
        if (file == null) {
            return false;
        }

        return file.exists();
    }
}
