/*
 * The extension context: registers the functions the runtime calls by name, creates the one
 * ContactsController on first use, and passes events and activity requests to the runtime. v is
 * the extension's licence flag; nothing here sets it.
 */
package com.elsarix.extension.contacts;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.contacts.controller.ContactsController;
import com.elsarix.extension.contacts.functions.GetContactListModifiedSinceAsJSONFunction;
import com.elsarix.extension.contacts.functions.GetContactListModifiedSinceFunction;
import com.elsarix.extension.contacts.functions.GetLoadedContactsFunction;
import com.elsarix.extension.contacts.functions.SaveContactImageFunction;
import com.elsarix.extension.contacts.functions.authorisation.AuthorisationStatusFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Lives as long as the runtime keeps the context. Every function call shares the controller made
 * here until dispose, and the runtime's event and activity calls pass straight through.
 */
public class ContactsContext extends FREContext implements IActivityResultExtensionContext
{
	/**
	 * While this is false, the registered functions answer false or an empty string without
	 * reading their arguments, as the licence test in ExtensionTest shows.
	 */
	public boolean					v			= false;

	private ContactsController		_controller;


	/**
	 * Creates the controller on the first call and returns the same one after that, so all callers
	 * share the controller's state. After dispose, the next call builds a fresh one.
	 */
	public ContactsController controller()
	{
		if (_controller == null)
		{
			_controller = new ContactsController( this );
		}
		return _controller;
	}


	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Builds a new map with new function objects on every call, so a caller that looks up one
		// function by name gets a fresh instance each time.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put( "authorisationStatus",					new AuthorisationStatusFunction() );
		functionMap.put( "getContactListModifiedSince",			new GetContactListModifiedSinceFunction() );
		functionMap.put( "getContactListModifiedSinceAsJSON",	new GetContactListModifiedSinceAsJSONFunction() );
		functionMap.put( "getLoadedContacts",					new GetLoadedContactsFunction() );
		functionMap.put( "saveContactImage",					new SaveContactImageFunction() );
		return functionMap;
	}


	@Override
	public void dispose()
	{
		// Disposing before controller() was ever called, or disposing twice, does nothing. Nulling
		// the field lets a later controller() start over.
		if (_controller != null)
		{
			_controller.dispose();
			_controller = null;
		}
	}


	@Override
	public void dispatchEvent( String code, String data )
	{
		// The event name goes as the code and the payload text as the level. Delivery is
		// asynchronous, so receivers see the event after this call returns.
		dispatchStatusEventAsync( code, data );
	}


	@Override
	public void startActivityForResult( Intent intent, int requestCode )
	{
		// Uses the activity the runtime hosts the context in. The requestCode is passed on
		// unchanged so the caller can match the result to its request.
		getActivity().startActivityForResult( intent, requestCode );
	}
}
