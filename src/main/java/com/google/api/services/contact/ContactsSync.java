/*
 * Moves contacts and contact groups between the app's ContactInfo model and a Google Contacts
 * account through the GData ContactsService. A caller first gets a service from authenticateId or
 * setAuthToken. The paged query methods then build small sync tables holding self link, ETag, edit
 * time, image id and delete flag, for comparison with local data. Full records pass through two
 * mirror converters: setContactEntry turns a ContactInfo into a ContactEntry for createContact and
 * updateContact, and parserContactEntry turns a fetched entry back, relying on shared numeric type
 * codes and bracketed key tags such as [ciid], [fci] and [fn2]. Photos are uploaded or deleted as
 * separate ETag-guarded requests against the entry's photo link, polled until the server settles.
 */
package com.google.api.services.contact;

import android.content.Context;
import android.util.Log;

import com.google.api.services.model.PPContactEntry;
import com.google.api.services.model.SyncEntry;
import com.google.gdata.client.Query;
import com.google.gdata.client.Service;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.Category;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Extension;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.Birthday;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.Event;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.contacts.Hobby;
import com.google.gdata.data.contacts.Nickname;
import com.google.gdata.data.contacts.Relation;
import com.google.gdata.data.contacts.UserDefinedField;
import com.google.gdata.data.contacts.Website;
import com.google.gdata.data.extensions.AdditionalName;
import com.google.gdata.data.extensions.City;
import com.google.gdata.data.extensions.Country;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.ExtendedProperty;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Im;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.NamePrefix;
import com.google.gdata.data.extensions.NameSuffix;
import com.google.gdata.data.extensions.OrgDepartment;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.OrgTitle;
import com.google.gdata.data.extensions.Organization;
import com.google.gdata.data.extensions.PhoneNumber;
import com.google.gdata.data.extensions.PostCode;
import com.google.gdata.data.extensions.Region;
import com.google.gdata.data.extensions.Street;
import com.google.gdata.data.extensions.StructuredPostalAddress;
import com.google.gdata.data.extensions.When;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.InvalidEntryException;
import com.google.gdata.util.PreconditionFailedException;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.ServiceForbiddenException;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Holds no state besides the page-size constant, so everything shared between calls lives in the
 * ContactsService each method receives. authenticateId, setAuthToken and downloadContactsSyncTable
 * need an instance; the rest are static.
 */
public class ContactsSync
{	
	/**
	 * Page size for the contact feeds and the partial group feed, and also the stride for the
	 * 1-based start index. A page that returns fewer entries than this ends the paging loop.
	 */
	public final static int MAX_RESULT = 1000;
	
	/**
	 * Builds a fresh service and applies the same millisecond value to both the connect and the
	 * read timeout before logging in with account and password. Any exception during setup or
	 * login is printed and turns the result into null, so null is the caller's only failure
	 * signal.
	 */
	public ContactsService authenticateId(String ID, String password, int timeOutMS)
	{
		ContactsService gService = null;
		
		try 
		{			
			gService = new ContactsService("zenvetia_contact_sync");
			gService.setConnectTimeout(timeOutMS);
			gService.setReadTimeout(timeOutMS);
			
			// set user credentials
			gService.setUserCredentials(ID, password);
		}	
		catch (Exception e)
		{
			e.printStackTrace();
			// Drops the partly configured service so a caller cannot go on using one whose login
			// failed.
			gService = null;
		}
		return gService;
	}
	
	/**
	 * Same setup as authenticateId, but authorises with an AuthSub token instead of a password.
	 * The catch block does not reset gService, so a service created before a failure is still
	 * returned.
	 */
	public ContactsService setAuthToken(String authToken, int timeOutMS)
	{
		ContactsService gService = null;
		
		try 
		{			
			gService = new ContactsService("zenvetia_contact_sync");
			gService.setConnectTimeout(timeOutMS);
			gService.setReadTimeout(timeOutMS);
			
			gService.setAuthSubToken(authToken);
		}	
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return gService;
	}
	
	/**
	 * Walks the whole default contact feed page by page and turns every entry into a
	 * ContactSyncInfo row: self link as contact ID, ETag, edited time and, when present, the
	 * card-image id. No showdeleted parameter is sent here, unlike queryPartialContactsSyncTable,
	 * and every row is marked not deleted.
	 */
	public static ArrayList<ContactSyncInfo> queryAllContactsSyncTable(ContactsService aService) throws ServiceException, IOException
	{
		URL aResultFeedUrl = new URL("https://www.google.com/m8/feeds/contacts/default/full");
		Query aMyQuery;
		ContactFeed aResultFeed;
		
		aMyQuery = new Query(aResultFeedUrl);
		// Asks for MAX_RESULT entries per page; the loop below relies on a short page meaning the
		// feed is exhausted.
		aMyQuery.setMaxResults(MAX_RESULT);
		int iCount = 0;
		ArrayList<ContactSyncInfo> aArray = new ArrayList<ContactSyncInfo>();
		
		do
		{
			// Start index is 1-based. Page 0 asks from entry 1, page 1 from 1001, page 2 from
			// 2001, so consecutive pages neither overlap nor leave gaps.
			aMyQuery.setStartIndex(MAX_RESULT * iCount + 1);
		
			// Send the request and receive the response:
			aResultFeed = aService.getFeed(aMyQuery, ContactFeed.class);

			for (ContactEntry aEntry : aResultFeed.getEntries()) 
			{
				ContactSyncInfo aSyncInfo = new ContactSyncInfo();
				
				// Finds the first extended property whose name exactly equals the image-id key
				// that setContactEntry writes. A null name is skipped before equals is called, so
				// such a property cannot throw.
				ExtendedProperty aIDProperty = null;
			    for (ExtendedProperty property : aEntry.getExtendedProperties()) 
			    {
			    	if (property.getName() == null)
			    		continue;
			    	
			    	if (property.getName().equals("CardImageID[ciid]") == false)
			    		continue;
			    
			    	aIDProperty = property;
			    	break;
			    }
				
			    if (aIDProperty != null)
			    {
			    	if (aIDProperty.getValue() != null)
			    	{
			    		// Copied only when the property exists and has a non-null value; other
			    		// entries leave the row's image info untouched.
			    		aSyncInfo.setImageInfo(aIDProperty.getValue());
			    	}
			    }
				
				aSyncInfo.setIsDelete(false);
				// The self link href serves as the contact ID that queryContact and updateContact
				// later fetch. Those methods switch it to https first.
				aSyncInfo.setContactID(aEntry.getSelfLink().getHref());
				aSyncInfo.setContactETag(aEntry.getEtag());
				aSyncInfo.setModifiedTime(aEntry.getEdited());
				aArray.add(aSyncInfo);
			}
			// Paging continues only while the page just read was exactly full. For example, 2,350
			// contacts give pages of 1000, 1000 and 350 and then stop. Exactly 2,000 contacts cost
			// a third request that returns zero entries.
			iCount++;
		} while (aResultFeed.getEntries().size() == MAX_RESULT);
		return aArray;
	}
	
	/**
	 * Same paging and row building as queryAllContactsSyncTable, but limited to entries changed
	 * since aLastSyncTime and including removed contacts. The caller thus receives only the delta
	 * since the last sync, deletions included.
	 */
	public static ArrayList<ContactSyncInfo> queryPartialContactsSyncTable(ContactsService aService, DateTime aLastSyncTime) throws ServiceException, IOException
	{
		URL aResultFeedUrl = new URL("https://www.google.com/m8/feeds/contacts/default/full");
        Query aMyQuery;
        ContactFeed aResultFeed;

        aMyQuery = new Query(aResultFeedUrl);
        aMyQuery.setMaxResults(MAX_RESULT);
        // updated-min narrows the feed to changes since the last sync. showdeleted=true makes the
        // server also return entries for removed contacts, which the delete flag below then marks.
        aMyQuery.setUpdatedMin(aLastSyncTime);
        aMyQuery.setStringCustomParameter("showdeleted", "true");
        int iCount = 0;
        ArrayList<ContactSyncInfo> aArray = new ArrayList<ContactSyncInfo>();
        
        do
        {
        	aMyQuery.setStartIndex(MAX_RESULT * iCount + 1);
        
        	// Send the request and receive the response:
        	aResultFeed = aService.getFeed(aMyQuery, ContactFeed.class);

        	for (ContactEntry aEntry : aResultFeed.getEntries()) 
        	{
        		ContactSyncInfo aSyncInfo = new ContactSyncInfo();
        		
        		ExtendedProperty aIDProperty = null;
			    for (ExtendedProperty property : aEntry.getExtendedProperties()) 
			    {
			    	if (property.getName() == null)
			    		continue;
			    	
			    	if (property.getName().equals("CardImageID[ciid]") == false)
			    		continue;
			    
			    	aIDProperty = property;
			    	break;
			    }
				
			    if (aIDProperty != null)
			    {
			    	if (aIDProperty.getValue() != null)
			    	{
			    		aSyncInfo.setImageInfo(aIDProperty.getValue());
			    	}
			    }
				
				// An entry counts as deleted only when it carries a deleted element whose local
				// name equals deleted, ignoring case. Every other entry is flagged false, so plain
				// edits are never mistaken for removals.
				if (aEntry.getDeleted() != null && aEntry.getDeleted().getExtensionLocalName().compareToIgnoreCase("deleted") == 0)
					aSyncInfo.setIsDelete(true);
				else
					aSyncInfo.setIsDelete(false);
					
				aSyncInfo.setContactID(aEntry.getSelfLink().getHref());
				aSyncInfo.setContactETag(aEntry.getEtag());
				aSyncInfo.setModifiedTime(aEntry.getEdited());
				aArray.add(aSyncInfo);
			}
        	iCount++;
        } while (aResultFeed.getEntries().size() == MAX_RESULT);
        return aArray;
	}
	
	/**
	 * Runs the same full-feed paging as queryAllContactsSyncTable but returns a map keyed by each
	 * entry's Atom id, so the caller can look a contact up directly. The row's contact ID is still
	 * the self link, and this method never calls setIsDelete.
	 */
	public HashMap<String, ContactSyncInfo> downloadContactsSyncTable(ContactsService aService) throws ServiceException, IOException
	{
		HashMap<String, ContactSyncInfo> aHash = new HashMap<String, ContactSyncInfo>();
		
		URL aResultFeedUrl = new URL("https://www.google.com/m8/feeds/contacts/default/full");
        Query aMyQuery;
        ContactFeed aResultFeed;

        aMyQuery = new Query(aResultFeedUrl);
        aMyQuery.setMaxResults(MAX_RESULT);
        int iCount = 0;
        
        do
        {
        	aMyQuery.setStartIndex(MAX_RESULT * iCount + 1);
        
        	// Send the request and receive the response:
        	aResultFeed = aService.getFeed(aMyQuery, ContactFeed.class);

        	for (ContactEntry aEntry : aResultFeed.getEntries()) 
        	{
        		ContactSyncInfo aSyncInfo = new ContactSyncInfo();
        		
        		ExtendedProperty aIDProperty = null;
			    for (ExtendedProperty property : aEntry.getExtendedProperties()) 
			    {
			    	if (property.getName() == null)
			    		continue;
			    	
			    	if (property.getName().equals("CardImageID[ciid]") == false)
			    		continue;
			    
			    	aIDProperty = property;
			    	break;
			    }
				
			    if (aIDProperty != null)
			    {
			    	if (aIDProperty.getValue() != null)
			    	{
			    		aSyncInfo.setImageInfo(aIDProperty.getValue());
			    	}
			    }
			    
				aSyncInfo.setContactID(aEntry.getSelfLink().getHref());
				aSyncInfo.setContactETag(aEntry.getEtag());
				aSyncInfo.setModifiedTime(aEntry.getEdited());
				// HashMap.put replaces any earlier row with the same key, so for a repeated id
				// only the last entry read is kept.
				aHash.put(aEntry.getId(), aSyncInfo);
			}
        	iCount++;
        } while (aResultFeed.getEntries().size() == MAX_RESULT);
        return aHash;
	}

	/**
	 * Fetches one contact by its stored ID and converts it with parserContactEntry. Request
	 * failures propagate as exceptions; null comes back only when getEntry itself yields null.
	 */
	public static ContactInfo queryContact(ContactsService aService, String aContactID) throws ServiceException, IOException
	{
		Log.i("SyncDebug20200312", "queryContact a aContactID=" + aContactID);
		// String.replace swaps every occurrence of http: for https:, so an ID stored with an http
		// scheme is requested over https.
		aContactID = aContactID.replace("http:", "https:");		
		Log.i("SyncDebug20200312", "queryContact b aContactID=" + aContactID);
		
		ContactEntry aContactEntry = aService.getEntry(new URL(aContactID), ContactEntry.class);
		if (aContactEntry != null)
		{
			ContactInfo aContactInfo = parserContactEntry(aContactEntry);
			return aContactInfo;
		}
		return null;
	}
	
