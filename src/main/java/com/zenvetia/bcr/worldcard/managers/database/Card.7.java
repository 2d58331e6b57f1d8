package com.zenvetia.bcr.worldcard.managers.database;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Handle most operation for DB table 'Cards'.
 */

public class Card extends DatabaseBase {
	
	/**
	 * Walks a list of cards and groups those whose email keys match. Needs at least one card,
	 * since cards.get(0) throws on an empty list. Entries are removed from 'cards' as they are
	 * grouped, and each group added to 'duplicates' starts with the card it was compared against.
	 */
	private static void duplicateNameCards(ArrayList<CardModel> cards, ArrayList<ArrayList<CardModel>> duplicates){
		while (true) {
		    CardModel compCard = cards.get(0);
		    ArrayList<CardModel> templist = new ArrayList<CardModel>();
		    boolean removeDup = false;

		    for (int i = 1; i < cards.size(); i++) {
		       CardModel srcCard = cards.get(i);
		       boolean similar = false;
		
		       // Group 0 holds the email fields. A card with none of them never counts as similar
		       // here.
		       if (compCard.mNormalizedFields.get(0).size() > 0) {
		    	   String compmNormalizedEmail = "|";
		           for (CardFieldModel field:compCard.mNormalizedFields.get(0)) {
			           // The key takes mData[1] and mData[3], skips mData[2], and tags each part
			           // with its index. For example, mData[1]="a" and mData[3]="b.com" give
			           // "|1A3B.COM|". The case is folded so the match ignores case.
			           for (int count = 1; count <= 3; count++) {
			        	   if (StringUtil.isValid(field.mData[count]) && count != 2)
			        		   compmNormalizedEmail += String.valueOf(count) + StringUtil.filterNull(field.mData[count]).toUpperCase();
			           }
			           compmNormalizedEmail += "|";
		           }
		
		           if (compmNormalizedEmail.length() > 1) {
		               // Every email key of srcCard must appear in compCard's keys. The first one
		               // that does not clears 'similar' and stops the check.
		               for (CardFieldModel field:srcCard.mNormalizedFields.get(0)) {
		            	   String similarity = "|";
		                   for (int count = 1; count <= 3; count++) {
		                	   if (StringUtil.isValid(field.mData[count]) && count != 2) 
		                		   similarity += String.valueOf(count) + StringUtil.filterNull(field.mData[count]).toUpperCase();
		                   }
		                   similarity += "|";
		                   // The '|' delimiters on both sides make this match a whole key, not a
		                   // substring of one.
		                   if (similarity.length() > 1 && compmNormalizedEmail.contains(similarity)) {
		                       similar = true;
		                   } else {
		                	   similar = false;
		                	   break;
		                   }
		               }
		           }
		       }
		       if(similar){
		    	   // A card with the same ID as compCard is never added to its own group.
		    	   if (!srcCard.mID.equalsIgnoreCase(compCard.mID)) {
		               boolean exist = false;
		               for(int tmpIdx = 0; tmpIdx < templist.size(); tmpIdx++) {
		            	   CardModel card = templist.get(tmpIdx);
		                   if (card.mID.equalsIgnoreCase(srcCard.mID)) {
		                       exist = true;
		                       break;
		                   }
		               }
		
		               if (!exist) {
		                   templist.add(srcCard);
		               }
		
		               removeDup = true;
		           }
		       }else{ //The cards are quite different, skip the rest.
		    	   // The scan stops at the first non-matching card whose display name differs, so
		    	   // only cards right after compCard that share its display name are passed over.
		    	   // This depends on the order the caller gives 'cards'.
		    	   if(srcCard.mDisplayName.compareToIgnoreCase(compCard.mDisplayName) != 0){
		    		   break;
		    	   }
		       }            
		    }
		
		    if (removeDup) {
		        templist.add(0, compCard);
		        duplicates.add(templist);
		        // Remove them from list 'cards'.
		        for(int tmpIdx = 0; tmpIdx < templist.size(); tmpIdx++) {
		        	CardModel card = templist.get(tmpIdx);
		            cards.remove(card);
		        }
		        for(int tmpIdx = 0; tmpIdx < templist.size(); tmpIdx++) {
		        	CardModel notrmlizedCard = templist.get(tmpIdx);
		        	ArrayList<CardModel> removelist = new ArrayList<CardModel>();
		        	for(CardModel listCard:cards){
		        		if(notrmlizedCard.mID.compareToIgnoreCase(listCard.mID) == 0){
		        			removelist.add(listCard);
		        		}
		        	}
		        	cards.removeAll(removelist);
		        }
		    } else {
		        // Nothing matched, so the head card is dropped. Each round removes at least one
		        // entry, which keeps the loop finite.
		        cards.remove(0);
		    }
		    
		    // A single card left over cannot form a group.
		    if(cards.size() <= 1){
		    	break;
		    }

		}
		
	}
	
