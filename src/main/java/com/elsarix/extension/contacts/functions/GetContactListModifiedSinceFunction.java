/*
 * Passes a runtime request for contacts modified since a given time to the controller, and returns
 * the controller's boolean reply.
 */
package com.elsarix.extension.contacts.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.contacts.ContactsContext;
import com.elsarix.extension.contacts.utils.Errors;

import java.util.Date;

public class GetContactListModifiedSinceFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			ContactsContext ctx = (ContactsContext) context;

			boolean ret = false;
			// Unlike the JSON variant, only ctx.v is checked here and contact access is not; when
			// the flag is false, args is never read and false is returned.
			if (ctx.v)
			{
				double date;
				date = args[0].getAsDouble();
				
				// The fraction is dropped by the long cast, so 2000.7 becomes Date(2000).
				ret = ctx.controller().getContactListModifiedSince(new Date((long)date));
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