	/**
	 * Builds a new ContactEntry from a ContactInfo one field group at a time. For names,
	 * organizations, phones, addresses, emails, URLs and IMs, the first item flagged mIsMain is
	 * written before the others and then removed from the list its getter returned, so the
	 * caller's ContactInfo may be changed. bIsEmpty tracks whether any content was written.
	 */
	private static ContactEntry setContactEntry(ContactInfo aContactInfo)
	{
		boolean bIsEmpty = true;
		
		ContactEntry aContactEntry = new ContactEntry();
	    // Carries the caller's ETag onto the entry. updateContact later replaces it with the
	    // server's current one before sending.
	    aContactEntry.setEtag(aContactInfo.getContactETag());
	    
	    ArrayList<ContactNameInfo> aNameArray = aContactInfo.getNameFields();
	    ContactNameInfo aMainNameInfo = null;
	    // Numbers the name slots. 1 means the structured Name is still free; once the main name is
	    // written it becomes 2, and each further name takes the next number.
	    int iCount = 1;
	    
	    if (aNameArray != null && aNameArray.size() > 0)
	    {
	    	for (ContactNameInfo aInfo : aNameArray)
	    	{
	    		// Only the first name flagged main is used. The break also ends the for-each
	    		// before the list is changed by the remove further down.
	    		if (aInfo.mIsMain == true)
	    		{
	    			aMainNameInfo = aInfo;
	    			break;
	    		}
	    	}
	    	
	    	if (aMainNameInfo != null)
	    	{
	    		Name aName = new Name();
	    		// getFullName(0) and the mFirst, mLast, mPrefix, mSuffix and mMiddle fields are
	    		// used here without null checks. A main name must therefore hold non-null strings,
	    		// empty when absent, or this throws NullPointerException.
	    		String aFullName = aMainNameInfo.getFullName(0);
	    		if (aFullName.length() > 0)
	    			aName.setFullName(new FullName(aFullName, aMainNameInfo.getFullNamePhonetic(0)));
	    		
	    		if (aMainNameInfo.mFirst.length() > 0)
	    			aName.setGivenName(new GivenName(aMainNameInfo.mFirst, aMainNameInfo.mFirstPhonetic));
	    		if (aMainNameInfo.mLast.length() > 0)
	    			aName.setFamilyName(new FamilyName(aMainNameInfo.mLast, aMainNameInfo.mLastPhonetic));
	    		if (aMainNameInfo.mPrefix.length() > 0)
	    			aName.setNamePrefix(new NamePrefix(aMainNameInfo.mPrefix));
	    		if (aMainNameInfo.mSuffix.length() > 0)
	    			aName.setNameSuffix(new NameSuffix(aMainNameInfo.mSuffix));
	    		if (aMainNameInfo.mMiddle.length() > 0)
	    			aName.setAdditionalName(new AdditionalName(aMainNameInfo.mMiddle, null));
	    		aContactEntry.setName(aName);
	    		
	    		// After the main name is removed, the loop below sees only secondary names. The
	    		// remove runs after the search loop has already broken out, so no
	    		// ConcurrentModificationException arises.
	    		aNameArray.remove(aMainNameInfo);
	    		iCount = 2;
	    	}
	    	
	    	// 把主要名片的資訊從Array中移除後，剩下的都存為自訂欄位
	    	for (ContactNameInfo aInfo : aNameArray)
	    	{
				Name aName = new Name();
	    		
	    		// If no name was flagged main, iCount is still 1 and the first secondary name
	    		// fills the structured Name instead.
	    		if (iCount == 1)
	    		{
	    			// 第一組名片資料
	    			String aFullName = aInfo.getFullName(0);
		    		if (aFullName.length() > 0)
		    			aName.setFullName(new FullName(aFullName, aInfo.getFullNamePhonetic(0)));
		    		if (aInfo.mFirst.length() > 0)
		    			aName.setGivenName(new GivenName(aInfo.mFirst, aInfo.mFirstPhonetic));
		    		if (aInfo.mLast.length() > 0)
		    			aName.setFamilyName(new FamilyName(aInfo.mLast, aInfo.mLastPhonetic));
		    		if (aInfo.mPrefix.length() > 0)
		    			aName.setNamePrefix(new NamePrefix(aInfo.mPrefix));
		    		if (aInfo.mSuffix.length() > 0)
		    			aName.setNameSuffix(new NameSuffix(aInfo.mSuffix));
		    		if (aInfo.mMiddle.length() > 0)
		    			aName.setAdditionalName(new AdditionalName(aInfo.mMiddle, null));
		    		
		    		aContactEntry.setName(aName);
	    		}
	    		else if(iCount <= 4)
	    		{
	    			// Slots 2 to 4 become user-defined fields whose keys end in a bracketed tag
	    			// holding the slot number; for example, slot 3's last name goes under Last
	    			// Name3[ln3]. Unlike the main name, each part is null-checked here, and only
	    			// non-empty parts are written.
	    			if (aInfo.mFirst != null && aInfo.mFirst.length() > 0)
	    			{
	    				// iCount fills both placeholders, once in the readable label and once in
	    				// the brackets. parserContactEntry matches only the bracketed tag, so the
	    				// label text can change but the tag must not.
	    				String aKey = String.format("First Name%d[fn%d]", iCount, iCount);
	    				UserDefinedField aDefinedField = new UserDefinedField();
	    				aDefinedField.setKey(aKey);
	    				aDefinedField.setValue(aInfo.mFirst);
	    				aContactEntry.addUserDefinedField(aDefinedField);
	    				bIsEmpty = false;
	    			}
	    			if (aInfo.mFirstPhonetic != null && aInfo.mFirstPhonetic.length() > 0)
	    			{
	    				String aKey = String.format("Phonetic First%d[pfn%d]", iCount, iCount);
	    				UserDefinedField aDefinedField = new UserDefinedField();
	    				aDefinedField.setKey(aKey);
	    				aDefinedField.setValue(aInfo.mFirstPhonetic);
	    				aContactEntry.addUserDefinedField(aDefinedField);
	    				bIsEmpty = false;
	    			}
	    			if (aInfo.mLast != null && aInfo.mLast.length() > 0)
	    			{
	    				String aKey = String.format("Last Name%d[ln%d]", iCount, iCount);
	    				UserDefinedField aDefinedField = new UserDefinedField();
	    				aDefinedField.setKey(aKey);
	    				aDefinedField.setValue(aInfo.mLast);
	    				aContactEntry.addUserDefinedField(aDefinedField);
	    				bIsEmpty = false;
	    			}
	    			if (aInfo.mLastPhonetic != null && aInfo.mLastPhonetic.length() > 0)
	    			{
	    				String aKey = String.format("Phonetic Last%d[pln%d]", iCount, iCount);
	    				UserDefinedField aDefinedField = new UserDefinedField();
	    				aDefinedField.setKey(aKey);
	    				aDefinedField.setValue(aInfo.mLastPhonetic);
	    				aContactEntry.addUserDefinedField(aDefinedField);
	    				bIsEmpty = false;
	    			}
	    			if (aInfo.mMiddle != null && aInfo.mMiddle.length() > 0)
	    			{
	    				String aKey = String.format("Middle Name%d[mn%d]", iCount, iCount);
	    				UserDefinedField aDefinedField = new UserDefinedField();
	    				aDefinedField.setKey(aKey);
	    				aDefinedField.setValue(aInfo.mMiddle);
	    				aContactEntry.addUserDefinedField(aDefinedField);
	    				bIsEmpty = false;
	    			}
	    			if (aInfo.mPrefix != null && aInfo.mPrefix.length() > 0)
	    			{
	    				String aKey = String.format("Prefix%d[pf%d]", iCount, iCount);
	    				UserDefinedField aDefinedField = new UserDefinedField();
	    				aDefinedField.setKey(aKey);
	    				aDefinedField.setValue(aInfo.mPrefix);
	    				aContactEntry.addUserDefinedField(aDefinedField);
	    				bIsEmpty = false;
	    			}
	    			if (aInfo.mSuffix != null && aInfo.mSuffix.length() > 0)
	    			{
	    				String aKey = String.format("Suffix%d[sf%d]", iCount, iCount);
	    				UserDefinedField aDefinedField = new UserDefinedField();
	    				aDefinedField.setKey(aKey);
	    				aDefinedField.setValue(aInfo.mSuffix);
	    				aContactEntry.addUserDefinedField(aDefinedField);
	    				bIsEmpty = false;
	    			}
	    		}
	    		
	    		// iCount advances for every secondary name, even one whose parts are all empty, so
	    		// slot numbers follow list order. A main name plus three others gives slots 2, 3
	    		// and 4; a fifth name reaches slot 5 and nothing is written for it.
	    		iCount++;
	    		// Any secondary name, written or not, counts as content and keeps the entry from
	    		// being treated as empty.
	    		bIsEmpty = false;
	    	}
	    }

	    {	// 单位
	    	// Organizations follow the main-first pattern: the main one is added first, then the
	    	// rest in list order. Every organization, main or not, gets the work rel.
	    	ArrayList<ContactOrganizationInfo> aArray = aContactInfo.getContactOrganizationInfo();
	    	if (aArray != null && aArray.size() > 0)
	    	{
	    		for (ContactOrganizationInfo aInfo : aArray)
	    		{
	    			if (aInfo.mIsMain == true)
	    			{
	    				Organization aOrg = new Organization();
	    				
	    				// Company phonetic is attached as the OrgName's yomi, so it is written
	    				// only when a company name exists. A phonetic without a company name is
	    				// dropped.
	    				if (aInfo.mCompany != null && aInfo.mCompany.length() > 0)
					    {
					    	OrgName aOrgName = new OrgName();
					    	aOrgName.setValue(aInfo.mCompany);
					    	if (aInfo.mCompanyPhonetic != null && aInfo.mCompanyPhonetic.length() > 0)
					    	{
					    		aOrgName.setYomi(aInfo.mCompanyPhonetic);
					    	}
					    	aOrg.setOrgName(aOrgName);
					    }

					    if (aInfo.mDepartment != null && aInfo.mDepartment.length() > 0)
					    {
					    	OrgDepartment aOrgDepartment = new OrgDepartment();
					    	aOrgDepartment.setValue(aInfo.mDepartment);
					    	aOrg.setOrgDepartment(aOrgDepartment);
					    }
					    
					    if (aInfo.mJobTitle != null && aInfo.mJobTitle.length() > 0)
					    {	
					    	OrgTitle aTitle = new OrgTitle();
					    	aTitle.setValue(aInfo.mJobTitle);
					    	aOrg.setOrgTitle(aTitle);
					    }

					    // The rel is always work regardless of the ContactOrganizationInfo's
					    // contents, so parserContactEntry reads no type back for organizations.
					    aOrg.setRel("http://schemas.google.com/g/2005#work");
				    	aContactEntry.addOrganization(aOrg);
				    	
				    	// Removing and then breaking at once keeps the for-each from advancing
				    	// over a changed list, which would otherwise throw
				    	// ConcurrentModificationException.
				    	aArray.remove(aInfo);
				    	break;
	    			}
	    		}
	    		
	    		for (ContactOrganizationInfo aInfo : aArray)
	    		{
     		    	Organization aOrg = new Organization();
     		    	
     		    	if (aInfo.mCompany != null && aInfo.mCompany.length() > 0)
				    {
				    	OrgName aOrgName = new OrgName();
				    	aOrgName.setValue(aInfo.mCompany);
				    	if (aInfo.mCompanyPhonetic != null && aInfo.mCompanyPhonetic.length() > 0)
				    	{
				    		aOrgName.setYomi(aInfo.mCompanyPhonetic);
				    	}
				    	aOrg.setOrgName(aOrgName);
				    }

				    if (aInfo.mDepartment != null && aInfo.mDepartment.length() > 0)
				    {
				    	OrgDepartment aOrgDepartment = new OrgDepartment();
				    	aOrgDepartment.setValue(aInfo.mDepartment);
				    	aOrg.setOrgDepartment(aOrgDepartment);
				    }
				    
				    if (aInfo.mJobTitle != null && aInfo.mJobTitle.length() > 0)
				    {	
				    	OrgTitle aTitle = new OrgTitle();
				    	aTitle.setValue(aInfo.mJobTitle);
				    	aOrg.setOrgTitle(aTitle);
				    }

				    aOrg.setRel("http://schemas.google.com/g/2005#work");
			    	aContactEntry.addOrganization(aOrg);
     		    }
    		}
	    }

		{	// 电话
			// Phones follow the same main-first order. Type codes in the 600s map to GData rels;
			// for example, 603 becomes the mobile rel and 607 the work-fax rel.
			ArrayList<ContactPhoneInfo> aArray = aContactInfo.getPhoneFields();
			if (aArray != null && aArray.size() > 0)
	    	{
				for (ContactPhoneInfo aInfo: aArray)
				{
        			if (aInfo.mIsMain == true)
        			{
	     			    // A main phone with an empty value is still removed from the list and
	     			    // still counts as content, but no PhoneNumber is added for it.
	     			    if (aInfo.mValue != null && aInfo.mValue.length() > 0)
					    {
					    	PhoneNumber aPhone = new PhoneNumber();
					    	aPhone.setPhoneNumber(aInfo.mValue);
					    	
					    	// Same switch as for the other phones. parserContactEntry maps these
					    	// rels back to the same codes, except that it reads a main rel, not
					    	// company_main, as 604.
					    	switch (aInfo.mType)
					    	{
					    	case 601://工作
					    		aPhone.setRel("http://schemas.google.com/g/2005#work");
					    		break;
					    	case 607://工作傳真
					    		aPhone.setRel("http://schemas.google.com/g/2005#work_fax");
					    		break;
					    	case 602://住宅
					    		aPhone.setRel("http://schemas.google.com/g/2005#home");
					    		break;
					    	case 608://住宅傳真
					    		aPhone.setRel("http://schemas.google.com/g/2005#home_fax");
					    		break;
					    	case 603://手機
					    		aPhone.setRel("http://schemas.google.com/g/2005#mobile");
					    		break;
					    	case 604://公司
					    		aPhone.setRel("http://schemas.google.com/g/2005#company_main");
					    		break;
					    	case 609://其它
					    		aPhone.setRel("http://schemas.google.com/g/2005#other");
					    		break;
					    	case 606://BP
					    		aPhone.setRel("http://schemas.google.com/g/2005#pager");
					    		break;
	
					    	// Codes 605 and 611 set a free-text label instead of a rel;
					    	// parserContactEntry recognises these labels and restores the codes.
					    	case 605://iPhone
					    		aPhone.setLabel("iPhone");
					    		break;
					    	case 611:
					    		aPhone.setLabel("grandcentral");
					    		break;
					    	// Any code not listed, for example 610, falls back to the work rel and
					    	// so returns as 601 after a round trip.
					    	default:
					    		aPhone.setRel("http://schemas.google.com/g/2005#work");
					    		break;
					    	}
					    	aContactEntry.addPhoneNumber(aPhone);
					    }
	     			    
				    	aArray.remove(aInfo);
				    	bIsEmpty = false;
	     			    break;
        			}
				}
				
	     		// Non-main phones: empty values are skipped, but each item still marks the entry
	     		// as having content.
	     		for (ContactPhoneInfo aInfo: aArray)
	     		{
     			    if (aInfo.mValue != null && aInfo.mValue.length() > 0)
				    {
				    	PhoneNumber aPhone = new PhoneNumber();
				    	aPhone.setPhoneNumber(aInfo.mValue);
				    	
				    	switch (aInfo.mType)
				    	{
				    	case 601://工作
				    		aPhone.setRel("http://schemas.google.com/g/2005#work");
				    		break;
				    	case 607://工作傳真
				    		aPhone.setRel("http://schemas.google.com/g/2005#work_fax");
				    		break;
				    	case 602://住宅
				    		aPhone.setRel("http://schemas.google.com/g/2005#home");
				    		break;
				    	case 608://住宅傳真
				    		aPhone.setRel("http://schemas.google.com/g/2005#home_fax");
				    		break;
				    	case 603://手機
				    		aPhone.setRel("http://schemas.google.com/g/2005#mobile");
				    		break;
				    	case 604://公司
				    		aPhone.setRel("http://schemas.google.com/g/2005#company_main");
				    		break;
				    	case 609://其它
				    		aPhone.setRel("http://schemas.google.com/g/2005#other");
				    		break;
				    	case 606://BP
				    		aPhone.setRel("http://schemas.google.com/g/2005#pager");
				    		break;

				    	case 605://iPhone
				    		aPhone.setLabel("iPhone");
				    		break;
				    	case 611:
				    		aPhone.setLabel("grandcentral");
				    		break;
				    	default:
				    		aPhone.setRel("http://schemas.google.com/g/2005#work");
				    		break;
				    	}
				    	aContactEntry.addPhoneNumber(aPhone);
				    }
     			    bIsEmpty = false;
	     		}
	    	}
		}
  
		{
			// Addresses use the same main-first order. Each address is sent only if at least one
			// component has text.
			ArrayList<ContactAddressInfo> aArray = aContactInfo.getAddressFields();
			if (aArray != null && aArray.size() > 0)
	    	{
				for (ContactAddressInfo aInfo: aArray)
				{
        			if (aInfo.mIsMain == true)
        			{
        				// Set to 1 once any of street, city, country, postcode or region is
        				// non-empty. An address whose five parts are all empty adds no element, so
        				// the server never receives a blank StructuredPostalAddress.
        				int iContentFlag = 0;
     					StructuredPostalAddress aAddress = new StructuredPostalAddress();
     					
					    if (aInfo.mStreet != null && aInfo.mStreet.length() > 0)
					    {
					    	Street aStreet = new Street();
					    	aStreet.setValue(aInfo.mStreet);
					    	aAddress.setStreet(aStreet);
					    	iContentFlag = 1;
					    }
					    if (aInfo.mCity != null && aInfo.mCity.length() > 0)
					    {	
					    	City aCity = new City();
					    	aCity.setValue(aInfo.mCity);
					    	aAddress.setCity(aCity);
					    	iContentFlag = 1;
					    }
					    if (aInfo.mCountryName != null && aInfo.mCountryName.length() > 0)
					    {	
					    	Country aCountry = new Country();
					    	aCountry.setValue(aInfo.mCountryName);
					    	// The country code is attached only to a present country name. A code
					    	// without a name is not written.
					    	if (aInfo.mCountryCode != null && aInfo.mCountryCode.length() > 0)
					    	{
					    		 aCountry.setCode(aInfo.mCountryCode);
					    	}
					    	aAddress.setCountry(aCountry);
					    	iContentFlag = 1;
					    }
					    if (aInfo.mPostCode != null && aInfo.mPostCode.length() > 0)
					    {	
					    	PostCode aPostCodeV = new PostCode();
					    	aPostCodeV.setValue(aInfo.mPostCode);
					    	aAddress.setPostcode(aPostCodeV);
					    	iContentFlag = 1;
					    }
					    if (aInfo.mRegion != null && aInfo.mRegion.length() > 0)
					    {	
					    	Region aRegion = new Region();
					    	aRegion.setValue(aInfo.mRegion);
					    	aAddress.setRegion(aRegion);
					    	iContentFlag = 1;
					    }
					    
					    if (iContentFlag == 1)
					    {
					    	// 301 is work, 302 home and 303 other; any other code defaults to
					    	// work. The reader maps these three rels back to the same codes.
					    	switch (aInfo.mType)
					        {
					        case 301:
					        	aAddress.setRel("http://schemas.google.com/g/2005#work");
					        	break;
					        case 302:
					        	aAddress.setRel("http://schemas.google.com/g/2005#home");
					        	break;
					        case 303:
					        	aAddress.setRel("http://schemas.google.com/g/2005#other");
					        	break;
					        default:
					        	aAddress.setRel("http://schemas.google.com/g/2005#work");
					        	break;
					        }
					    	aContactEntry.addStructuredPostalAddress(aAddress);
					    }

					    // The main address is removed and counted as content even when all its
					    // parts were empty and nothing was added.
					    aArray.remove(aInfo);
					    bIsEmpty = false;
					    break;
        			}
				}
				
	     		// Non-main addresses repeat the same content check and type switch, one
	     		// StructuredPostalAddress per item with text.
	     		for (ContactAddressInfo aInfo: aArray)
	     		{
	     			int iContentFlag = 0;
     				StructuredPostalAddress aAddress = new StructuredPostalAddress();
     				
				    if (aInfo.mStreet != null && aInfo.mStreet.length() > 0)
				    {
				    	Street aStreet = new Street();
				    	aStreet.setValue(aInfo.mStreet);
				    	aAddress.setStreet(aStreet);
				    	iContentFlag = 1;
				    }
				    if (aInfo.mCity != null && aInfo.mCity.length() > 0)
				    {	
				    	City aCity = new City();
				    	aCity.setValue(aInfo.mCity);
				    	aAddress.setCity(aCity);
				    	iContentFlag = 1;
				    }
				    if (aInfo.mCountryName != null && aInfo.mCountryName.length() > 0)
				    {	
				    	Country aCountry = new Country();
				    	aCountry.setValue(aInfo.mCountryName);
				    	if (aInfo.mCountryCode != null && aInfo.mCountryCode.length() > 0)
				    	{
				    		 aCountry.setCode(aInfo.mCountryCode);
				    	}
				    	aAddress.setCountry(aCountry);
				    	iContentFlag = 1;
				    }
				    if (aInfo.mPostCode != null && aInfo.mPostCode.length() > 0)
				    {	
				    	PostCode aPostCodeV = new PostCode();
				    	aPostCodeV.setValue(aInfo.mPostCode);
				    	aAddress.setPostcode(aPostCodeV);
				    	iContentFlag = 1;
				    }
				    if (aInfo.mRegion != null && aInfo.mRegion.length() > 0)
				    {	
				    	Region aRegion = new Region();
				    	aRegion.setValue(aInfo.mRegion);
				    	aAddress.setRegion(aRegion);
				    	iContentFlag = 1;
				    }
				    
				    if (iContentFlag == 1)
				    {
				    	switch (aInfo.mType)
				        {
				        case 301:
				        	aAddress.setRel("http://schemas.google.com/g/2005#work");
				        	break;
				        case 302:
				        	aAddress.setRel("http://schemas.google.com/g/2005#home");
				        	break;
				        case 303:
				        	aAddress.setRel("http://schemas.google.com/g/2005#other");
				        	break;
				        default:
				        	aAddress.setRel("http://schemas.google.com/g/2005#work");
				        	break;
				        }
				    	aContactEntry.addStructuredPostalAddress(aAddress);
				    }
				    bIsEmpty = false;
	     		}
	    	}
		}

		{	// Email
			// Emails: 701 maps to the work rel, 702 to home and 703 to other, with any other code
			// defaulting to work. On reading, work gives 701, home gives 702, and any other rel,
			// including none, gives 703.
			ArrayList<ContactEmailInfo> aArray = aContactInfo.getEmailFields();
			if (aArray != null && aArray.size() > 0)
	    	{
				for (ContactEmailInfo aInfo: aArray)
				{
        			if (aInfo.mIsMain == true)
        			{
        				if (aInfo.mValue != null && aInfo.mValue.length() > 0)
					    {
     				    	Email aEmail = new Email();
     				    	aEmail.setAddress(aInfo.mValue);
     				    	
     				    	// For example, an email with code 705 is written with the work rel and
     				    	// comes back as 701.
     				    	switch (aInfo.mType)
     				        {
     				        case 701:
     				        	aEmail.setRel("http://schemas.google.com/g/2005#work");
     				        	break;
     				        case 702:
     				        	aEmail.setRel("http://schemas.google.com/g/2005#home");
     				        	break;
     				        case 703:
     				        	aEmail.setRel("http://schemas.google.com/g/2005#other");
     				        	break;
     				        default:
     				        	aEmail.setRel("http://schemas.google.com/g/2005#work");
     				        	break;
     				        }
     				    	aContactEntry.addEmailAddress(aEmail);
					    }

					    // The main email is removed even if its value was empty, in which case no
					    // Email element is added.
					    aArray.remove(aInfo);
					    bIsEmpty = false;
					    break;
        			}
				}
				
	     		for (ContactEmailInfo aInfo: aArray)
	     		{
     			    if (aInfo.mValue != null && aInfo.mValue.length() > 0)
				    {
 				    	Email aEmail = new Email();
 				    	aEmail.setAddress(aInfo.mValue);
 				    	
 				    	switch (aInfo.mType)
 				        {
 				        case 701:
 				        	aEmail.setRel("http://schemas.google.com/g/2005#work");
 				        	break;
 				        case 702:
 				        	aEmail.setRel("http://schemas.google.com/g/2005#home");
 				        	break;
 				        case 703:
 				        	aEmail.setRel("http://schemas.google.com/g/2005#other");
 				        	break;
 				        default:
 				        	aEmail.setRel("http://schemas.google.com/g/2005#work");
 				        	break;
 				        }
 				    	aContactEntry.addEmailAddress(aEmail);
				    }
     			    bIsEmpty = false;
	     		}
	    	}
		}
		
		{	// 網址
			// Website rels use the library's Website.Rel constants rather than rel strings: 801
			// home page, 802 work, 803 home, 804 other, 809 blog, 810 profile, with anything else
			// falling back to work. Because these carry a rel, parserContactEntry reads them back
			// as URL fields, apart from the card-image links, which carry only a label.
			ArrayList<ContactUrlInfo> aArray = aContactInfo.getUrlFields();
			if (aArray != null && aArray.size() > 0)
	    	{
				for (ContactUrlInfo aInfo: aArray)
				{
        			if (aInfo.mIsMain == true)
        			{
        				if (aInfo.mValue != null && aInfo.mValue.length() > 0)
					    {  
     				    	Website aWebsite = new Website();
     				    	aWebsite.setHref(aInfo.mValue);
     				    	
     				    	// This switch is the inverse of the Website.Rel chain in
     				    	// parserContactEntry; a code added here needs a matching branch there.
     				    	switch (aInfo.mType)
     				        {
     				        case 802:
     				        	aWebsite.setRel(Website.Rel.WORK);
     				        	break;
     				        case 803:
     				        	aWebsite.setRel(Website.Rel.HOME);
     				        	break;
     				        case 804:
     				        	aWebsite.setRel(Website.Rel.OTHER);
     				        	break;
     				        case 801:
     				        	aWebsite.setRel(Website.Rel.HOME_PAGE);
     				        	break;
     				        case 809:
     				        	aWebsite.setRel(Website.Rel.BLOG);
     				        	break;
     				        case 810:
     				        	aWebsite.setRel(Website.Rel.PROFILE);
     				        	break;
     				        default:
     				        	aWebsite.setRel(Website.Rel.WORK);
     				        	break;
     				        }
     				    	aContactEntry.addWebsite(aWebsite);
					    }

					    aArray.remove(aInfo);
					    bIsEmpty = false;
					    break;
        			}
				}
				
	     		for (ContactUrlInfo aInfo: aArray)
	     		{
     			    if (aInfo.mValue != null && aInfo.mValue.length() > 0)
				    {
     				    	Website aWebsite = new Website();
     				    	aWebsite.setHref(aInfo.mValue);
     				    	
     				    	switch (aInfo.mType)
     				        {
     				        case 802:
     				        	aWebsite.setRel(Website.Rel.WORK);
     				        	break;
     				        case 803:
     				        	aWebsite.setRel(Website.Rel.HOME);
     				        	break;
     				        case 804:
     				        	aWebsite.setRel(Website.Rel.OTHER);
     				        	break;
     				        case 801:
     				        	aWebsite.setRel(Website.Rel.HOME_PAGE);
     				        	break;
     				        case 809:
     				        	aWebsite.setRel(Website.Rel.BLOG);
     				        	break;
     				        case 810:
     				        	aWebsite.setRel(Website.Rel.PROFILE);
     				        	break;
     				        default:
     				        	aWebsite.setRel(Website.Rel.WORK);
     				        	break;
     				        }
     				    	aContactEntry.addWebsite(aWebsite);
				    }
     			    bIsEmpty = false;
	     		}
	    	}
		}

		{	// IM
			// Every IM is written with the other rel, and the code picks the protocol: 901 to 908
			// cover the eight protocols listed. parserContactEntry accepts only IMs whose rel is
			// other, which matches this scheme.
			ArrayList<ContactImInfo> aArray = aContactInfo.getIMFields();
			if (aArray != null && aArray.size() > 0)
	    	{
				for (ContactImInfo aInfo: aArray)
				{
        			if (aInfo.mIsMain == true)
        			{
        				if (aInfo.mValue != null && aInfo.mValue.length() > 0)
					    {   
     				    	Im aIm = new Im();
     				    	aIm.setAddress(aInfo.mValue);
     				    	
     				    	// Each case makes its own addImAddress call, so an IM whose code is
     				    	// outside 901 to 908 reaches the bare default and is not written at
     				    	// all, instead of getting a fallback protocol.
     				    	switch (aInfo.mType)
     				        {
     				        case 901:
     				        	aIm.setRel("http://schemas.google.com/g/2005#other");
     				        	aIm.setProtocol("http://schemas.google.com/g/2005#SKYPE");
     				        	aContactEntry.addImAddress(aIm);
     				        	break;
     				        case 902:
     				        	aIm.setRel("http://schemas.google.com/g/2005#other");
     				        	aIm.setProtocol("http://schemas.google.com/g/2005#MSN");
     					    	aContactEntry.addImAddress(aIm);
     				        	break;
     				        case 903:
     				        	aIm.setRel("http://schemas.google.com/g/2005#other");
     				        	aIm.setProtocol("http://schemas.google.com/g/2005#YAHOO");
     				        	aContactEntry.addImAddress(aIm);
     				        	break;
     				        case 904:
     				        	aIm.setRel("http://schemas.google.com/g/2005#other");
     				        	aIm.setProtocol("http://schemas.google.com/g/2005#ICQ");
     				        	aContactEntry.addImAddress(aIm);
     				        	break;
     				        case 905:
     				        	aIm.setRel("http://schemas.google.com/g/2005#other");
     				        	aIm.setProtocol("http://schemas.google.com/g/2005#QQ");
     				        	aContactEntry.addImAddress(aIm);
     				        	break;
     				        case 906:
     				        	aIm.setRel("http://schemas.google.com/g/2005#other");
     				        	aIm.setProtocol("http://schemas.google.com/g/2005#JABBER");
     				        	aContactEntry.addImAddress(aIm);
     				        	break;
     				        case 907:
     				        	aIm.setRel("http://schemas.google.com/g/2005#other");
     				        	aIm.setProtocol("http://schemas.google.com/g/2005#GOOGLE_TALK");
     				        	aContactEntry.addImAddress(aIm);
     				        	break;
     				        case 908:
     				        	aIm.setRel("http://schemas.google.com/g/2005#other");
     				        	aIm.setProtocol("http://schemas.google.com/g/2005#AIM");
     				        	aContactEntry.addImAddress(aIm);
     				        	break;
     				        default:
     				        	break;
     				        }
					    }

					    aArray.remove(aInfo);
					    bIsEmpty = false;
					    break;
        			}
				}
				
	     		// Non-main IMs use the same switch; an empty value or unknown code is skipped,
	     		// though the item still counts as content.
	     		for (ContactImInfo aInfo: aArray)
	     		{
     			    if (aInfo.mValue != null && aInfo.mValue.length() > 0)
				    {
 				    	Im aIm = new Im();
 				    	aIm.setAddress(aInfo.mValue);
 				    	
 				    	switch (aInfo.mType)
 				        {
 				        case 901:
 				        	aIm.setRel("http://schemas.google.com/g/2005#other");
 				        	aIm.setProtocol("http://schemas.google.com/g/2005#SKYPE");
 				        	aContactEntry.addImAddress(aIm);
 				        	break;
 				        case 902:
 				        	aIm.setRel("http://schemas.google.com/g/2005#other");
 				        	aIm.setProtocol("http://schemas.google.com/g/2005#MSN");
 					    	aContactEntry.addImAddress(aIm);
 				        	break;
 				        case 903:
 				        	aIm.setRel("http://schemas.google.com/g/2005#other");
 				        	aIm.setProtocol("http://schemas.google.com/g/2005#YAHOO");
 				        	aContactEntry.addImAddress(aIm);
 				        	break;
 				        case 904:
 				        	aIm.setRel("http://schemas.google.com/g/2005#other");
 				        	aIm.setProtocol("http://schemas.google.com/g/2005#ICQ");
 				        	aContactEntry.addImAddress(aIm);
 				        	break;
 				        case 905:
 				        	aIm.setRel("http://schemas.google.com/g/2005#other");
 				        	aIm.setProtocol("http://schemas.google.com/g/2005#QQ");
 				        	aContactEntry.addImAddress(aIm);
 				        	break;
 				        case 906:
 				        	aIm.setRel("http://schemas.google.com/g/2005#other");
 				        	aIm.setProtocol("http://schemas.google.com/g/2005#JABBER");
 				        	aContactEntry.addImAddress(aIm);
 				        	break;
 				        case 907:
 				        	aIm.setRel("http://schemas.google.com/g/2005#other");
 				        	aIm.setProtocol("http://schemas.google.com/g/2005#GOOGLE_TALK");
 				        	aContactEntry.addImAddress(aIm);
 				        	break;
 				        case 908:
 				        	aIm.setRel("http://schemas.google.com/g/2005#other");
 				        	aIm.setProtocol("http://schemas.google.com/g/2005#AIM");
 				        	aContactEntry.addImAddress(aIm);
 				        	break;
 				        default:
 				        	break;
 				        }
				    }
     			    bIsEmpty = false;
	     		}
	    	}
		}
		
		{	// 日期與時間
			// Dated events are written without the main-first split; every item becomes one Event.
			ArrayList<ContactDateTimeInfo> aArray = aContactInfo.getDateTimeFields();
			if (aArray != null && aArray.size() > 0)
	    	{
	     		for (ContactDateTimeInfo aInfo: aArray)
	     		{
	     			// mValue is a DateTime whose getValue() gives milliseconds since the epoch.
	     			// Values of zero or below are treated as unset and skipped.
	     			if (aInfo.mValue != null && aInfo.mValue.getValue() > 0)
	     			{
         				Date aValueDate = new Date(aInfo.mValue.getValue());         
         				// Formatting to yyyy-MM-dd in the device's default time zone and reparsing
         				// with DateTime.parseDate drops the time of day and yields a date-only
         				// value. An instant late in the evening UTC can land on the next calendar
         				// day on a device set to UTC+8.
         				SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyy-MM-dd");
         				String aDataString = aDateFormat.format(aValueDate);
         		    
         				When aWhen = new When();
         				aWhen.setStartTime(DateTime.parseDate(aDataString));
         				aWhen.setEndTime(null);
         				
         				// Code 1002 is written with the anniversary rel and every other code with
         				// other. Reading maps anniversary back to 1002 and any other rel to 1003,
         				// so 1003 round-trips but other codes come back as 1003.
         				if (aInfo.mType == 1002)
     	         		{
         	         		Event aEvent = new Event();
     	            		aEvent.setWhen(aWhen);
     	            		aEvent.setRel("anniversary");
     	            		aContactEntry.addEvent(aEvent);
     	         		}
         				else
     	         		{
         	         		Event aEvent = new Event();
         	         		aEvent.setWhen(aWhen);
     	            		aEvent.setRel("other");
     	            		aContactEntry.addEvent(aEvent);
     	         		}
	     			}
	     			// Any date item counts as content, even one skipped for a zero value.
	     			bIsEmpty = false;
	     		}
	    	}
		}
				
		{
	     	// The birthday goes out as a plain yyyy-MM-dd string in the default zone.
	     	// parserContactEntry also accepts the yearless --MM-dd form the server may return.
	     	ContactDateTimeInfo aBirthday = aContactInfo.getBirthday();
	     	if (aBirthday != null && aBirthday.mValue != null && aBirthday.mValue.getValue() > 0)
			{
				Date aBirthdayDate = new Date(aBirthday.mValue.getValue());         
			    SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			    String aDataString = aDateFormat.format(aBirthdayDate);
			    
			    When aWhen = new When();
            	aWhen.setStartTime(DateTime.parseDate(aDataString));
            	aWhen.setEndTime(null);
            	
            	// Birthday takes the formatted string directly. The When built just above is not
            	// attached to the entry.
            	aContactEntry.setBirthday(new Birthday(aDataString));
            	bIsEmpty = false;
			}
		}
		
		{
			// Nickname is written only when non-empty.
			String aNickName = aContactInfo.getNickName();
			if (aNickName != null && aNickName.length() > 0)
			{
				aContactEntry.setNickname(new Nickname(aNickName));
				bIsEmpty = false;
			}
		}	
	
		{
			String aNoteString = aContactInfo.getNote();
		    if (aNoteString != null && aNoteString.length() > 0)
			{
		    	// The note becomes the entry's plain-text content. The empty-entry fallback at the
		    	// end writes to this same slot, and only when nothing counted as content.
		    	aContactEntry.setContent(new PlainTextConstruct(aNoteString));
		    	bIsEmpty = false;
		    }
		}
		
		{	// 影像標示
			// The image id is stored as an extended property with name and realm both set to the
			// same key. The sync-table queries match this name exactly, while parserContactEntry
			// matches any name containing [ciid].
			String aImageID = aContactInfo.getImageID();
			if (aImageID != null && aImageID.length() > 0)
			{
				ExtendedProperty aIDExtendedProperty = new ExtendedProperty();
				aIDExtendedProperty.setName("CardImageID[ciid]");
				aIDExtendedProperty.setRealm("CardImageID[ciid]");
				aIDExtendedProperty.setValue(aImageID);
				aContactEntry.addExtendedProperty(aIDExtendedProperty);
			}
		}
		
		{
			// Collects every hidden field whose name repeats that of an earlier one, using
			// ContactHideField's equals for contains. The first occurrence of a name is never
			// collected, so only it is written. For names A, B, A, A, the second and third A are
			// collected and skipped, and A and B are written once each.
			ArrayList<ContactHideField> aArray = new ArrayList<ContactHideField>();
			for (int i = 0; i < aContactInfo.getHideField().size(); i++)
			{
				ContactHideField aFromItem = aContactInfo.getHideField().get(i);
				for (int j = i + 1; j < aContactInfo.getHideField().size(); j++)
				{
					ContactHideField aToItem = aContactInfo.getHideField().get(j);
					// getHideField() is called and its items' names compared without null checks,
					// so the list must exist and the compared names must be non-null.
					if (aFromItem.mName.compareTo(aToItem.mName) == 0)
					{
						// 有重複區段
						if (aArray.contains(aToItem) == false)
							aArray.add(aToItem);
					}
				}
			}
				
			for (ContactHideField aItem: aContactInfo.getHideField())
			{
				ExtendedProperty aExtendedProperty = new ExtendedProperty();
				
				// A nameless hidden field is skipped, since an extended property needs a name as
				// its key.
				if (aItem.mName == null || aItem.mName.length() == 0)
					continue;
				
				// aArray is empty when no names repeat, so the size check saves a contains scan in
				// the usual case.
				boolean bIsDuplicate = false;
				if (aArray.size() > 0)
				{
					if (aArray.contains(aItem) == true)
						bIsDuplicate = true;
				}
				
				if (bIsDuplicate == true)
					continue;
								
				// Name doubles as realm, with the value copied verbatim. parserContactEntry turns
				// unrecognised extended properties back into hidden fields, so these survive a
				// round trip.
				aExtendedProperty.setName(aItem.mName);
				aExtendedProperty.setRealm(aItem.mName);
				aExtendedProperty.setValue(aItem.mValue);
				aContactEntry.addExtendedProperty(aExtendedProperty);
			}
		}
				
		{
			// Custom fields go out verbatim as key/value pairs. On reading, any user-defined key
			// that is not a name-slot tag or [csn] comes back as a custom field, but a custom key
			// containing a tag such as [fn2] would be read as a name part.
			ArrayList<ContactCustom> aArray = aContactInfo.getCustomFields();
			if (aArray != null && aArray.size() > 0)
	    	{
	     		for (ContactCustom aInfo: aArray)
	     		{
	     			UserDefinedField aDefinedField = new UserDefinedField();
	                aDefinedField.setKey(aInfo.mName);
	                aDefinedField.setValue(aInfo.mValue);
	                aContactEntry.addUserDefinedField(aDefinedField);
	                
	                bIsEmpty = false;
	     		}
	    	}
		}
		
		{	// 公司編號
			// Company SN goes under a key ending in [csn], which parserContactEntry matches to
			// restore it through setCompanySN instead of treating it as a custom field.
			String aCompanySN = aContactInfo.getCompanySN();
			if (aCompanySN != null && aCompanySN.length() > 0)
			{
				UserDefinedField aDefinedField = new UserDefinedField();
           	    aDefinedField.setKey("Company SN[csn]");
           	    aDefinedField.setValue(aCompanySN);
           	    aContactEntry.addUserDefinedField(aDefinedField);
           	    
           	    bIsEmpty = false;
			}
		}

		{	// 正面影像的URL
			// The front card image link is added as a website with only a label ending in [fci]
			// and no rel. That places it in parserContactEntry's label branch rather than among
			// the ordinary URL fields.
			String aFrontLink = aContactInfo.getImageLink(true);
			if (aFrontLink != null && aFrontLink.length() > 0)
	    	{
				Website aWebsite = new Website();
		    	aWebsite.setLabel("Front Side Image[fci]");
		    	aWebsite.setHref(aFrontLink);
		    	aContactEntry.addWebsite(aWebsite);
		    	
		    	bIsEmpty = false;
	    	}
		}
		
    	{	// 反面影像的URL
			// Back card image, same scheme with the [rci] tag; getImageLink(false) selects the
			// back side.
			String aRearLink = aContactInfo.getImageLink(false);
			if (aRearLink != null && aRearLink.length() > 0)
	    	{ 								 
				Website aWebsite = new Website();
		    	aWebsite.setLabel("Back Side Image[rci]");
		    	aWebsite.setHref(aRearLink);
		    	aContactEntry.addWebsite(aWebsite);
		    	
		    	bIsEmpty = false;
	    	}
		}
    	
    	{	// 群組
			// Each group string becomes a membership href as given; the strings must already be
			// group URLs, not bare ids.
			ArrayList<String> aArray = aContactInfo.getGroupMembership();
			if (aArray != null && aArray.size() > 0)
	    	{
				for (String aGroup: aArray)
				{
					GroupMembershipInfo aMembership = new GroupMembershipInfo();
					aMembership.setHref(aGroup);
					aContactEntry.addGroupMembershipInfo(aMembership);
				}
	    	}
		}
    	
    	// If nothing counted as content, a single space is written as the note, so even a contact
    	// with no other data still produces an entry that can be sent.
    	if (bIsEmpty == true)
    	{
			aContactEntry.setContent(new PlainTextConstruct(" "));
			
			bIsEmpty = false;
    	}
		
		if (bIsEmpty == true)
			return null;
		return aContactEntry;
	}
	