	/**
	 * Groups cards that pass the email check and then match on cell phone, phone or name. Group 0
	 * is email, 1 is phone, 2 is cell phone and 3 is name. It needs a non-empty list and consumes
	 * 'cards' the same way duplicateNameCards does.
	 */
	private static void duplicateCards(ArrayList<CardModel> cards, ArrayList<ArrayList<CardModel>> duplicates){
         while (true) {
             CardModel compCard = cards.get(0);
             ArrayList<CardModel> templist = new ArrayList<CardModel>();
             boolean removeDup = false;

             for (int i = 1; i < cards.size(); i++) {
            	 CardModel srcCard = cards.get(i);
                 boolean bEmail = false; //true means email are the same.
                 boolean bCellphone = false;
                 boolean bPhone = false; 
                 boolean bName = false; 
                 // compare email
                 if (compCard.mNormalizedFields.get(0).size() > 0) {
                	 String compmNormalizedEmail = "|";
                     for(int idx = 0; idx < compCard.mNormalizedFields.get(0).size(); idx ++) {
                    	 CardFieldModel field = compCard.mNormalizedFields.get(0).get(idx);
                         for (int count = 1; count <= 3; count++) {
                      	   if (StringUtil.isValid(field.mData[count]) && count != 2)
                      		   compmNormalizedEmail += String.valueOf(count) + StringUtil.filterNull(field.mData[count]).toUpperCase();
                         }
                         compmNormalizedEmail += "|";
                     }
     
                     if (compmNormalizedEmail.length() > 1) {
                    	 boolean similar = false;
                    	 for(int idx = 0; idx < srcCard.mNormalizedFields.get(0).size(); idx ++) {
                    		 CardFieldModel field = srcCard.mNormalizedFields.get(0).get(idx);
                             String similarity = "|";
                             for (int count = 1; count <= 3; count++) {
                          	   if (StringUtil.isValid(field.mData[count]) && count != 2) 
                          		   similarity += String.valueOf(count) + StringUtil.filterNull(field.mData[count]).toUpperCase();
                             }
                             similarity += "|";
                             if (similarity.length() > 1 && compmNormalizedEmail.contains(similarity))
                                 similar = true;
                             else {
                            	 similar = false;
                            	 break;
                             }
                         }
                         bEmail = similar;
                     }
                 } else 
                     bEmail = (srcCard.mNormalizedFields.get(0).size() == 0); 
   
                 if (bEmail) {
                	 // cleared once the cards are matched or told apart
                	 boolean bCompare = true;
                	 // This applies only when neither card has a cell phone or a phone. If the
                	 // names match here, bCompare is cleared and the later checks are skipped.
                	 if(compCard.mNormalizedFields.get(2).size() == 0 && compCard.mNormalizedFields.get(1).size() == 0 && srcCard.mNormalizedFields.get(2).size() == 0 && srcCard.mNormalizedFields.get(1).size() == 0 ){ //compare name if no cell phone number and no phone number for both cards.
		            	 String m1NormalizedName = "",m2NormalizedName = "";
		            	 for(CardFieldModel field:compCard.mNormalizedFields.get(3)){
		            		 m1NormalizedName = field.mData[1];
		            		 if(m1NormalizedName != null && m1NormalizedName.length() > 0){
		            			 m1NormalizedName += StringUtil.filterNull(m1NormalizedName).toUpperCase();
		            		 }
		            	 } 
		            	 for(CardFieldModel field:srcCard.mNormalizedFields.get(3)){
		            		m2NormalizedName = field.mData[1];
		            		 if(m2NormalizedName != null && m2NormalizedName.length() > 0){
		            			 m2NormalizedName += StringUtil.filterNull(m2NormalizedName).toUpperCase();
		            		 }
		            	 }
		            	 if(m1NormalizedName == m2NormalizedName || ( m1NormalizedName != null && m1NormalizedName.length() == 0 && m2NormalizedName != null && m2NormalizedName.length() == 0 )){
		            		 bName = true;
		            		 bCompare = false;
		            	 }
                	 }
                	 // compare cell phone number
                	 if(bCompare && compCard.mNormalizedFields.get(2).size() > 0){
                		 String m1NormalizedCellPhoneNumber = "|";
		            	 for(int m1Idx = 0; m1Idx < compCard.mNormalizedFields.get(2).size(); m1Idx ++){
		            		 CardFieldModel field1 = compCard.mNormalizedFields.get(2).get(m1Idx);
		            		 m1NormalizedCellPhoneNumber += StringUtil.filterNull(field1.mValue).toUpperCase() + "|";
		            	 }
		            	 // With the delimiters, a blank value yields "||", which is 2 characters,
		            	 // so a length above 2 means at least one value is non-blank.
		            	 if(m1NormalizedCellPhoneNumber.length() > 2){
		            		 for(int m2Idx = 0; m2Idx < srcCard.mNormalizedFields.get(2).size(); m2Idx ++ ){
		            			 String m2NormalizedCellPhoneNumber = "|" + StringUtil.filterNull(srcCard.mNormalizedFields.get(2).get(m2Idx).mValue).toUpperCase() + "|";
		            			 // For example, "|0912|" matches inside "|0800|0912|" only as a
		            			 // whole number between delimiters.
		            			 if(m2NormalizedCellPhoneNumber.length() > 2 && m1NormalizedCellPhoneNumber.contains(m2NormalizedCellPhoneNumber))  {
		            				 bCellphone = true;
		            				 bCompare = false;
		            				 break;
		            			 }
		            		 }
		            		 // cell phone numbers exist but none of them matches
		            		 if(srcCard.mNormalizedFields.get(2).size() > 0 && !bCellphone){
		            			 bCompare = false;
		            		 }
		            	 }
                	 }
                	 
                	 if(bCompare){
                		 // compare phone number
                		 if(compCard.mNormalizedFields.get(1).size() > 0 && !bCellphone){
                			 String m1NormalizedPhone = "|";
                			 for(int m1Idx = 0; m1Idx < compCard.mNormalizedFields.get(1).size(); m1Idx ++){
                				 CardFieldModel field1 = compCard.mNormalizedFields.get(1).get(m1Idx);
                				 m1NormalizedPhone += StringUtil.filterNull(field1.mValue).toUpperCase() + "|";
                			 }
                			 if(m1NormalizedPhone.length() > 2){
                				 for(int m2Idx = 0; m2Idx < srcCard.mNormalizedFields.get(1).size(); m2Idx ++ ){
                					 String m2NormalizedPhone = "|" + StringUtil.filterNull(srcCard.mNormalizedFields.get(1).get(m2Idx).mValue).toUpperCase() + "|";
                					 if(m2NormalizedPhone.length() > 2 && m1NormalizedPhone.contains(m2NormalizedPhone))  {
                						 bPhone = true;
                						 break;
                					 }
                				 }
                			 }
                		 }
                		 
                		 // compare name
                		 if(compCard.mNormalizedFields.get(3).size() > 0 && !bPhone && !bCellphone){
                			 String m1NormalizedName = "|";
                			 for(int m1Idx = 0; m1Idx < compCard.mNormalizedFields.get(3).size(); m1Idx ++){
                				 CardFieldModel field = compCard.mNormalizedFields.get(3).get(m1Idx);
                				 m1NormalizedName += StringUtil.filterNull(field.mData[1]).toUpperCase() + "|";
                			 }
                			 if(m1NormalizedName.length() > 2){
                				 for(int m2Idx = 0; m2Idx < srcCard.mNormalizedFields.get(3).size(); m2Idx ++){
                					 String m2NormalizedName = "|" + StringUtil.filterNull(srcCard.mNormalizedFields.get(3).get(m2Idx).mData[1]).toUpperCase() + "|";
                					 if(m2NormalizedName.length() > 2 && m1NormalizedName.contains(m2NormalizedName)) {
                						 bName = true;
                						 break;
                					 }
                				 }
                			 }
                		 }
                	 }
                	 
                    // Any one of these matches is enough to group srcCard with compCard.
                    if(bCellphone || bName || bPhone) {
	                    if(!srcCard.mID.equalsIgnoreCase(compCard.mID)) {
	                        boolean exist = false;
	                        for(int idx = 0; idx < templist.size(); idx ++) {
	                        	CardModel tmpCard = templist.get(idx);
	                            if (tmpCard.mID.equalsIgnoreCase(srcCard.mID)) {
	                                exist = true;
	                                break;
	                            }
	                        }
	
	                        if (!exist) {
	                            templist.add(srcCard);
	                        }
	                        removeDup = true;
	                    }
                    }
                } else{ //The cards are quite different, skip the rest.
                	// As in duplicateNameCards, this early stop depends on cards with the same
                	// display name sitting right after compCard.
                	if(srcCard.mDisplayName.compareToIgnoreCase(compCard.mDisplayName) != 0){
	                	 break;
                	}
                }
             }

             if (removeDup) {
                 templist.add(0, compCard);
                 duplicates.add(templist);
                 // Remove them from list 'cards'.
                 for(int idx = 0; idx < templist.size(); idx ++) {
                 	CardModel card = templist.get(idx);
                     cards.remove(card);
                 }
                 for(int idx = 0; idx < templist.size(); idx ++) {
                	 CardModel notrmlizedCard = templist.get(idx);
                 	ArrayList<CardModel> removelist = new ArrayList<CardModel>();
                 	for(CardModel listCard:cards){
                 		if(notrmlizedCard.mID.compareToIgnoreCase(listCard.mID) == 0){
                 			removelist.add(listCard);
                 		}
                 	}
                 	cards.removeAll(removelist);
                 }
             } else {
                 cards.remove(0);
             }
             
             if(cards.size() <= 1){
             	break;
             }

         }
         
	}
	
