/*
 * Forwards a contact id and an image name to the controller's saveContactImage and returns its
 * boolean result to the runtime.
 */
package com.elsarix.extension.contacts.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.contacts.ContactsContext;
import com.elsarix.extension.contacts.utils.Errors;

public class SaveContactImageFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			ContactsContext ctx = (ContactsContext) context;

			boolean ret = false;
			// When ctx.v is false, args is never read and false is returned.
			if (ctx.v)
			{
				// Both arguments are read as strings; a missing second argument throws, the
				// exception is passed to Errors, and null is returned.
				String contactId = args[0].getAsString();
				String imageName = args[1].getAsString();
				
				ret = ctx.controller().saveContactImage(contactId, imageName);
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
