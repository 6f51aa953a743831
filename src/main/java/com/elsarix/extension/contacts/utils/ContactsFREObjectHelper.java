/*
 * Converts between runtime FREObjects and the contact model in both directions. The array
 * converters read runtime arrays into Java lists, and convertContactToFREObject builds a runtime
 * object from a Contact. The runtime calls used here can throw, so most methods declare Exception
 * and leave handling to the caller.
 */
package com.elsarix.extension.contacts.utils;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.elsarix.extension.contacts.objects.Address;
import com.elsarix.extension.contacts.objects.Contact;
import com.elsarix.extension.contacts.objects.ContactProperty;
import com.elsarix.extension.contacts.objects.InstantMessageService;

import java.util.ArrayList;

public class ContactsFREObjectHelper
{
	
	/**
	 * Returns null when object is null, when the key reads as null, or when any exception is
	 * thrown, because all exceptions are swallowed. getProperty is called twice, once to test and
	 * once to read.
	 */
	public static String getPropertyAsString(FREObject object, String key)
	{
		try
		{
			if (object != null)
			{
				if (object.getProperty(key) != null)
				{
					return object.getProperty(key).getAsString();
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	
	/**
	 * Appends to destArray without clearing it, so repeated calls accumulate entries. Each element
	 * is read for isPrimary, label and value before it is added, so a failure on element n
	 * propagates with elements 0 to n-1 already added.
	 */
	public static void convertPropertyArray(FREArray propertyArray, ArrayList<ContactProperty> destArray) throws Exception
	{
		for (long i = 0; i < propertyArray.getLength(); ++i)
		{
			FREObject p = propertyArray.getObjectAt(i);
			ContactProperty c = new ContactProperty();
			c.isPrimary = 	p.getProperty("isPrimary").getAsBool();
			c.label = 		p.getProperty("label").getAsString();
			c.value = 		p.getProperty("value").getAsString();
			
			destArray.add(c);
		}
	}
	
	
	/**
	 * The "properties" value is cast to FREArray and its entries are appended through
	 * convertPropertyArray. This list form differs from the label-keyed object that
	 * convertContactToFREObject writes for addresses.
	 */
	public static void convertAddressArray(FREArray addressArray, ArrayList<Address> destArray) throws Exception
	{
		for (long i = 0; i < addressArray.getLength(); ++i)
		{
			FREObject object = addressArray.getObjectAt(i);
			Address a = new Address();
			a.label = object.getProperty("label").getAsString();
			
			FREArray properties = (FREArray) object.getProperty("properties");
			convertPropertyArray(properties, a.properties);
			
			destArray.add(a);
		}
	}
	
	
	/**
	 * Reads label, service and username from each element in order and appends the result. An
	 * exception stops the loop, and earlier entries stay in destArray.
	 */
	public static void convertInstantMessagingArray(FREArray imArray, ArrayList<InstantMessageService> destArray) throws Exception
	{
		for (long i = 0; i < imArray.getLength(); ++i)
		{
			FREObject object = imArray.getObjectAt(i);
			InstantMessageService ims = new InstantMessageService();

			ims.label = object.getProperty("label").getAsString();
			ims.service = object.getProperty("service").getAsString();
			ims.username = object.getProperty("username").getAsString();
			
			destArray.add(ims);
		}
	}
	
	
	/**
	 * Returns null for a contact that fails validContact, which is how GetLoadedContactsFunction
	 * filters such contacts. Only a subset of fields is written: prefix, suffix, nickName, note,
	 * dates, websites, instant messaging, linkedIds and the creation and modification dates are
	 * all omitted, unlike the JSON form.
	 */
	public static FREObject convertContactToFREObject(Contact contact) throws Exception
	{
		if (!Contact.validContact(contact))
		{
			return null;
		}
		
		FREObject contactObject = FREObject.newObject("Object", null);
		contactObject.setProperty(Contact.CONTACT_ID,	FREObject.newObject(contact.id));
		contactObject.setProperty(Contact.FULL_NAME,	FREObject.newObject(contact.fullName));
		contactObject.setProperty(Contact.FIRST_NAME,	FREObject.newObject(contact.firstName));
		contactObject.setProperty(Contact.MIDDLE_NAME,	FREObject.newObject(contact.middleName));
		contactObject.setProperty(Contact.LAST_NAME,	FREObject.newObject(contact.lastName));
		contactObject.setProperty(Contact.BIRTHDAY,		FREObject.newObject(contact.birthday));
		
		contactObject.setProperty(Contact.PHONE_COUNT,	FREObject.newObject(contact.phoneCount));
		contactObject.setProperty(Contact.EMAIL_COUNT,	FREObject.newObject(contact.emailCount));
				
		// Email properties		
		FREArray emails = FREArray.newArray(0);
		// The array is sized up front and filled by index, so its length matches contact.emails
		// exactly, including zero for an empty list.
		emails.setLength(contact.emails.size());
		int count = 0;
		for (ContactProperty property : contact.emails)
		{
			FREObject obj = FREObject.newObject("Object", null);
			obj.setProperty("isPrimary",	FREObject.newObject(property.isPrimary));
			obj.setProperty("label",		FREObject.newObject(property.label));
			obj.setProperty("value",		FREObject.newObject(property.value));
			
			emails.setObjectAt(count, obj);
			count++;
		}
		contactObject.setProperty(Contact.EMAILS, emails);

		
		// Phone Properties
		FREArray phones = FREArray.newArray(0);
		phones.setLength(contact.phones.size());
		count = 0;
		for (ContactProperty property : contact.phones)
		{
			FREObject obj = FREObject.newObject("Object", null);
			obj.setProperty("isPrimary",	FREObject.newObject(property.isPrimary));
			obj.setProperty("label",		FREObject.newObject(property.label));
			obj.setProperty("value",		FREObject.newObject(property.value));
			
			phones.setObjectAt(count, obj);
			count++;
		}
		contactObject.setProperty(Contact.PHONES, phones);

		
		FREObject organisation = FREObject.newObject("Object", null);
		organisation.setProperty("name", 	FREObject.newObject(contact.organisationName));
		organisation.setProperty("title", 	FREObject.newObject(contact.organisationTitle));
		contactObject.setProperty(Contact.ORGANISATION, organisation);
		
		
		// Addresses
		FREArray addresses = FREArray.newArray(0);
		addresses.setLength(contact.addresses.size());
		count = 0;
		for (Address address : contact.addresses)
		{
			// Address properties are flattened into one object keyed by each property's label, so
			// two properties sharing a label keep only the later value.
			FREObject properties = FREObject.newObject("Object", null);
			for (ContactProperty p : address.properties)
			{
				properties.setProperty(p.label, FREObject.newObject(p.value));
			}
			
			FREObject obj = FREObject.newObject("Object", null);
			obj.setProperty("label", 		FREObject.newObject(address.label));
			obj.setProperty("properties",	properties);
			
			addresses.setObjectAt(count, obj);
			count++;
		}
		contactObject.setProperty(Contact.ADDRESSES, addresses);
		
		// Images
		contactObject.setProperty(Contact.HASIMAGE,		FREObject.newObject(contact.hasImage));
		contactObject.setProperty(Contact.IMAGEWIDTH,	FREObject.newObject(contact.imageWidth));
		contactObject.setProperty(Contact.IMAGEHEIGHT,	FREObject.newObject(contact.imageHeight));
			
		
		return contactObject;
	}
	
}