	/**
	 * Groups cards whose sorted field strings are equal, ignoring case. Lists with fewer than two
	 * cards are left untouched.
	 */
	private static void duplicateOtherCards(ArrayList<CardModel> cards, ArrayList<ArrayList<CardModel>> duplicates){
		if(cards.size() > 1){			
	    	//pre-sort by field
	    	for(CardModel card:cards){
	    		// Each card's mFieldString is overwritten here, and the comparator below relies on
	    		// it.
	    		card.mFieldString = sortFieldString(card);
	    	}
	    	// Empty or null field strings sort to the end, and the comparator turns a null
	    	// mFieldString into "" as it goes. Because of that, the null branch of the loop below
	    	// only sees cards that were never compared.
	    	Collections.sort(cards, new Comparator<CardModel>(){
	    		public int compare(CardModel c1, CardModel c2){
	    			if(c1 == c2) return 0;
	    	        if(c1 == null && c2 != null) {
	    	        	if(c2.mFieldString != null && c2.mFieldString.length() != 0)
	    	        		return 1;
	    	        	else
	    	        		return 0;
	    	        }
	    	        if(c2 == null && c1 != null) {
	    	        	if(c1.mFieldString != null && c1.mFieldString.length() != 0)
	    	        		return -1;
	    	        	else
	    	        		return 0;
	    	        }
	    			if(c1 != null && (c1.mFieldString == null || c1.mFieldString.length() == 0)) {
	    				c1.mFieldString = "";
	    				if(c2 != null && (c2.mFieldString == null || c2.mFieldString.length() == 0)){
	    					c2.mFieldString = "";
		        			return 0;
	    				}
	        			else
	        				return 1;
	    			}
	    			
	    			if(c2 != null && (c2.mFieldString == null || c2.mFieldString.length() == 0)) {
	    				c2.mFieldString = "";
	        			return -1;
	    			}
	    			
	    			return c1.mFieldString.compareToIgnoreCase(c2.mFieldString);
	    			       	
	    		}
	    	});
	    	
	    	// Every pass removes compCard, either by itself or as part of its group, so the loop
	    	// always ends with 'cards' empty.
	    	while(cards.size() > 0){
				boolean removeDup = false;
				ArrayList<CardModel> templist = new ArrayList<CardModel>();
				CardModel compCard = cards.get(0);
				if(compCard != null && compCard.mFieldString != null){
					//Card Fields: Compare with All Other Cards, Add to templist
					for (int count = 1; count < cards.size(); count++){
						CardModel tempCard = cards.get(count);
						
						//check if all fields are dup
						if(tempCard != null && tempCard.mFieldString != null
								&& compCard.mFieldString.equalsIgnoreCase(tempCard.mFieldString)){
							templist.add(tempCard);
							removeDup=true;
						}
					}
				}else{
					for (int count = 1; count < cards.size(); count++){
						CardModel tempCard = cards.get(count);
						// This compares references, so only cards whose mFieldString is also null
						// are grouped with a null compCard.
						if(tempCard != null && tempCard.mFieldString == compCard.mFieldString){
							templist.add(tempCard);
							removeDup=true;
						}
					}
				}
				//Start Process Duplicate List
				if (removeDup){
					templist.add(0, compCard);
					duplicates.add(templist);
					for(int idx = 0; idx < templist.size(); idx ++) {
						CardModel card = templist.get(idx);
						// Remove from this method parameter 'cards'.
						cards.remove(card);
					}
				}
				else{
					cards.remove(compCard);
				}
	    	}
		}
	}
    