	/**
	 * Builds the entry, inserts it into the default contact feed and, when a logo is present,
	 * uploads it as the contact's photo. A null build result sets mIsEmpty and no request is made.
	 * mIsSuccessPhoto uses insertContactPhoto's codes: 0 for success or no attempt, negative for
	 * failure.
	 */
	public static PPContactEntry createContact(Context aContext, SyncEntry aSyncEntry, ContactsService aService, ContactInfo aContactInfo) throws ServiceException, IOException, Exception, InvalidEntryException
	{
		PPContactEntry aPPContactEntry = new PPContactEntry();
		// setContactEntry may remove items from aContactInfo's lists while building, so
		// aContactInfo should not be reused afterwards as the full record.
		aPPContactEntry.mContactEntry = setContactEntry(aContactInfo);
		if (aPPContactEntry.mContactEntry != null)
		{
			aPPContactEntry.mIsEmpty = false;
			
			// Send the request and receive the response:
			aPPContactEntry.mContactEntry = aService.insert(new URL("https://www.google.com/m8/feeds/contacts/default/full"), aPPContactEntry.mContactEntry);
			// The server's returned copy replaces the local entry, so later steps use its self
			// link, ETag and photo link instead of the unsent local values.
			if (aPPContactEntry.mContactEntry != null)
			{
				aPPContactEntry.mIsSuccessPhoto = 0;
				aPPContactEntry.mIsSuccessContact = true;
				
				// The edited time and ETag go to the app's log file before the photo upload, with
				// a separator line after them.
				if (aContactInfo.getLogo() != null)
				{
					LogUtil.writeToLogFile(aContext, "1.getEdited()=" + aPPContactEntry.mContactEntry.getEdited().toString() + "\n");
					LogUtil.writeToLogFile(aContext, "1.getEtag()=" + aPPContactEntry.mContactEntry.getEtag() + "\n");
			        LogUtil.writeToLogFile(aContext, "--------------------------------------------\n");
			        
			        // Without an ETag on the inserted entry no photo attempt is made, and
			        // mIsSuccessPhoto stays 0.
			        String aETag = aPPContactEntry.mContactEntry.getEtag();
			        if (aETag != null && aETag.length() > 0)
			        {
			        	// Each attempt re-reads the entry so its photo link and photo ETag are
			        	// current, records the self link in aSyncEntry.mGoogleID, waits 300 ms,
			        	// then uploads; the first success returns at once. If all 20 attempts
			        	// fail, about 6 seconds of sleeping and 40 requests have been spent, and
			        	// mIsSuccessPhoto holds the last failure code.
			        	for (int i = 0; i < 20; i++)
			        	{
			        		aPPContactEntry.mContactEntry = aService.getEntry(new URL(aPPContactEntry.mContactEntry.getSelfLink().getHref()), ContactEntry.class);
			        		aSyncEntry.mGoogleID = aPPContactEntry.mContactEntry.getSelfLink().getHref();
			        		
			        		try 
			        		{
			        			Thread.currentThread();
								Thread.sleep(300); // Thread just for waiting 300 ms.
							} 
			        		catch (InterruptedException e) 
			        		{
								e.printStackTrace();
							}
			        		
							// A ServiceException thrown here inside insertContactPhoto becomes a
							// return code, but one thrown by the getEntry above leaves this method
							// as an exception.
							aPPContactEntry.mIsSuccessPhoto = insertContactPhoto(aContext, aSyncEntry, aPPContactEntry.mContactEntry, aService, aContactInfo.getLogo());
							if (aPPContactEntry.mIsSuccessPhoto == 0)
							{
								return aPPContactEntry;
							}
			        	}
			        }
				}
			}
			else
				aPPContactEntry.mIsSuccessContact = false;
		}
		else
			aPPContactEntry.mIsEmpty = true;
		return aPPContactEntry;
	}
	
