/*
 * The class the runtime loads. createContext builds the one ContactsContext and keeps it in the
 * static context that the cursor helpers read; dispose lets it go.
 */
package com.elsarix.extension.contacts;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ContactsExtension implements FREExtension
{
	public static ContactsContext context;


	@Override
	public void initialize()
	{
	}


	@Override
	public FREContext createContext( String contextType )
	{
		context = new ContactsContext();
		return context;
	}


	@Override
	public void dispose()
	{
		context = null;
	}
}
