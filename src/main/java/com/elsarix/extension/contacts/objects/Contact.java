/*
 * Plain contact model shared by the converters: the string constants are the property keys both
 * helpers write, and the public fields carry the values. addLinkedId keeps linkedIds free of
 * duplicates and of the contact's own id. validContact decides which contacts the helpers will
 * convert at all.
 */
package com.elsarix.extension.contacts.objects;

import java.util.ArrayList;

public class Contact
{
	public static final String TAG							= "Contact";

	/**
	 * These keys are the names seen on the runtime and JSON side; some differ from the field
	 * names, e.g. the emails list is written under "emailAddresses".
	 */
	public static final String CONTACT_ID					= "contactId";
	public static final String FULL_NAME					= "fullName";
	public static final String FIRST_NAME					= "firstName";
	public static final String MIDDLE_NAME					= "middleName";
	public static final String LAST_NAME					= "lastName";
	public static final String PREFIX						= "prefix";
	public static final String SUFFIX						= "suffix";
	public static final String NICKNAME						= "nickName";
	
	public static final String BIRTHDAY						= "birthday";
	public static final String NOTE							= "note";

	public static final String EMAIL_COUNT					= "emailCount";
	public static final String PHONE_COUNT					= "phoneCount";

	public static final String ORGANISATION					= "organisation";
	
	public static final String HASIMAGE						= "hasImage";
	public static final String IMAGEWIDTH					= "imageWidth";
	public static final String IMAGEHEIGHT					= "imageHeight";
	
	public static final String CREATIONDATE					= "creationDate";
	public static final String MODIFICATIONDATE				= "modificationDate";
	
	public static final String INSTANTMESSAGING				= "instantMessaging";
	public static final String LINKED_IDS					= "linkedIds";
	public static final String ACCOUNT_NAME					= "accountName";
	
	public static final String EMAILS						= "emailAddresses";
	public static final String PHONES						= "phoneNumbers";
	public static final String ADDRESSES					= "addresses";
	public static final String DATES						= "dates";
	public static final String WEBSITES						= "websites";

	
	public String					id;
	public String					fullName;
	public String					firstName;
	public String					middleName;
	public String					lastName;
	public String					prefix;
	public String					suffix;
	public String					nickName;
	
	/**
	 * Kept as a string and written out unchanged; it is never parsed.
	 */
	public String					birthday;
	public String					note					= "";
		
	/**
	 * These counts are stored and written independently of the emails and phones lists, not
	 * derived from their sizes.
	 */
	public int						phoneCount				= 0;
	public int						emailCount				= 0;

	public String					organisationName		= "";
	public String					organisationTitle		= "";
	
	public boolean					hasImage				= false;
	public int						imageWidth				= 0;
	public int						imageHeight				= 0;
	
	/**
	 * Zero means unset: the JSON helper omits either key while its value is 0.
	 */
	public long						creationDate			= 0;
	public long						modificationDate		= 0;
	
	public ArrayList<ContactProperty> emails				= new ArrayList<ContactProperty>(); 
	public ArrayList<ContactProperty> phones				= new ArrayList<ContactProperty>();
	public ArrayList<Address>			addresses			= new ArrayList<Address>();
	public ArrayList<ContactDate>		dates				= new ArrayList<ContactDate>();
	public ArrayList<ContactProperty> websites				= new ArrayList<ContactProperty>();
	
	public ArrayList<InstantMessageService>	instantMessaging	= new ArrayList<InstantMessageService>();
	/**
	 * Filled through addLinkedId so that entries stay unique and exclude id.
	 */
	public ArrayList<String>			linkedIds				= new ArrayList<String>();


	public Contact()
	{
		super();
	}


	/**
	 * Performs a linear scan over the existing entries, so each add costs O(n); linkedId must not
	 * be null because equals is called on it. With id "7" and linkedIds ["3"], adding "3" or "7"
	 * changes nothing, while adding "9" appends it.
	 */
	public void addLinkedId(String linkedId)
	{
		// check if already added:
		boolean exists = false;
		for (int i = 0; i < linkedIds.size(); ++i)
		{
			exists |= linkedId.equals(linkedIds.get(i));
		}
		
		if (!exists && !linkedId.equals(id))
		{
			linkedIds.add(linkedId);
		}
	}

	
	
	@Override
	public String toString()
	{
		// Only the first, middle and last names appear, so two different contacts with the same
		// names print identically.
		return String.format("[Contact(%s,%s,%s)]", firstName, middleName, lastName);
	}


	/**
	 * A contact is valid when at least one of fullName, firstName or lastName is non-empty;
	 * middleName, nickName and all other fields are ignored. A contact holding only an email is
	 * invalid, and both helpers return null for it. contact itself must not be null.
	 */
	public static Boolean validContact(Contact contact)
	{
		if ((contact.fullName == null || contact.fullName.isEmpty()) &&
				(contact.firstName == null || contact.firstName.isEmpty()) &&
				(contact.lastName == null || contact.lastName.isEmpty()))
		{
			return false;
		}
		return true;
	}
}
