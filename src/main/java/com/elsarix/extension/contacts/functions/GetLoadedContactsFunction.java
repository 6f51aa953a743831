/*
 * Builds a runtime array from the contacts the controller currently holds, converting each through
 * ContactsFREObjectHelper and leaving out any that convert to null. The array is returned even if
 * a conversion fails partway.
 */
package com.elsarix.extension.contacts.functions;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.contacts.ContactsContext;
import com.elsarix.extension.contacts.objects.Contact;
import com.elsarix.extension.contacts.utils.ContactsFREObjectHelper;
import com.elsarix.extension.contacts.utils.Errors;

import java.util.HashMap;

public class GetLoadedContactsFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		ContactsContext ctx = (ContactsContext) context;

		FREObject result = null;

		HashMap<String, Contact> contacts = ctx.controller().getContacts();
		
		try
		{
			int i = 0;
			FREArray aContacts = FREArray.newArray(0);
			// a partially filled array is still returned if a later conversion fails
			result = aContacts;

			// Array order follows the HashMap's key iteration, which is unspecified, so callers
			// must not rely on it.
			for (String key : contacts.keySet())
			{
				FREObject contact = ContactsFREObjectHelper.convertContactToFREObject(contacts.get(key));
				// Contacts failing Contact.validContact come back null and are skipped; i advances
				// only on success, so three contacts with the second invalid fill slots 0 and 1
				// with no gap.
				if (contact != null)
				{
					// The array grows by one slot before each store, so its length always equals
					// the number of contacts added.
					aContacts.setLength(i+1);
					aContacts.setObjectAt(i, contact);
					i++;
				}
			}
		}
		catch (Exception e)
		{
			Errors.handleException(context, e);
		}
		return result;
	}

}