	/**
	 * Replaces a stored contact with the data built from aContactInfo, then handles the photo and,
	 * when the contact already had one, polls the server until the photo ETag settles before
	 * sending the fields a second time. The returned wrapper's mIsEmpty and mIsSuccessPhoto report
	 * the same things as in createContact.
	 */
	public static PPContactEntry updateContact(Context aContext, SyncEntry aSyncEntry, ContactsService aService, String aContactID, ContactInfo aContactInfo) throws ServiceException, IOException, Exception, InvalidEntryException
	{
		// Rewrites every http: to https: in the ID used for the query and the polling; the two
		// update calls use aContactInfo.getContactID() as it stands.
		aContactID = aContactID.replace("http:", "https:");
		
		PPContactEntry aPPContactEntry = new PPContactEntry();
		// Two wrappers: aTempContactEntry follows the first update's result, while aPPContactEntry
		// keeps a reference to the locally built entry so it can be sent again later with a newer
		// ETag.
		PPContactEntry aTempContactEntry = new PPContactEntry();
		
		aTempContactEntry.mContactEntry = setContactEntry(aContactInfo);
		if (aTempContactEntry.mContactEntry != null)
		{
			aPPContactEntry.mContactEntry = aTempContactEntry.mContactEntry;
			aTempContactEntry.mIsEmpty = false;
			
			// Send the request and receive the response:
			ContactInfo aOldContactInfo = queryContact(aService, aContactID);
			// A null result means the stored contact could not be read; no update is sent then,
			// and the wrapper comes back with mIsEmpty false.
			if (aOldContactInfo != null)
			{
				// The server's current ETag replaces the one in aContactInfo, so the update is
				// checked against the version on the server right now rather than the one the
				// caller last saw.
				aTempContactEntry.mContactEntry.setEtag(aOldContactInfo.getContactETag());
				aTempContactEntry.mContactEntry = aService.update(new URL(aContactInfo.getContactID()), aTempContactEntry.mContactEntry);
				
				// The updated entry's photo ETag is the baseline for spotting the photo change
				// below. getContactPhotoLink() is used without a null check, so the updated entry
				// must have a photo link.
				String aOldETag = aTempContactEntry.mContactEntry.getContactPhotoLink().getEtag();
			    
				// Photo work runs only when aContactInfo holds no photo ETag. A caller passing a
				// photo ETag skips upload, delete and polling, and receives the first update's
				// result.
				if (aContactInfo.getPhotoETag() == null || aContactInfo.getPhotoETag().length() == 0)
				{
					// A logo is uploaded through the photo link of the entry the update just
					// returned, using insertContactPhoto's codes.
					if (aContactInfo.getLogo() != null)
					{
						// 有上傳照片
						aTempContactEntry.mIsSuccessPhoto = insertContactPhoto(aContext, aSyncEntry, aTempContactEntry.mContactEntry, aService, aContactInfo.getLogo());
					}
					else
					{
						// 沒上傳照片
						// 刪除舊有的照片
						if (aOldETag != null && aOldETag.length() > 0)
							deleteContactPhoto(aService, aTempContactEntry.mContactEntry, aOldContactInfo.getPhotoETag());
						// When there is no logo, any existing photo is deleted and the result is 0
						// whether the delete took effect or not, since deleteContactPhoto swallows
						// its ETag and permission errors.
						aTempContactEntry.mIsSuccessPhoto = 0;
					}

					// Polling runs only when the contact already had a photo ETag before these
					// changes. Otherwise the result of the first update is returned.
					if (aOldETag != null && aOldETag.length() > 0)
					{
						// iIsSame 0 means the photo ETag is still waiting to change; 1 means it
						// has changed and is being watched for stability. iRepeatTime counts
						// identical reads in that second phase.
						int iIsSame = 0;
						int iRepeatTime = 0;
						String aResultTag = aTempContactEntry.mContactEntry.getEtag();
						URL aURL = new URL(aContactID);
				        
						// Up to 40 reads of the stored contact, 200 ms apart. Trace with baseline
						// A: reads A, A, B move to phase 1 with B as the new baseline; five more B
						// reads end the loop. A C read in phase 1 drops back to phase 0, which
						// then adopts C and returns to phase 1.
						for (int i = 0; i < 40; i++)
				        {
				        	ContactEntry aGetActueContactEntry = aService.getEntry(aURL, ContactEntry.class);
							aResultTag = aGetActueContactEntry.getEtag();
							String aNowTag = aGetActueContactEntry.getContactPhotoLink().getEtag();
							
							// aResultTag is refreshed on every read, so after the loop it holds
							// the contact ETag from the last read, however the loop ended.
							if (iIsSame == 0)
							{
								// Photo的ETag沒有變化
								if ((aOldETag == null && aNowTag != null && aNowTag.length() > 0) ||
									(aOldETag != null && aOldETag.length() > 0 && aNowTag == null))
								{
									// Leaves at once when the photo ETag appears where there was
									// none or vanishes where there was one. With a non-empty
									// baseline here, that means the photo has been removed.
									break;
								}
								
								// A null current photo ETag never reaches equals here, so phase 0
								// cannot throw on a missing value.
								if (aOldETag != null && aNowTag != null)
								{
									if (aOldETag.equals(aNowTag) == false)
									{
										// The changed ETag becomes the new baseline, and phase 1
										// begins counting identical reads from zero.
										aOldETag = aNowTag;
										iIsSame = 1;
										iRepeatTime = 0;
									}
								}
							}
							else
							{
								// Photo的ETag有變化
								if (aOldETag.equals(aNowTag) == false)
								{
									// The ETag moved again while being watched, so waiting
									// restarts from phase 0 and the next read is compared afresh.
									iIsSame = 0;
									iRepeatTime = 0;
								}
								else
								{
									// Five identical reads in a row count as settled. Together
									// with the change that started the phase, that covers at least
									// six reads.
									iRepeatTime++;
									if (iRepeatTime >= 5)
										break;
								}
							}
							
							try 
							{
								Thread.currentThread();
								// The 40 reads with 200 ms sleeps cap the wait at about 8 seconds
								// plus request time.
								Thread.sleep(200); // Thread just for waiting 200 ms.
							} 
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
				        }
						
						// aPPContactEntry still holds the locally built entry, since the first
						// update reassigned only aTempContactEntry's field. It is sent again with
						// the last contact ETag read, because the photo change gives the contact a
						// new ETag and the one used by the first update no longer matches.
						if (aPPContactEntry.mContactEntry != null)
						{
					        // The last contact ETag read during polling becomes the ETag this
					        // second update is checked against.
					        aPPContactEntry.mContactEntry.setEtag(aResultTag);
					        aPPContactEntry.mContactEntry = aService.update(new URL(aContactInfo.getContactID()), aPPContactEntry.mContactEntry);
					        
						    // Photo and empty status come from the first pass, so the caller sees
						    // the photo result even though the returned entry comes from the
						    // second update.
						    aPPContactEntry.mIsSuccessPhoto = aTempContactEntry.mIsSuccessPhoto;
						    aPPContactEntry.mIsEmpty = aTempContactEntry.mIsEmpty;
						    return aPPContactEntry;
						}
						else
							return aTempContactEntry;
					}
				}
			}
		}
		else
			aTempContactEntry.mIsEmpty = true;
		return aTempContactEntry;
	}
	
