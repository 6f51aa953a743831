/*
 * Reports an exception by writing it to the log under the extension's id.
 */
package com.elsarix.extension.contacts.utils;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.elsarix.extension.contacts.Contacts;

public class Errors
{
	
	public static void handleException( Exception e )
	{
		Log.e( Contacts.ID, "ERROR: " + e.getMessage(), e );
	}
	
	
	public static void handleException( FREContext context, Exception e )
	{
		handleException( e );
	}
	
}
