/*
 * Returns the controller's authorisation status string to the runtime. It falls back to an empty
 * string when ctx.v is false.
 */
package com.elsarix.extension.contacts.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.contacts.ContactsContext;
import com.elsarix.extension.contacts.utils.Errors;

public class AuthorisationStatusFunction implements FREFunction
{
	public static final String TAG					= "AuthorisationStatusFunction";
	
	
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			ContactsContext ctx = (ContactsContext) context;
			
			// The empty string is what the caller sees whenever the controller is not asked.
			String status = "";
			if (ctx.v)
			{
				status = ctx.controller().authorisationStatus();
			}
			
			// If anything above throws, result stays null, and null rather than a string is
			// returned.
			result = FREObject.newObject(status);
		}
		catch (Exception e)
		{
			Errors.handleException(e);
		}
		return result;
	}

}