	/**
	 * Uploads JPEG bytes as the contact's photo with a PUT to the entry's photo link. Returns 0 on
	 * success, -2 for a ServiceException not handled separately, and -1 for every other failure,
	 * including a null array or photo link, which throw inside the try and are caught as
	 * Exception.
	 */
	public static int insertContactPhoto(Context aContext, SyncEntry aSyncEntry, ContactEntry aContactEntry, ContactsService aService, byte[] aLogoBitmap) throws ServiceException, IOException, ResourceNotFoundException, Exception
	{
		Service.GDataRequest aRequest = null;
		try
		{
	        // The photo link must come from an entry read from the server; a locally built entry
	        // has none, and the resulting NullPointerException ends up as -1.
	        Link aPhotoLink = aContactEntry.getContactPhotoLink();
	        URL aPhotoURL = new URL(aPhotoLink.getHref());
	        
	        // An UPDATE request with image/jpeg content type sends the bytes as they are, so
	        // aLogoBitmap must already hold JPEG data.
	        aRequest = aService.createRequest(Service.GDataRequest.RequestType.UPDATE, aPhotoURL, new ContentType("image/jpeg"));
	        // These 30-second timeouts are set on the shared service as well as on the request, so
	        // later calls made with the same service also use them.
	        aService.setConnectTimeout(30000);
	        aService.setReadTimeout(30000);
	        aRequest.setConnectTimeout(30000);
	        aRequest.setReadTimeout(30000);

	        // The photo's current ETag is sent as the match condition, so an upload based on a
	        // stale view is refused with PreconditionFailedException.
	        if(aPhotoLink.getEtag() != null)
	        {
	            aRequest.setEtag(aPhotoLink.getEtag());
	        }
	        else
	        {
	            // With no photo ETag, the wildcard * lets the upload go through whatever photo
	            // state the server holds.
	            aRequest.setEtag("*");
	        }
	        
	        // The whole array is written and the stream closed before execute sends the request.
	        OutputStream aRequestStream = aRequest.getRequestStream();
             
	        aRequestStream.write(aLogoBitmap, 0, aLogoBitmap.length);
	        aRequestStream.close();


	        LogUtil.writeToFile(aContext, "=====>execute start\n");
	        // Executes the PUT; the log lines around it show in the app's log file whether the
	        // request returned.
	        aRequest.execute();
	        LogUtil.writeToFile(aContext, "=====>execute end\n");
	        return 0;
		}
		catch(PreconditionFailedException e)
		{
			// A stale photo ETag is logged and falls through to the final return -1, the same code
			// as a missing resource.
			LogUtil.writeToFile(aContext, "insertContactPhoto PreconditionFailedException\n");
		}
		catch(ResourceNotFoundException e)
		{
			LogUtil.writeToFile(aContext, "insertContactPhoto ResourceNotFoundException=" + e.getCodeName() +  "\n");
			// Caught before ServiceException because ResourceNotFoundException is a subclass; with
			// the order reversed this handler could never run.
			return -1;
		}
		catch(ServiceException e)
		{
			LogUtil.writeToFile(aContext, "insertContactPhoto ServiceException=" + e.getMessage() +  "\n");
			e.printStackTrace();
			// -2 separates other service errors from the -1 cases; callers such as createContact
			// keep whichever code came last.
			return -2;
		}
		catch(IOException e)
		{
			LogUtil.writeToFile(aContext, "insertContactPhoto IOException=" + e.getMessage() +  "\n");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			LogUtil.writeToFile(aContext, "insertContactPhoto Exception=" + e.getMessage() +  "\n");
			e.printStackTrace();
		}
		finally
		{
			// end releases the request on every path, including the early return 0 after a
			// successful execute.
			if (aRequest != null)
				aRequest.end();
		}
		// Reached after the PreconditionFailed, IOException and generic Exception handlers, which
		// all return no code of their own.
		return -1;
	}
	
	/**
	 * Deletes the photo behind the entry's photo link, guarded by aETag. A stale ETag or a
	 * forbidden response is swallowed, so the caller cannot tell those from success; other service
	 * and IO errors propagate.
	 */
	public static void deleteContactPhoto(ContactsService aService, ContactEntry aContactEntry, String aETag) throws ServiceException, IOException
	{
		Link aPhotoLink = aContactEntry.getContactPhotoLink();

        // With no photo link or an empty href there is nothing to delete, and the method returns
        // without a request.
        if(aPhotoLink != null && aPhotoLink.getHref() != null && aPhotoLink.getHref().length() > 0)
        {
        	try
        	{
	        	// The delete is sent to the photo URL, not the contact's URL, so the contact
	        	// itself stays.
	        	aService.delete(new URL(aPhotoLink.getHref()), aETag);
        	}
        	catch(PreconditionFailedException e)
        	{
			}
        	catch(ServiceForbiddenException e)
        	{
			}
        }
	}

	/**
	 * Fetches the entry first so that delete() on it carries the fetched ETag. A precondition
	 * failure is only logged to the Android log; other errors, such as a missing contact,
	 * propagate.
	 */
	public static void deleteContact(ContactsService aService, URL aContactAddress) throws ServiceException, IOException
	{
        try
        {
        	// getEntry supplies the current ETag, so the delete matches the server's present
        	// version.
        	ContactEntry aContactEntry = aService.getEntry(aContactAddress, ContactEntry.class);
        	aContactEntry.delete();
        }
        catch(PreconditionFailedException e) 
        {
        	Log.i("ZenveTia", "PreconditionFailedException=" + e.getMessage());
        }
	}
	
	/**
	 * Reads the contact, appends a group membership whose deleted flag is bIsDelete and whose href
	 * is aGroupID, and sends the entry back through its edit link. Returns the server's copy, or
	 * null when the update fails its ETag check.
	 */
	public static ContactEntry changeGroupMembership(ContactsService aService, URL aContactAddress, String aGroupID, boolean bIsDelete) throws IOException, ServiceException
	{
		ContactEntry aContactEntry = aService.getEntry(aContactAddress, ContactEntry.class);
        // The membership is appended to whatever memberships the fetched entry already had.
        aContactEntry.addGroupMembershipInfo(new GroupMembershipInfo(bIsDelete, aGroupID));

        URL aPostUrl = new URL(aContactEntry.getEditLink().getHref());
        ContactEntry aResultEntry = null;
        try
        {
        	// The fetched entry's ETag guards this update; a concurrent change elsewhere makes it
        	// fail, and null is returned.
        	aResultEntry = aService.update(aPostUrl, aContactEntry);
        }
        catch(PreconditionFailedException e)
        {
			
		}
        return aResultEntry;
	}
	
	/**
	 * Reads every contact group in pages of 100 until a page comes back short. For example, 250
	 * groups take pages of 100, 100 and 50.
	 */
	public static ArrayList<ContactGroupEntry> queryGroups(ContactsService aService) throws ServiceException, IOException
	{
		URL aResultFeedUrl = new URL("https://www.google.com/m8/feeds/groups/default/full");
        Query aMyQuery;
        ContactGroupFeed aResultFeed;

        aMyQuery = new Query(aResultFeedUrl);
        aMyQuery.setMaxResults(100);
        ArrayList<ContactGroupEntry> aArray = new ArrayList<ContactGroupEntry>();
        int iCount = 0;
        do
        {
        	// Same 1-based stride as the contact feeds, with 100 as the page size: start indexes
        	// run 1, 101, 201.
        	aMyQuery.setStartIndex(100 * iCount + 1);
            
        	// Send the request and receive the response:
            aResultFeed = aService.getFeed(aMyQuery, ContactGroupFeed.class);

            for (ContactGroupEntry aEntry : aResultFeed.getEntries())
            {
            	aArray.add(aEntry);
            }
            iCount++;
        }
        while (aResultFeed.getEntries().size() == 100);
        
        return aArray;
	}
	
