/*
 * Passes a runtime request for contacts modified since a given time, in JSON form, to the
 * controller. Only the controller's boolean reply is returned to the caller.
 */
package com.elsarix.extension.contacts.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.contacts.ContactsContext;
import com.elsarix.extension.contacts.utils.Errors;

import java.util.Date;

public class GetContactListModifiedSinceAsJSONFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			ContactsContext ctx = (ContactsContext) context;

			boolean ret = false;
			// Both the ctx.v flag and contact access must hold. Otherwise args is never read and
			// false is returned.
			if (ctx.v && ctx.controller().hasAccess())
			{
				double date;
				date = args[0].getAsDouble();
				
				// The double is truncated to whole milliseconds for Date, so 1500.9 becomes 1500.
				ret = ctx.controller().getContactListModifiedSinceAsJSON(new Date((long)date));
			}
			
			result = FREObject.newObject(ret);
		}
		catch (Exception e)
		{
			Errors.handleException(e);
		}
		return result;
	}

}
