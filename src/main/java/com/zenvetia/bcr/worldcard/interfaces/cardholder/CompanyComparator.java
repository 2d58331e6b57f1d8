package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/*
 CompanyComparator.
 By the Company property of the CardModel to sort, A ~ Z.
 If the Company property to null or a string of 0 length, will treat it as an empty string.
 */
public class CompanyComparator implements Comparator<CardModel> {

  /**
   * Blank companies sort after named ones. A blank company is set to "" on the card as a side
   * effect.
   */
  @Override
  public int compare(CardModel c1, CardModel c2) {
	if (c1 == c2) {
	  // equal
	  return 0;
	}
	else if ((c1 == null) && (c2 != null)) {
	  if ((c2.mDisplayCompany == null) || (c2.mDisplayCompany.length() == 0)) {
		return 0; // equal
	  } else {
		return 1;
	  }
	}
	else if ((c2 == null) && (c1 != null)) {
	  if ((c1.mDisplayCompany == null) || (c1.mDisplayCompany.length() == 0)) {
		return 0; // equal
	  } else {
		return -1;
	  }
	}
	else if ((c1 != null) && ((c1.mDisplayCompany == null) || (c1.mDisplayCompany.length() == 0))) {
	  c1.mDisplayCompany = "";
	  if ((c2 != null) && ((c2.mDisplayCompany == null) || (c2.mDisplayCompany.length() == 0))) {
		c2.mDisplayCompany = "";
		return 0; // equal
	  } else {
		return 1;
	  }
	}
	else if ((c2 != null) && ((c2.mDisplayCompany == null) || (c2.mDisplayCompany.length() == 0))) {
	  c2.mDisplayCompany = "";
	  return -1;
	}
	
	// Compared ignoring case, so "acme" and "ACME" are equal.
	int i = c1.mDisplayCompany.compareToIgnoreCase(c2.mDisplayCompany);
	
	if (i > 0) {
	  return 1;
	} else if (i < 0) {
	  return -1;
	}
	
	// c1 == c2
	return 0;
  }

}