	/**
	 * Reads every contact group in ascending sort order, in pages of MAX_RESULT, and returns the
	 * entries as the feed gives them; no filter on edit time is sent with the query.
	 */
	public static ArrayList<ContactGroupEntry> queryPartialGroups(ContactsService aService, DateTime aLastSyncTime) throws ServiceException, IOException
	{		
        if (aService == null || aService.getAuthTokenFactory() == null || aService.getAuthTokenFactory().getAuthToken() == null)
        {
        	aService.getAuthTokenFactory().getAuthToken();
        }
        
		URL aResultFeedUrl = new URL("https://www.google.com/m8/feeds/groups/default/full");
        Query aMyQuery;
        ContactGroupFeed aResultFeed;

        aMyQuery = new Query(aResultFeedUrl);
        aMyQuery.setMaxResults(MAX_RESULT);
        // sortorder=ascending fixes the order of the returned groups, so the list order is the
        // same from one call to the next.
        aMyQuery.setStringCustomParameter("sortorder", "ascending");
        int iCount = 0;
        ArrayList<ContactGroupEntry> aArray = new ArrayList<ContactGroupEntry>();
        do
        {
        	aMyQuery.setStartIndex(MAX_RESULT * iCount + 1);
            
        	// Send the request and receive the response:
            aResultFeed = aService.getFeed(aMyQuery, ContactGroupFeed.class);
            
            for (ContactGroupEntry aEntry : aResultFeed.getEntries())
            {
            	aArray.add(aEntry);
            }
            iCount++;
        }
        while (aResultFeed.getEntries().size() == MAX_RESULT);
        
        return aArray;
	}
	
	/**
	 * Inserts a new group with the given title into the default group feed. The returned entry is
	 * the server's copy, carrying the id and edit link that later calls need.
	 */
	public static ContactGroupEntry createContactGroup(String groupTitle, ContactsService aService) throws ServiceException, IOException
	{
		ContactGroupEntry group = new ContactGroupEntry();

		// Set the group title.
		group.setTitle(new PlainTextConstruct(groupTitle));
		
		// Ask the service to insert the new group entry.
		URL postUrl = new URL("https://www.google.com/m8/feeds/groups/default/full");
		// Insert failures propagate as exceptions rather than being turned into null.
		ContactGroupEntry aResultEntry = aService.insert(postUrl, group);
		return aResultEntry;
	}
	
	/**
	 * Fetches one group by bare id; unlike updateContactGroup and deleteContactGroup, which take a
	 * full group URL, this appends aGroupID to the feed path.
	 */
	public static ContactGroupEntry retrieveContactGroup(String aGroupID, ContactsService aService) throws ServiceException, IOException
	{
		// aGroupID is appended unchanged, so it must not already hold a URL or a leading slash.
		URL aUrl = new URL("https://www.google.com/m8/feeds/groups/default/full/" + aGroupID);
		ContactGroupEntry aResultEntry = aService.getEntry(aUrl, ContactGroupEntry.class);
		return aResultEntry;
	}
	
	/**
	 * Retitles a group addressed by its full URL: fetch, change the title, then send it back
	 * through the edit link. Returns null when the update fails its ETag check.
	 */
	public static ContactGroupEntry updateContactGroup(String aGroupID, String aGroupName, ContactsService aService) throws ServiceException, IOException
	{
		aGroupID = aGroupID.replace("http:", "https:");
		
		// The ID is switched to https before the fetch, the same rewrite queryContact applies to
		// contact IDs.
		ContactGroupEntry aGroup = aService.getEntry(new URL(aGroupID), ContactGroupEntry.class);
		
		// Update the group name.
		aGroup.setTitle(new PlainTextConstruct(aGroupName));

		// Send the request to the Contacts service to update the group.
		URL aEditUrl = new URL(aGroup.getEditLink().getHref());
		ContactGroupEntry aResultEntry = null;
	    try
	    {
	    	// The fetched ETag guards this update, so a group changed elsewhere since the fetch is
	    	// not overwritten.
	    	aResultEntry = aService.update(aEditUrl, aGroup);
	    }
	    catch(PreconditionFailedException e)
	    {

	    }
	    return aResultEntry;
	}

	/**
	 * Deletes a group addressed by its full URL. The entry is fetched first so the delete carries
	 * its current ETag; a precondition failure is ignored without notice.
	 */
	public static void deleteContactGroup(String aGroupID, ContactsService aService) throws ServiceException, IOException
	{
		aGroupID = aGroupID.replace("http:", "https:");
		
		ContactGroupEntry aGroup = aService.getEntry(new URL(aGroupID), ContactGroupEntry.class);
		
	    try
	    {
	    	// The delete uses the fetched entry's own links and ETag, so no URL is built here.
	    	aGroup.delete();
	    }
	    catch(PreconditionFailedException e)
	    {

	    }
	}

	/**
	 * Dumps an entry's name, websites, categories, events, extended properties, hobbies,
	 * relations, extensions, source, content and group memberships to the Android log for
	 * debugging. It changes nothing, and the annotation silences deprecation warnings from the
	 * accessors it calls.
	 */
	@SuppressWarnings("deprecation")
	public static void LogContactEntry(ContactEntry aContactEntry)
	{
  		Log.i("ZenveTia", "aContactEntry.hasName()=" + aContactEntry.hasName());
  		if (aContactEntry.hasName() == true)
  		{
  			Log.i("ZenveTia", "FullName=" + aContactEntry.getName().getFullName());
  			Log.i("ZenveTia", "FamilyName=" + aContactEntry.getName().getFamilyName());
  			Log.i("ZenveTia", "GivenName=" + aContactEntry.getName().getGivenName());
  		}
  		
   		Log.i("ZenveTia", "aContactEntry.hasWebsites()=" + aContactEntry.hasWebsites());
  		if (aContactEntry.hasWebsites() == true)
  		{
  			for (Website aWebsite: aContactEntry.getWebsites())
  			{
  				Log.i("ZenveTia", "Href()=" + aWebsite.getHref());
  				Log.i("ZenveTia", "Label()=" + aWebsite.getLabel());
  				Log.i("ZenveTia", "Rel()=" + aWebsite.getRel());
  				Log.i("ZenveTia", "ExtensionLocalName()=" + aWebsite.getExtensionLocalName());
  			}
  		}
  		
  		for (Category aCategory: aContactEntry.getCategories())
  			Log.i("ZenveTia", "Category toString()=" + aCategory.toString());
  		
		for (Event aEvent: aContactEntry.getEvents())
  			Log.i("ZenveTia", "Event toString()=" + aEvent.toString());
  		
   		for (ExtendedProperty aExtendedProperty: aContactEntry.getExtendedProperties())
  			Log.i("ZenveTia", "ExtendedProperty toString()=" + aExtendedProperty.toString());
  		
  		for (Hobby aHobby: aContactEntry.getHobbies())
  			Log.i("ZenveTia", "Hobby toString()=" + aHobby.toString());
  		
  		for (Relation aRelation: aContactEntry.getRelations())
  			Log.i("ZenveTia", "Relation toString()=" + aRelation.toString());
  		
  		Log.i("ZenveTia", "aContactEntry toString()=" + aContactEntry.toString());
  		
  		for (Extension aExtension: aContactEntry.getExtensions())
  			Log.i("ZenveTia", "Extension toString()=" + aExtension.toString());

  		if (aContactEntry.getSource() != null && aContactEntry.getSource().getGenerator() != null)
  		{
  			Log.i("ZenveTia", "getSource getName()=" + aContactEntry.getSource().getGenerator().getName());
  			Log.i("ZenveTia", "getSource getHref()=" + aContactEntry.getSource().getGenerator().getHref());
  		}
  		
  		Log.i("ZenveTia", "getPlainTextContent()=" + aContactEntry.getPlainTextContent());
  		
  		if (aContactEntry.hasGroupMembershipInfos() == true)
  		{
  	         for (GroupMembershipInfo group : aContactEntry.getGroupMembershipInfos())
			 {
  	        	Log.i("ZenveTia", "Group Href()=" + group.getHref());
  	        	Log.i("ZenveTia", "Group getExtensionLocalName()=" + group.getExtensionLocalName());
  	        	Log.i("ZenveTia", "Group toString()=" + group.toString());
			 }
  		}
  	}
	