	/**
	 * This method is used for sorting card fields
	 * 
	 **/
	public static String sortFieldString(CardModel card){
		String result = "";
		if(card!=null){
			ArrayList<String> sortList = new ArrayList<String>();
			for(CardFieldModel cfm:card.mNormalizedFields.get(3)){
				// For name fields (group 3), only mData[2], mData[4] and mData[6] count, each
				// prefixed with the field type. Empty parts are skipped.
				String mStr1 = cfm.mType + cfm.mData[2];
				if(cfm.mData[2]!=null && cfm.mData[2].length()>0){
					sortList.add(mStr1);
				}
				mStr1 = cfm.mType + cfm.mData[4];
				if(cfm.mData[4]!=null && cfm.mData[4].length()>0){
					sortList.add(mStr1);
				}
				mStr1 = cfm.mType + cfm.mData[6];
				if(cfm.mData[6]!=null && cfm.mData[6].length()>0){
					sortList.add(mStr1);					
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(4)){
				// Groups 4 to 8 key on type, subtype and value. Groups 9 to 11 key on type and
				// value only. An entry is added only when mValue is non-empty.
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(5)){
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(6)){
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(7)){
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(8)){
				String mStr1 = cfm.mType + cfm.mSubtype + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(9)){
				String mStr1 = cfm.mType + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(10)){
				String mStr1 = cfm.mType + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			for(CardFieldModel cfm:card.mNormalizedFields.get(11)){
				String mStr1 = cfm.mType + cfm.mValue;
				if(cfm.mValue!=null && cfm.mValue.length()>0){
					sortList.add(mStr1);
				}
			}
			if(sortList.size()>0){
				// The entries are sorted case-sensitively so that two cards holding the same
				// fields in a different order give the same string. For example, entries "Bx" and
				// "Ay" join as "AyBx" on both cards.
				Collections.sort(sortList,new Comparator<String>(){
					public int compare(String lhs, String rhs){
						return lhs.compareTo(rhs);
					}
				});
				Iterator<String> iterator = sortList.iterator();
				while(iterator.hasNext()){
					result += iterator.next();
				}
			}
		}
		return result;
	}	
}
