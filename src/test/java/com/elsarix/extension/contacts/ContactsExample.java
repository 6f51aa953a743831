/*
 * The example: does the runtime's part under Robolectric. It gives the runtime an activity, loads
 * ContactsExtension, creates the context, calls each registered function by name with sample
 * arguments and prints what it returns and every event the context dispatched.
 * Run by the README's example command only.
 */
package com.elsarix.extension.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsExample
{
	@Test
	public void run() throws Exception
	{
		Host host = new Host();
		host.grant( Host.PERMISSIONS );
		long ann = host.addAnn();

		Map<String, FREObject[]> calls = new TreeMap<>();
		calls.put( "authorisationStatus", new FREObject[0] );
		calls.put( "getContactListModifiedSince", new FREObject[]{ FREObject.newObject( 0.0 ) } );
		calls.put( "getContactListModifiedSinceAsJSON", new FREObject[]{ FREObject.newObject( 0.0 ) } );
		calls.put( "getLoadedContacts", new FREObject[0] );
		calls.put( "saveContactImage", new FREObject[]{ FREObject.newObject( Long.toString( ann ) ), FREObject.newObject( "target/images" ) } );

		for (String name : new TreeSet<>( host.context.getFunctions().keySet() ))
		{
			FREObject result = host.call( name, calls.get( name ) );
			String text = result == null ? "null"
					: result instanceof FREArray ? "array of " + ((FREArray) result).getLength()
					: name.equals( "authorisationStatus" ) ? "\"" + result.getAsString() + "\"" : String.valueOf( result.getAsBool() );
			System.out.println( "function " + name + " -> " + text );
		}
		shadowOf( Looper.getMainLooper() ).idle();
		System.out.println( "events dispatched: " + host.events.size() );
		for (String[] event : host.events)
		{
			System.out.println( "event " + event[0] + " " + event[1] );
		}
		host.context.dispose();
		host.extension.dispose();
	}
}