	/**
	 * Converts a fetched ContactEntry into a new ContactInfo, the inverse of setContactEntry. Rels
	 * become the same numeric type codes, bracketed tags in labels, extended property names and
	 * user-defined keys are routed to their special fields, and unrecognised properties and keys
	 * are kept as hidden or custom fields so they can be written back.
	 */
	public static ContactInfo parserContactEntry(ContactEntry aContactEntry)
	{
		ContactInfo aContactInfo = new ContactInfo();
		
		{	//　Contact ID
			// The self link becomes the contact ID used by queryContact and updateContact; an
			// entry without a self link throws here.
			aContactInfo.setContactID(aContactEntry.getSelfLink().getHref());
		}
		
		{	// 暱稱
			if (aContactEntry.hasNickname() == true && aContactEntry.getNickname().hasValue() == true)
			{
				aContactInfo.setNickName(aContactEntry.getNickname().getValue());
			}
		}
		
	    // An entry has at most one structured Name, so it becomes the first item in the name list.
	    // Second to fourth names are added later from the tagged user-defined fields.
	    if (aContactEntry.hasName() == true)
	    {	// 名字區
	    	ContactNameInfo aMainNameInfo = new ContactNameInfo();
	    	
	    	Name aName = aContactEntry.getName();
	    	if (aName.hasNamePrefix() == true)
	    		aMainNameInfo.mPrefix = aName.getNamePrefix().getValue();
	    	
	    	if (aName.hasGivenName() == true)
	    	{
	    		aMainNameInfo.mFirst = aName.getGivenName().getValue();
	    		if (aName.getGivenName().hasYomi() == true)
	    			aMainNameInfo.mFirstPhonetic = aName.getGivenName().getYomi();
	    	}
	    	
	    	if (aName.hasAdditionalName() == true)
	    		aMainNameInfo.mMiddle = aName.getAdditionalName().getValue();
	    	
	    	if (aName.hasFamilyName() == true)
	    	{
	    		aMainNameInfo.mLast = aName.getFamilyName().getValue();
	    		if (aName.getFamilyName().hasYomi() == true)
	    			aMainNameInfo.mLastPhonetic = aName.getFamilyName().getYomi();
	    	}
	    	
	    	if (aName.hasNameSuffix() == true)
	    		aMainNameInfo.mSuffix = aName.getNameSuffix().getValue();
	    	
	    	// The structured name is added before any tagged names, so it stays first in the list.
	    	aContactInfo.addNameFields(aMainNameInfo);
	    }
	    
	    {	// Email
	    	if (aContactEntry.hasEmailAddresses())
			{
	    		for (Email aEmail: aContactEntry.getEmailAddresses())
				{
    		    	ContactEmailInfo aEmailField = new ContactEmailInfo();    		    	
    		    	aEmailField.mValue = aEmail.getAddress();
    		    	// Work rel gives 701, home gives 702, and everything else, including a missing
    		    	// rel, gives 703.
    		    	if (aEmail.getRel() != null && aEmail.getRel().equals("http://schemas.google.com/g/2005#work") == true)
    		    		aEmailField.mType = 701;
    		    	else if (aEmail.getRel() != null && aEmail.getRel().equals("http://schemas.google.com/g/2005#home") == true)
    		    		aEmailField.mType = 702;
    		    	else
    		    		aEmailField.mType = 703;
    		    	
    		    	aContactInfo.addEmailFields(aEmailField);
				}
			}
	    }
	    
	    {	// IM
			if (aContactEntry.hasImAddresses())
			{
				for (Im aIm: aContactEntry.getImAddresses())   	 				
				{
		    		 // Only IMs with the other rel are read, the only rel setContactEntry writes.
		    		 // An IM with another rel, or with an unlisted protocol, is dropped.
		    		 if (aIm.hasRel() == true && aIm.getRel().equals("http://schemas.google.com/g/2005#other") == true)
		    		 {
		    		 	ContactImInfo aFieldInfo = new ContactImInfo();
		    		 	aFieldInfo.mValue = aIm.getAddress();
		    		 	// Each protocol maps to the code the write switch used, for example AIM to
		    		 	// 908 and SKYPE to 901, so IMs round-trip unchanged.
		    		 	if (aIm.getProtocol() != null && aIm.getProtocol().equals("http://schemas.google.com/g/2005#AIM") == true)
		    		 	{
		    		 		aFieldInfo.mType = 908;
		    		 		aContactInfo.addIMFields(aFieldInfo);
	    		    	}
		    		 	else if (aIm.getProtocol() != null && aIm.getProtocol().equals("http://schemas.google.com/g/2005#GOOGLE_TALK") == true)
		    		 	{
		    		 		aFieldInfo.mType = 907;
		    		 		aContactInfo.addIMFields(aFieldInfo);
	    		    	}	
		    		 	else if (aIm.getProtocol() != null && aIm.getProtocol().equals("http://schemas.google.com/g/2005#ICQ") == true)
		    		 	{
		    		 		aFieldInfo.mType = 904;
		    		 		aContactInfo.addIMFields(aFieldInfo);
	    		    	}		    		 	
		    		 	else if (aIm.getProtocol() != null && aIm.getProtocol().equals("http://schemas.google.com/g/2005#JABBER") == true)
		    		 	{
		    		 		aFieldInfo.mType = 906;
		    		 		aContactInfo.addIMFields(aFieldInfo);
	    		    	}		    		 	
		    		 	else if (aIm.getProtocol() != null && aIm.getProtocol().equals("http://schemas.google.com/g/2005#MSN") == true)
		    		 	{
		    		 		aFieldInfo.mType = 902;
		    		 		aContactInfo.addIMFields(aFieldInfo);
	    		    	}	
		    		 	else if (aIm.getProtocol() != null && aIm.getProtocol().equals("http://schemas.google.com/g/2005#QQ") == true)
		    		 	{
		    		 		aFieldInfo.mType = 905;
		    		 		aContactInfo.addIMFields(aFieldInfo);
	    		    	}	
		    		 	else if (aIm.getProtocol() != null && aIm.getProtocol().equals("http://schemas.google.com/g/2005#SKYPE") == true)
		    		 	{
		    		 		aFieldInfo.mType = 901;
		    		 		aContactInfo.addIMFields(aFieldInfo);
	    		    	}		 
		    		 	else if (aIm.getProtocol() != null && aIm.getProtocol().equals("http://schemas.google.com/g/2005#YAHOO") == true)
		    		 	{
		    		 		aFieldInfo.mType = 903;
		    		 		aContactInfo.addIMFields(aFieldInfo);
	    		    	}
		    		 }
				}
			}
		}
	    
	    {	// Website
	    	if (aContactEntry.hasWebsites() == true)
	    	{
	    		for (Website aWebsite: aContactEntry.getWebsites())
	    		{
	    			// Websites with a rel become URL fields. A rel not listed below still adds a
	    			// field, with mType left unassigned here. Websites with only a label are
	    			// checked for the card-image tags instead.
	    			if (aWebsite.hasRel() == true)
	    			{
	    				ContactUrlInfo aUrlField = new ContactUrlInfo();
	    		    	aUrlField.mValue = aWebsite.getHref();
	    		    	if (aWebsite.getRel() != null && aWebsite.getRel().equals(Website.Rel.WORK) == true)
	    		    		aUrlField.mType = 802;
	    		    	else if (aWebsite.getRel() != null && aWebsite.getRel().equals(Website.Rel.HOME) == true)
	    		    		aUrlField.mType = 803;
	    		    	else if (aWebsite.getRel() != null && aWebsite.getRel().equals(Website.Rel.OTHER) == true)
	    		    		aUrlField.mType = 804;
	    		    	else if (aWebsite.getRel() != null && aWebsite.getRel().equals(Website.Rel.HOME_PAGE) == true)
	    		    		aUrlField.mType = 801;
	    		    	else if (aWebsite.getRel() != null && aWebsite.getRel().equals(Website.Rel.BLOG) == true)
	    		    		aUrlField.mType = 809;
	    		    	else if (aWebsite.getRel() != null && aWebsite.getRel().equals(Website.Rel.PROFILE) == true)
	    		    		aUrlField.mType = 810;
	    		    	
	    		    	aContactInfo.addUrlFields(aUrlField);
    		    	}
	    			else if(aWebsite.hasLabel() == true)
	    			{	// 尋找自訂標籤的網址
	    				// The [fci] tag marks the front card image and [rci] the back; a label
	    				// with neither tag is ignored.
	    				if (aWebsite.getLabel().contains("[fci]") == true)
	    				{
	    					String aAttribute = aWebsite.getHref();
	    					
	    					Log.i("ZenveTia", "FRONT_LINK_KW href=" + aAttribute);
	    	                // Drive links come in two shapes: a download link, whose id is pulled
	    	                // from the query, and a file view link, whose id is a path segment.
	    	                if(aAttribute != null && aAttribute.contains("drive.google.com") == true)
	    	                {
	    	                	if(aAttribute.endsWith("download") == true)
	    	                	{
	    	                		// Takes the text between the first = and the first &. For a
	    	                		// query of id=ABC&export=download this gives ABC, so the id
	    	                		// must be the first parameter and be followed by another.
	    	                		String aGDriveID = aAttribute.substring(aAttribute.indexOf("=") + 1, aAttribute.indexOf("&"));
	    	                		aContactInfo.setGDriveID(true, aGDriveID);
	    	                		// Flags that the image link returned below differs from the
	    	                		// one stored on the server, since the download form is
	    	                		// rewritten into a file view link.
	    	                		aContactInfo.setChangeLink(true);
	    	                		aAttribute = "https://drive.google.com/file/d/" + aGDriveID + "/view?usp=drivesdk";
	    	                	}
	    	                	else
	    	                	{
	    	                		// https://drive.google.com/file/d/{id}/view?usp=drivesdk
	    	                		String[] aSplitStringArray = aAttribute.split("/");
	    	                		// Splitting a file view link on / gives the scheme, an empty
	    	                		// string, the host, file, d and then the id, so index 5 holds
	    	                		// the id and at least six pieces are needed.
	    	                		if (aSplitStringArray != null && aSplitStringArray.length > 5)
	    	                		{
	    	                			String aGDriveID = aSplitStringArray[5];
	    	                			aContactInfo.setGDriveID(true, aGDriveID);
	    	                		}
	    	                	}
	    	                }
	    	                else if(aAttribute != null && aAttribute.contains("plus.google.com/photos") == true)
	    	                {
	    	                	// Google相簿: photo id follows pid=, owner id follows oid=
	    	                	String aPID = aAttribute.substring(aAttribute.indexOf("pid=") + 4, aAttribute.indexOf("&"));
	    	                	// The photo id runs from after pid= to the first & in the link,
	    	                	// and the owner id from after oid= to the end. A link without & or
	    	                	// pid= cuts the wrong range or throws.
	    	                	String aOID = aAttribute.substring(aAttribute.indexOf("oid=") + 4, aAttribute.length());
	    	                	aContactInfo.setFrontCardImageID(aPID, aOID);
	    	                }
	    	                else if(aAttribute != null && aAttribute.contains("picasaweb.google.com") == true)
	    	                {
	    	                	// 網頁相簿 https://picasaweb.google.com/{userId}/WorldCard#{photoId}
	    	                	String[] aSplitStringArray = aAttribute.split("/");
	    	                	// Five pieces means scheme, empty, host, user id and a last
	    	                	// segment. The photo id is whatever follows WorldCard# in that
	    	                	// last segment.
	    	                	if (aSplitStringArray != null && aSplitStringArray.length == 5)
	    	                	{
	    	                		String aUserID = aSplitStringArray[3];
	    	                		String aPhotoID = aSplitStringArray[4];
	    	                		
	    	                		if (aPhotoID != null && aPhotoID.contains("WorldCard#") == true)
	    	                		{
	    		                		String aPID = aPhotoID.substring(aPhotoID.indexOf("WorldCard#") + "WorldCard#".length(), aPhotoID.length());
	    		                		aContactInfo.setFrontCardImageID(aUserID, aPID);
	    	                		}
	    	                	}
	    	                	else if (aSplitStringArray != null && aSplitStringArray.length == 12)
	    	                	{
	    	                		String aUserID = aSplitStringArray[9];
	    	                		String aPhotoID = aSplitStringArray[11];
	    	                		
	    	                		if (aPhotoID != null && aPhotoID.contains("?") == true)
	    	                		{
	    		                		String aPID = aPhotoID.substring(0, aPhotoID.indexOf("?"));
	    		                		aContactInfo.setFrontCardImageID(aUserID, aPID);
	    	                		}
	    	                	}
	    	                }

	    	                // Stores the link, rewritten in the download case, as the front image
	    	                // link, whichever of the branches above matched.
	    	                aContactInfo.setImageLink(aAttribute, true);
	    				}
	    				else if (aWebsite.getLabel().contains("[rci]") == true)
	    				{
	    					// Back-side handling mirrors the front one, writing through the false
	    					// variants of setGDriveID and setImageLink and through
	    					// setRearCardImageID.
	    					String aAttribute = aWebsite.getHref();
	    					
	    					Log.i("ZenveTia", "REAR_LINK_KW href=" + aAttribute);
	    	                if(aAttribute != null && aAttribute.contains("drive.google.com") == true)
	    	                {
	    	                	if(aAttribute.endsWith("download") == true)
	    	                	{
	    	                		String aGDriveID = aAttribute.substring(aAttribute.indexOf("=") + 1, aAttribute.indexOf("&"));
	    	                		aContactInfo.setGDriveID(false, aGDriveID);
	    	                		aContactInfo.setChangeLink(true);
	    	                		aAttribute = "https://drive.google.com/file/d/" + aGDriveID + "/view?usp=drivesdk";
	    	                	}
	    	                	else
	    	                	{
	    	                		// https://drive.google.com/file/d/{id}/view?usp=drivesdk
	    	                		String[] aSplitStringArray = aAttribute.split("/");
	    	                		if (aSplitStringArray != null && aSplitStringArray.length > 5)
	    	                		{
	    	                			String aGDriveID = aSplitStringArray[5];
	    	                			aContactInfo.setGDriveID(false, aGDriveID);
	    	                		}
	    	                	}
	    	                }
	    	                else if(aAttribute != null && aAttribute.contains("plus.google.com/photos") == true)
	    	                {
	    	                	// Google相簿: photo id follows pid=, owner id follows oid=
	    	                	String aPID = aAttribute.substring(aAttribute.indexOf("pid=") + 4, aAttribute.indexOf("&"));
	    	                	String aOID = aAttribute.substring(aAttribute.indexOf("oid=") + 4, aAttribute.length());
	    	                	aContactInfo.setRearCardImageID(aPID, aOID);
	    	                }
	    	                else if(aAttribute != null && aAttribute.contains("picasaweb.google.com") == true)
	    	                {
	    	                	// 網頁相簿 https://picasaweb.google.com/{userId}/WorldCard#{photoId}
	    	                	String[] aSplitStringArray = aAttribute.split("/");
	    	                	if (aSplitStringArray != null && aSplitStringArray.length == 5)
	    	                	{
	    	                		String aUserID = aSplitStringArray[3];
	    	                		String aPhotoID = aSplitStringArray[4];
	    	                		
	    	                		if (aPhotoID != null && aPhotoID.contains("WorldCard#") == true)
	    	                		{
	    		                		String aPID = aPhotoID.substring(aPhotoID.indexOf("WorldCard#") + "WorldCard#".length(), aPhotoID.length());
	    		                		aContactInfo.setRearCardImageID(aUserID, aPID);
	    	                		}	
	    	                	}
	    	                	else if (aSplitStringArray != null && aSplitStringArray.length == 12)
	    	                	{
	    	                		String aUserID = aSplitStringArray[9];
	    	                		String aPhotoID = aSplitStringArray[11];
	    	                		
	    	                		if (aPhotoID != null && aPhotoID.contains("?") == true)
	    	                		{
	    		                		String aPID = aPhotoID.substring(0, aPhotoID.indexOf("?"));
	    		                		aContactInfo.setRearCardImageID(aUserID, aPID);
	    	                		}
	    	                	}
	    	                }

	    	                aContactInfo.setImageLink(aAttribute, false);
	    				}
	    			}
	    		}
	    	}
	    }
	    
	    {	// Telephone
	    	if (aContactEntry.hasPhoneNumbers())
			{
	    		for (PhoneNumber aPhone: aContactEntry.getPhoneNumbers())
				{
        	    	ContactPhoneInfo aPhoneField = new ContactPhoneInfo();
        	    	
        	    	aPhoneField.mValue = aPhone.getPhoneNumber();
        	    	// Phones with a rel are always added; a rel outside the listed ones leaves
        	    	// mType unassigned here. Reading a main rel gives 604, while setContactEntry
        	    	// writes 604 as company_main.
        	    	if (aPhone.getRel() != null)
        	    	{
        	    		if (aPhone.getRel().equals("http://schemas.google.com/g/2005#work") == true)
        	    		{	// 公司電話    		    
        	    			aPhoneField.mType = 601;
            	    	}
            	    	else if(aPhone.getRel().equals("http://schemas.google.com/g/2005#work_fax") == true)
            	    	{	// 工作傳真
            	    		aPhoneField.mType = 607;
            	    	}
            	    	else if(aPhone.getRel().equals("http://schemas.google.com/g/2005#home") == true)
            	    	{	// 住宅電話
            	    		aPhoneField.mType = 602;
            	    	}
            	    	else if(aPhone.getRel().equals("http://schemas.google.com/g/2005#home_fax") == true)
            	    	{	// 住宅傳真
            	    		aPhoneField.mType = 608;
            	    	}
            	    	else if(aPhone.getRel().equals("http://schemas.google.com/g/2005#mobile") == true)
            	    	{	// 手機
            	    		aPhoneField.mType = 603;
            	    	}
            	    	else if(aPhone.getRel().equals("http://schemas.google.com/g/2005#main") == true)
            	    	{   // 公司
            	    		aPhoneField.mType = 604;
            	    	}
            	    	else if(aPhone.getRel().equals("http://schemas.google.com/g/2005#other") == true)
            	    	{	// 其它
            	    		aPhoneField.mType = 609;
            	    	}
            	    	else if(aPhone.getRel().equals("http://schemas.google.com/g/2005#pager") == true)
            	    	{   // BP機
            	    		aPhoneField.mType = 606;
            	    	}			                
            	    	
            	    	aContactInfo.addPhoneFields(aPhoneField);
        	    	}
        	    	else if (aPhone.getLabel() != null)
        	    	{
        	    		// Phones without a rel are added when they have a label; iPhone gives 605
        	    		// and grandcentral 611, and other labels leave mType unassigned. Phones
        	    		// with neither rel nor label are skipped.
        	    		if (aPhone.getLabel().equals("iPhone") == true)
          	            {	// iPhone
          	            	aPhoneField.mType = 605;
          	            }
            	    	else if (aPhone.getLabel().equals("grandcentral") == true)
          	            {
            	    		aPhoneField.mType = 611;
          	            }	
        	    		
        	    		aContactInfo.addPhoneFields(aPhoneField);
        	    	}
   	            }
			}
	    }
	    
	    {	// Address
	    	if (aContactEntry.hasStructuredPostalAddresses() == true)
			{
				for (StructuredPostalAddress aPostalAddress: aContactEntry.getStructuredPostalAddresses())   	 				
				{
        			ContactAddressInfo aAddressField = new ContactAddressInfo();
        			
		        	if (aPostalAddress.getStreet() != null)
		        		aAddressField.mStreet = aPostalAddress.getStreet().getValue();
		        	
		        	if (aPostalAddress.getCity() != null)
		        		aAddressField.mCity = aPostalAddress.getCity().getValue();
		        	
		        	if (aPostalAddress.getCountry() != null)
		        	{
	        			aAddressField.mCountryName = aPostalAddress.getCountry().getValue();
	        			aAddressField.mCountryCode = aPostalAddress.getCountry().getCode();
		        	}
		        	
		        	if (aPostalAddress.getPostcode() != null)
		        		aAddressField.mPostCode = aPostalAddress.getPostcode().getValue();
		        	
		        	if (aPostalAddress.getRegion() != null)
		        		aAddressField.mRegion = aPostalAddress.getRegion().getValue();
		        	
		        	// Addresses are added only when a rel is present, with work, home and other
		        	// mapping to 301, 302 and 303.
		        	if (aPostalAddress.getRel() != null)
		        	{
		        		if (aPostalAddress.getRel().equals("http://schemas.google.com/g/2005#work") == true)
		        		{
		        			aAddressField.mType = 301;
	    		    	}
	    		    	else if (aPostalAddress.getRel().equals("http://schemas.google.com/g/2005#home") == true)
	    		    	{
	    		    		aAddressField.mType = 302;
	    		    	}
	    		    	else if (aPostalAddress.getRel().equals("http://schemas.google.com/g/2005#other") == true)
	    		    	{
	    		    		aAddressField.mType = 303;
	    		    	}		    		 	
	        			
	        			aContactInfo.addAddressFields(aAddressField);
		        	}
		            
		        }
			}
	    }
	    
	    {	// 單位
	    	// Every organization is added in feed order and none is marked main here, so
	    	// setContactEntry would add them all without a main one first.
	    	if (aContactEntry.hasOrganizations() == true)
			{
	    		for (Organization aOrg: aContactEntry.getOrganizations())
				{
        	 		ContactOrganizationInfo aOrgInfo = new ContactOrganizationInfo();
        	 		
        	 		if (aOrg.getOrgName() != null)
        	 		{
        	 			if (aOrg.getOrgName().hasValue() == true)
        	 				aOrgInfo.mCompany = aOrg.getOrgName().getValue();
    	 				if (aOrg.getOrgName().hasYomi() == true)
    	 					aOrgInfo.mCompanyPhonetic = aOrg.getOrgName().getYomi();
        	 		}
        	 		if (aOrg.getOrgDepartment() != null && aOrg.getOrgDepartment().hasValue() == true)
        	 			aOrgInfo.mDepartment = aOrg.getOrgDepartment().getValue();
        	 		if (aOrg.getOrgTitle() != null && aOrg.getOrgTitle().hasValue() == true)
        	 			aOrgInfo.mJobTitle = aOrg.getOrgTitle().getValue();
        	 		
        	 		// Company, phonetic, department and title are each filled only when present,
        	 		// so a bare Organization element adds an info with nothing set.
        	 		aContactInfo.addOrganizationFields(aOrgInfo);
				}
			}
	    }
	    
	    {	// 生日
	    	// A missing birthday explicitly clears the field to null rather than leaving it
	    	// untouched.
	    	if (aContactEntry.hasBirthday() == true)
	    	{
	    		if (aContactEntry.getBirthday() != null && aContactEntry.getBirthday().getWhen() != null)
	    		{
	    			ContactDateTimeInfo aBirthdayInfo = new ContactDateTimeInfo();
	    		
	    			String aBirthday = aContactEntry.getBirthday().getWhen();
	    			// A yearless birthday in --MM-dd form goes through convertDate; a full date is
	    			// parsed directly, and a malformed full date throws from parseDate.
	    			if (aBirthday.startsWith("--") == true)
	    			{
	    				// --08-19
	    				aBirthdayInfo.mValue = convertDate(aBirthday);
	    			}
	    			else
	    			{	
	    				aBirthdayInfo.mValue = DateTime.parseDate(aBirthday);
	    			}
	    			// 1001 tags the birthday's date type; setContactEntry writes the birthday from
	    			// getBirthday(), not through the event codes.
	    			aBirthdayInfo.mType = 1001;
	    			aContactInfo.setBirthday(aBirthdayInfo);
	    		}
	    	}
	    	else
	    		aContactInfo.setBirthday(null);
	    }
	    
	    {	// 通知時間
    		if (aContactEntry.hasEvents() == true)
			{
				for (Event aEvent: aContactEntry.getEvents())
				{
        			ContactDateTimeInfo aEventInfo = new ContactDateTimeInfo();
        			// getWhen() is used without a null check, so every event is expected to carry
        			// a When.
        			aEventInfo.mValue = aEvent.getWhen().getStartTime();
        			// Only events with a rel are kept: anniversary becomes 1002 and any other rel
        			// 1003.
        			if (aEvent.getRel() != null)
        			{
        				if (aEvent.getRel().equals("anniversary") == true)
	        			{
	        				aEventInfo.mType = 1002;
	    		    	}
	    		    	else
	    		    	{
	    		    		aEventInfo.mType = 1003;
	    		    	}
	        			
	        			aContactInfo.addDateTimeFields(aEventInfo);
        			}
				}
			}
    	}
	    
	    {	// Note
	    	// The plain-text content becomes the note. An entry written with the single-space
	    	// placeholder comes back with a note of one space.
	    	if (aContactEntry.getContent() != null)
	    		aContactInfo.setNote(aContactEntry.getPlainTextContent());
	    }
	    
	    {	// 群組
	    	if (aContactEntry.hasGroupMembershipInfos() == true)
	    	{
		        for (GroupMembershipInfo aGroup : aContactEntry.getGroupMembershipInfos())
		        {
		        	// Memberships without an href are skipped; the rest are stored as the full
		        	// href strings that setContactEntry writes back.
		        	if (aGroup.hasHref() == true)
		        		aContactInfo.addGroupMembership(aGroup.getHref());
		        }
	    	}
	    }
	    
	    {	// 拓展欄位
	    	if (aContactEntry.hasExtendedProperties() == true)
	    	{
	    		for (ExtendedProperty aProperty: aContactEntry.getExtendedProperties())
		   		{
	    			// Only properties with both a name and a text value are read; properties
	    			// without a value are skipped entirely.
	    			if (aProperty.hasValue() == true && aProperty.getName() != null)
	    			{
	    				Log.i("ZenveTia", "getName=" + aProperty.getName());
	    				
	    				// Tags are tested in this order, and the first contained tag wins. A name
	    				// holding [ciid] feeds the image info; [lang], [unver], [favor], [paid]
	    				// and [ppext2] all go to parserHideFieldInfo.
	    				if (aProperty.getName().contains("[ciid]") == true)
		            	{	// 影像標示
		            		aContactInfo.parserImageInfo(aProperty.getValue());
		            	}
		            	else if(aProperty.getName().contains("[lang]") == true)
		            	{	// 語言
		            		aContactInfo.parserHideFieldInfo(aProperty.getValue());
		            	}
		            	else if(aProperty.getName().contains("[unver]") == true)
		            	{	// 未驗證
		            		aContactInfo.parserHideFieldInfo(aProperty.getValue());
		            	}
		            	else if(aProperty.getName().contains("[favor]") == true)
		            	{	// 標星
		            		aContactInfo.parserHideFieldInfo(aProperty.getValue());
		            	}
		            	else if(aProperty.getName().contains("[paid]") == true)
		            	{	// 標等級
		            		aContactInfo.parserHideFieldInfo(aProperty.getValue());
		            	}
		            	else if(aProperty.getName().contains("[ppext2]") == true)
		            	{
		            		Log.i("ZenveTia", "getValue=" + aProperty.getValue());
		            		aContactInfo.parserHideFieldInfo(aProperty.getValue());
		            	}
		            	else
		            	{
		            		// Any other property is kept as a hidden field with name and value
		            		// intact, which setContactEntry writes back as a property whose name
		            		// and realm are the same.
		            		ContactHideField aField = new ContactHideField();
		            		aField.mName = aProperty.getName();
		            		aField.mValue = aProperty.getValue();
		            		aContactInfo.addHideField(aField);
		            	}
	    			}
		   		}
	    	}
	    }
	    
	    {
	    	if (aContactEntry.hasUserDefinedFields() == true)
	    	{
		       // One collector per secondary name slot. Each bAdd flag turns true only when a
		       // matching key has a value, so a slot whose keys are all empty adds no name.
		       ContactNameInfo aSecondNameInfo = new ContactNameInfo();
		       boolean bAdd2 = false;
		       ContactNameInfo aThirdNameInfo = new ContactNameInfo();
		       boolean bAdd3 = false;
		       ContactNameInfo aFourthNameInfo = new ContactNameInfo();
		       boolean bAdd4 = false;
		       
		       for (UserDefinedField aDefined: aContactEntry.getUserDefinedFields())
		   	   {
		       		// Set once a key matches a tag, so later slot checks and the custom-field
		       		// fallback are skipped. A matched key with no value is consumed without adding
		       		// anything.
		       		boolean bIsStandard = false;
		        	
		       		if (aDefined.hasKey() == true)
		       		{
		       			// contains does not confuse phonetic and plain tags: [pfn2] does not
		       			// contain [fn2] because the bracket comes before the p. The same holds for
		       			// [pln2] and [ln2].
		       			if (aDefined.getKey().contains("[fn2]") == true)
	   					{
	   						if (aDefined.hasValue() == true)
		        			{
		        				bAdd2 = true;
		        				aSecondNameInfo.mFirst = aDefined.getValue();
					    	}
	   						bIsStandard = true;
	   					}
	   					else if (aDefined.getKey().contains("[pfn2]") == true)
	   					{
	   						if (aDefined.hasValue() == true)
	        				{
	        					bAdd2 = true;
	        					aSecondNameInfo.mFirstPhonetic = aDefined.getValue();
	        				}
	   						bIsStandard = true;
	   					}
	   					else if (aDefined.getKey().contains("[ln2]") == true)
	   					{
	   						if (aDefined.hasValue() == true)
	        				{
	        					bAdd2 = true;
	        					aSecondNameInfo.mLast = aDefined.getValue();
	        				}
	   						bIsStandard = true;
	   					}
	   					else if (aDefined.getKey().contains("[pln2]") == true)
	   					{
	   						if (aDefined.hasValue() == true)
	        				{
	        					bAdd2 = true;
	        					aSecondNameInfo.mLastPhonetic = aDefined.getValue();
	        				}
	   						bIsStandard = true;
	   					}
	   					else if (aDefined.getKey().contains("[mn2]") == true)
	   					{
	   						if (aDefined.hasValue() == true)
	        				{
	        					bAdd2 = true;
	        					aSecondNameInfo.mMiddle = aDefined.getValue();
	        				}
	   						bIsStandard = true;
	   					}
	   					else if (aDefined.getKey().contains("[pf2]") == true)
	   					{
	   						if (aDefined.hasValue() == true)
	        				{
	        					bAdd2 = true;
	        					aSecondNameInfo.mPrefix = aDefined.getValue();
	        				}
	   						bIsStandard = true;
	   					}
	   					else if (aDefined.getKey().contains("[sf2]") == true)
	   					{
	   						if (aDefined.hasValue() == true)
	        				{
	        					bAdd2 = true;
	        					aSecondNameInfo.mSuffix = aDefined.getValue();
	        				}
	   						bIsStandard = true;
	   					}
		       			
		       			// Slot-3 tags are tried only when no slot-2 tag matched the key.
		       			if (bIsStandard == false)
		       			{
		       				if (aDefined.getKey().contains("[fn3]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
			        			{
			        				bAdd3 = true;
			        				aThirdNameInfo.mFirst = aDefined.getValue();
						    	}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[pfn3]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd3 = true;
		        					aThirdNameInfo.mFirstPhonetic = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[ln3]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd3 = true;
		        					aThirdNameInfo.mLast = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[pln3]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd3 = true;
		        					aThirdNameInfo.mLastPhonetic = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[mn3]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd3 = true;
		        					aThirdNameInfo.mMiddle = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[pf3]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd3 = true;
		        					aThirdNameInfo.mPrefix = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[sf3]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd3 = true;
		        					aThirdNameInfo.mSuffix = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		       			}
		       			
		       			// Slot-4 tags are tried only when neither a slot-2 nor a slot-3 tag
		       			// matched.
		       			if (bIsStandard == false)
		       			{
		       				if (aDefined.getKey().contains("[fn4]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
			        			{
			        				bAdd4 = true;
			        				aFourthNameInfo.mFirst = aDefined.getValue();
						    	}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[pfn4]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd4 = true;
		        					aFourthNameInfo.mFirstPhonetic = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[ln4]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd4 = true;
		        					aFourthNameInfo.mLast = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[pln4]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd4 = true;
		        					aFourthNameInfo.mLastPhonetic = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[mn4]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd4 = true;
		        					aFourthNameInfo.mMiddle = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[pf4]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd4 = true;
		        					aFourthNameInfo.mPrefix = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		   					else if (aDefined.getKey().contains("[sf4]") == true)
		   					{
		   						if (aDefined.hasValue() == true)
		        				{
		        					bAdd4 = true;
		        					aFourthNameInfo.mSuffix = aDefined.getValue();
		        				}
		   						bIsStandard = true;
		   					}
		       			}
		       			
		       			if (bIsStandard == false)
		       			{
		       				// A key containing [csn] restores the company SN; one without a value
		       				// is consumed and not kept as a custom field.
		       				if (aDefined.getKey().contains("[csn]") == true)
		            		{	// 公司編號
		            			if (aDefined.hasValue() == true)
			       	            	 aContactInfo.setCompanySN(aDefined.getValue());
		            		}
		       				else
		           			{
		       					// Any other key with a value becomes a custom field, which
		       					// setContactEntry writes back verbatim.
		       					if (aDefined.hasValue() == true)
			       	            {
				       	            ContactCustom aCustom = new ContactCustom();
				       	            aCustom.mName = aDefined.getKey();
				       	            aCustom.mValue = aDefined.getValue();
				       	         	aContactInfo.addCustomField(aCustom);
			       	            }
		           		   	}
		       			}
		       		}
		   	   }
		       
		       // Slots are appended in number order after the structured name, so when the stored
		       // contact had a main name the list order matches the slot numbers setContactEntry
		       // assigns.
		       if (bAdd2 == true)
	    	   {	// 加入第二個名片姓名資料
		    	   aContactInfo.addNameFields(aSecondNameInfo);
	    	   }
		       
		       if (bAdd3 == true)
	    	   {	// 加入第三個名片姓名資料
		    	   aContactInfo.addNameFields(aThirdNameInfo);
	    	   }

		       if (bAdd4 == true)
	    	   {	// 加入第四個名片姓名資料
		    	   aContactInfo.addNameFields(aFourthNameInfo);
	    	   }
	    	}
	    }
	    
	    {
	    	// Photo link and photo ETag are copied when present; updateContact treats a non-empty
	    	// photo ETag in aContactInfo as a reason to skip photo handling.
	    	Link aPhotoLink = aContactEntry.getContactPhotoLink();
	    	if (aPhotoLink != null && aPhotoLink.getHref() != null)
		    	aContactInfo.setPhotoLink(aPhotoLink.getHref());
 
	    	if (aPhotoLink != null && aPhotoLink.getEtag() != null)
	    		aContactInfo.setPhotoETag(aPhotoLink.getEtag());
	    	
	    	// The contact ETag copied here is what queryContact's callers, updateContact among
	    	// them, use as the server's current version.
	    	if (aContactEntry.getEtag() != null)
	    		aContactInfo.setContactETag(aContactEntry.getEtag());
	    	
	    	if (aContactEntry.getPublished() != null)
		    	aContactInfo.setCreateTime(aContactEntry.getPublished());
	    	
	    	if (aContactEntry.getEdited() != null)
		    	aContactInfo.setModifiedTime(aContactEntry.getEdited());
	    }
	    return aContactInfo;
	}
	
	/**
	 * Parses a yearless --MM-dd birthday. The pattern has no year, so SimpleDateFormat fills in
	 * its default year of 1970, and the result is midnight of that day in the device's default
	 * zone.
	 */
	private static DateTime convertDate(String aDateString)
    {
        DateTime aDateTime;
 
        // The leading -- is literal text in the pattern, so only strings in exactly this form
        // parse.
        SimpleDateFormat format = new SimpleDateFormat("--MM-dd");
        try 
        {
        	Date dateTime = format.parse(aDateString);
 
            // The DateTime is tied to the default time zone, matching how setContactEntry formats
            // dates in that zone.
            aDateTime = new DateTime(dateTime, TimeZone.getDefault());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            // On a parse failure null is returned, and parserContactEntry stores it as the
            // birthday's mValue.
            return null;
        }
 
        return aDateTime;
    }


}
