/*
 * Names of the events the extension dispatches, and the event data: the contacts as JSON text.
 */
package com.elsarix.extension.contacts.events;

import com.elsarix.extension.contacts.objects.Contact;
import com.elsarix.extension.contacts.utils.ContactsJSONHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The codes here are what dispatchEvent receives as its first argument, and the text that
 * formatForEvent builds is its data.
 */
public class ContactsEvent
{
	public static final String GET_CONTACTS					= "contacts:getcontacts";
	public static final String GET_CONTACTS_EXTENDED		= "contacts:getcontacts:extended";
	public static final String GET_CONTACTS_MODIFIED		= "contacts:getcontacts:modified";
	public static final String GET_CONTACTS_ERROR			= "contacts:getcontacts:error";

	public static final String CONTACT_SELECTED				= "contacts:contactselected";
	public static final String CONTACTPICKER_CANCEL			= "contacts:contactpicker:cancel";
	public static final String CONTACTPICKER_CLOSED			= "contacts:contactpicker:closed";
	public static final String CONTACTPICKER_ERROR			= "contacts:contactpicker:error";

	public static final String ADD_CONTACT_COMPLETE			= "contacts:addcontact:complete";

	public static final String SAVE_IMAGES_COMPLETE			= "contacts:saveimages:complete";
	public static final String SAVE_IMAGES_ERROR			= "contacts:saveimages:error";


	/**
	 * The contacts as {"contacts":[...]}.
	 */
	public static String formatForEvent( HashMap<String, Contact> contacts ) throws Exception
	{
		// Any exception from converting a contact reaches the caller, so no partly built text is
		// ever returned.
		JSONObject data = new JSONObject();
		data.put( "contacts", ContactsJSONHelper.contactsToJSONArray( contacts ) );
		return data.toString();
	}


	/**
	 * Gives one contact as a JSON object string rather than a list. A contact with no name gives
	 * "{}", as ExtensionTest checks.
	 */
	public static String formatForEvent( Contact contact )
	{
		return ContactsJSONHelper.convertContactToJSONString( contact );
	}
}
