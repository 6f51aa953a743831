/*
 * Names of the events that carry the contacts as a JSON string, and their data.
 */
package com.elsarix.extension.contacts.events;

import com.elsarix.extension.contacts.objects.Contact;

import java.util.HashMap;

public class ContactsJSONEvent
{
	public static final String GET_CONTACTS_JSON			= "contacts:getcontacts:json";
	public static final String GET_CONTACTS_MODIFIED_JSON	= "contacts:getcontacts:modified:json";
	public static final String GET_CONTACTS_JSON_ERROR		= "contacts:getcontacts:json:error";


	public static String formatForEvent( HashMap<String, Contact> contacts ) throws Exception
	{
		return ContactsEvent.formatForEvent( contacts );
	}
}
