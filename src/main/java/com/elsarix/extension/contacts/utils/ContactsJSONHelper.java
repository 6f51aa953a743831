/*
 * Serialises the contact model to org.json values. contactsToJSONArray and
 * convertContactToJSONString both go through convertContactToJSONObject, which writes more fields
 * than the runtime-object helper, including dates, websites, instant messaging, linked ids and
 * timestamps.
 */
package com.elsarix.extension.contacts.utils;

import com.elsarix.extension.contacts.objects.Address;
import com.elsarix.extension.contacts.objects.Contact;
import com.elsarix.extension.contacts.objects.ContactDate;
import com.elsarix.extension.contacts.objects.ContactProperty;
import com.elsarix.extension.contacts.objects.InstantMessageService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsJSONHelper
{

	/**
	 * Order follows the HashMap's unspecified key iteration. convertContactToJSONObject returns
	 * null for an invalid contact, and that null is passed to put unchanged.
	 */
	public static JSONArray contactsToJSONArray(HashMap<String, Contact> contacts) throws Exception
	{
		JSONArray result = new JSONArray();
		for (String key : contacts.keySet())
		{
			JSONObject contact = convertContactToJSONObject(contacts.get(key));
			result.put(contact);
		}
		return result;
	}

	
	/**
	 * Any exception yields "{}". For an invalid contact, convertContactToJSONObject returns null,
	 * calling toString on it throws NullPointerException, and the result is also "{}".
	 */
	public static String convertContactToJSONString(Contact contact)
	{
		try
		{
			return convertContactToJSONObject(contact).toString();
		}
		catch (Exception e)
		{
			
		}
		return "{}";
	}
	
	
	/**
	 * Returns null for a contact failing validContact. org.json drops a key whose value is null,
	 * so an unset name such as a null prefix is absent from the output rather than written as
	 * null.
	 */
	public static JSONObject convertContactToJSONObject(Contact contact) throws Exception
	{
		if (!Contact.validContact(contact))
		{
			return null;
		}
		
		JSONObject contactObject = new JSONObject();
		contactObject.put(Contact.CONTACT_ID,	contact.id);
		contactObject.put(Contact.PREFIX, 		contact.prefix);
		contactObject.put(Contact.FIRST_NAME,	contact.firstName);
		contactObject.put(Contact.MIDDLE_NAME,	contact.middleName);
		contactObject.put(Contact.LAST_NAME,	contact.lastName);
		contactObject.put(Contact.FULL_NAME,	contact.fullName);
		contactObject.put(Contact.NICKNAME, 	contact.nickName);
		contactObject.put(Contact.SUFFIX, 		contact.suffix);
		contactObject.put(Contact.BIRTHDAY,		contact.birthday);
		contactObject.put(Contact.NOTE,			contact.note);
		
		contactObject.put(Contact.PHONE_COUNT,	contact.phoneCount);
		contactObject.put(Contact.EMAIL_COUNT,	contact.emailCount);
				
		// Email properties		
		JSONArray emails = new JSONArray();
		for (ContactProperty property : contact.emails)
		{
			JSONObject obj = new JSONObject();
			obj.put("isPrimary",	property.isPrimary);
			obj.put("label",		property.label);
			obj.put("value",		property.value);
			
			emails.put(obj);
		}
		contactObject.put(Contact.EMAILS, emails);

		
		// Phone Properties
		JSONArray phones = new JSONArray();
		for (ContactProperty property : contact.phones)
		{
			JSONObject obj = new JSONObject();
			obj.put("isPrimary",	property.isPrimary);
			obj.put("label",		property.label);
			obj.put("value",		property.value);
			
			phones.put(obj);
		}
		contactObject.put(Contact.PHONES, phones);

		
		JSONObject organisation = new JSONObject();
		organisation.put("name", 	contact.organisationName);
		organisation.put("title", 	contact.organisationTitle);
		contactObject.put(Contact.ORGANISATION, organisation);
		
		
		// Addresses
		JSONArray addresses = new JSONArray();
		for (Address address : contact.addresses)
		{
			JSONObject properties = new JSONObject();
			for (ContactProperty p : address.properties)
			{
				// Address properties become one object keyed by label; put replaces an existing
				// key, so a repeated label keeps the last value.
				properties.put(p.label, p.value);
			}
			
			JSONObject obj = new JSONObject();
			obj.put("properties",	properties);
			obj.put("label", 		address.label);
			
			addresses.put(obj);
		}
		contactObject.put(Contact.ADDRESSES, addresses);
		
		// Dates
		JSONArray dates = new JSONArray();
		for (ContactDate date : contact.dates)
		{
			JSONObject obj = new JSONObject();
			obj.put("label", 		date.label);
			// The date is written from dateString under the key "value", so it goes out as text
			// and is never converted to a number.
			obj.put("value",		date.dateString);
			
			dates.put(obj);
		}
		contactObject.put(Contact.DATES, dates);
		
		// Websites
		JSONArray websites = new JSONArray();
		for (ContactProperty website : contact.websites)
		{
			JSONObject obj = new JSONObject();
			obj.put("isPrimary",	website.isPrimary);
			obj.put("label",		website.label);
			obj.put("value",		website.value);
			
			websites.put(obj);
		}
		contactObject.put(Contact.WEBSITES, websites);
		
		// Instant Messages
		JSONArray instantMessaging = new JSONArray();
		for (InstantMessageService im : contact.instantMessaging)
		{
			JSONObject obj = new JSONObject();
			obj.put("label",	im.label);
			obj.put("service", 	im.service);
			obj.put("username", im.username);
			
			instantMessaging.put(obj);
		}
		contactObject.put(Contact.INSTANTMESSAGING, instantMessaging);
		
		// Images
		contactObject.put(Contact.HASIMAGE,		contact.hasImage);
		contactObject.put(Contact.IMAGEWIDTH,	contact.imageWidth);
		contactObject.put(Contact.IMAGEHEIGHT,	contact.imageHeight);
		
		
		// Dates
		if (contact.creationDate != 0)
		{
			contactObject.put(Contact.CREATIONDATE, 		contact.creationDate);
		}
		if (contact.modificationDate != 0)
		{
			contactObject.put(Contact.MODIFICATIONDATE, 		contact.modificationDate);
		}
		
		// Linked contacts
		JSONArray linkedIds = new JSONArray();
		// Each id is copied into a fresh JSONArray in list order; an empty list still writes an
		// empty array.
		for (String linkedId : contact.linkedIds)
		{
			linkedIds.put(linkedId);
		}
		contactObject.put(Contact.LINKED_IDS, linkedIds);
		
		return contactObject;
	}
	
}
