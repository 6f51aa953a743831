/*
 * Tests of the context and controller that need no stored contacts: the registered function names,
 * the licence gate, the permission checks and requests, and the converters between Contact
 * objects, runtime objects and JSON. Each test gets its own Host, so the extension, context,
 * activity and granted permissions start afresh. Permissions are granted through the Robolectric
 * application shadow. Runtime objects are built directly with FREObject and FREArray, in the shape
 * a caller would pass them.
 */
package com.elsarix.extension.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.elsarix.extension.contacts.controller.ContactsController;
import com.elsarix.extension.contacts.objects.Address;
import com.elsarix.extension.contacts.objects.Contact;
import com.elsarix.extension.contacts.objects.ContactDate;
import com.elsarix.extension.contacts.objects.ContactProperty;
import com.elsarix.extension.contacts.objects.InstantMessageService;
import com.elsarix.extension.contacts.utils.ContactsFREObjectHelper;
import com.elsarix.extension.contacts.utils.ContactsJSONHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest
{
	/**
	 * JUnit builds a new instance for each test method, so this field gives every test a fresh
	 * Host and context and nothing carries over between tests.
	 */
	private final Host host = new Host();


	@Test
	public void startsWithTheFiveFunctionsAndDisposes()
	{
		// createContext stored this same context in the static field that the cursor helpers read.
		assertSame( host.context, ContactsExtension.context );
		assertEquals( new TreeSet<>( Arrays.asList( "authorisationStatus", "getContactListModifiedSince",
				"getContactListModifiedSinceAsJSON", "getLoadedContacts", "saveContactImage" ) ),
				host.context.getFunctions().keySet() );
		// Makes the controller exist, so that context.dispose goes through its release branch
		// rather than the empty one.
		host.context.controller();
		host.context.dispose();
		// Clears the static reference, so no later reader sees a disposed context.
		host.extension.dispose();
		assertNull( ContactsExtension.context );
	}


	@Test
	public void licenceGateReturnsFalseOrEmptyAndReadsNoArgument()
	{
		host.grant( Host.PERMISSIONS );
		assertFalse( host.context.v );
		// The argument array is null, so any function that tried to read an argument would throw.
		// Getting "" back shows the gate answers first, even with every permission granted.
		assertEquals( "", host.call( "authorisationStatus", (FREObject[]) null ).getAsString() );
		for (String function : new String[]{ "getContactListModifiedSince", "getContactListModifiedSinceAsJSON", "saveContactImage" })
		{
			assertFalse( function, host.call( function, (FREObject[]) null ).getAsBool() );
		}
		// Gated calls dispatch nothing.
		assertTrue( host.events.isEmpty() );
	}


	@Test
	public void authorisationStatusFollowsThePermissions()
	{
		ContactsController controller = host.context.controller();
		// With nothing granted and no rationale flag the status is not_determined. Setting the
		// rationale flag for one permission is enough to switch it to should_explain, and granting
		// all three gives authorised.
		assertEquals( "not_determined", controller.authorisationStatus() );
		shadowOf( host.activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.GET_ACCOUNTS, true );
		assertEquals( "should_explain", controller.authorisationStatus() );
		host.grant( Host.PERMISSIONS );
		assertEquals( "authorised", controller.authorisationStatus() );
	}


	@Test
	public void hasAccessNeedsEveryPermissionOfTheManifest()
	{
		ContactsController controller = host.context.controller();
		// Read and write alone leave hasAccess false. It turns true only once GET_ACCOUNTS, the
		// third entry of Host.PERMISSIONS, is granted too.
		host.grant( Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS );
		assertFalse( controller.hasAccess() );
		host.grant( Manifest.permission.GET_ACCOUNTS );
		assertTrue( controller.hasAccess() );
	}


	@Test
	public void requestAccessAsksForReadAndTheManifestsPermissions()
	{
		assertTrue( host.context.controller().requestAccess() );
		// The requested list must hold exactly the three permissions, compared as sets so the rest
		// of the order is free, and READ_CONTACTS must come first.
		String[] requested = shadowOf( host.activity ).getLastRequestedPermission().requestedPermissions;
		assertEquals( new TreeSet<>( Arrays.asList( Host.PERMISSIONS ) ), new TreeSet<>( Arrays.asList( requested ) ) );
		assertEquals( Manifest.permission.READ_CONTACTS, requested[0] );
	}


	/**
	 * Builds a plain runtime Object with the three fields a ContactProperty has, under the names
	 * the converters read.
	 */
	private static FREObject property( boolean isPrimary, String label, String value )
	{
		FREObject p = FREObject.newObject( "Object", null );
		p.setProperty( "isPrimary", FREObject.newObject( isPrimary ) );
		p.setProperty( "label", FREObject.newObject( label ) );
		p.setProperty( "value", FREObject.newObject( value ) );
		return p;
	}


	/**
	 * Builds a runtime array of the given objects in order, filling each index from 0 to length -
	 * 1.
	 */
	private static FREArray array( FREObject... objects )
	{
		FREArray array = FREArray.newArray( objects.length );
		for (int i = 0; i < objects.length; i++) array.setObjectAt( i, objects[i] );
		return array;
	}


	@Test
	public void convertersReadRuntimeArrays() throws Exception
	{
		ArrayList<ContactProperty> properties = new ArrayList<>();
		// Two entries give two properties in the same order, with isPrimary, label and value each
		// copied.
		ContactsFREObjectHelper.convertPropertyArray( array( property( true, "home", "a@b.c" ), property( false, "work", "d@e.f" ) ), properties );
		assertEquals( 2, properties.size() );
		assertTrue( properties.get( 0 ).isPrimary );
		assertEquals( "work", properties.get( 1 ).label );
		assertEquals( "d@e.f", properties.get( 1 ).value );

		FREObject address = FREObject.newObject( "Object", null );
		address.setProperty( "label", FREObject.newObject( "home" ) );
		// An address nests a properties array of label and value entries under its own label.
		address.setProperty( "properties", array( property( false, "city", "Leeds" ) ) );
		ArrayList<Address> addresses = new ArrayList<>();
		ContactsFREObjectHelper.convertAddressArray( array( address ), addresses );
		assertEquals( "home", addresses.get( 0 ).label );
		assertEquals( "Leeds", addresses.get( 0 ).properties.get( 0 ).value );

		FREObject im = FREObject.newObject( "Object", null );
		im.setProperty( "label", FREObject.newObject( "work" ) );
		im.setProperty( "service", FREObject.newObject( "Skype" ) );
		im.setProperty( "username", FREObject.newObject( "ann.s" ) );
		ArrayList<InstantMessageService> ims = new ArrayList<>();
		ContactsFREObjectHelper.convertInstantMessagingArray( array( im ), ims );
		assertEquals( "Skype", ims.get( 0 ).service );
		assertEquals( "ann.s", ims.get( 0 ).username );
	}


	/**
	 * Builds a contact with one entry in every list, a linked id and no creation date; both
	 * converter directions use it.
	 */
	private static Contact sample()
	{
		Contact contact = new Contact();
		contact.id = "7";
		contact.firstName = "Ann";
		contact.lastName = "Smith";
		contact.emails.add( new ContactProperty( "home", "ann@example.org" ) );
		contact.phones.add( new ContactProperty( "mobile", "0123" ) );
		Address address = new Address();
		address.label = "Home";
		address.properties.add( new ContactProperty( "city", "Leeds" ) );
		contact.addresses.add( address );
		ContactDate date = new ContactDate();
		date.label = "Anniversary";
		date.dateString = "2001-02-03";
		contact.dates.add( date );
		contact.websites.add( new ContactProperty( "Blog", "https://ann.example.org" ) );
		InstantMessageService im = new InstantMessageService();
		im.service = "Skype";
		im.username = "ann.s";
		contact.instantMessaging.add( im );
		contact.organisationName = "Acme";
		contact.addLinkedId( "3" );
		return contact;
	}


	@Test
	public void convertersWriteAContact() throws Exception
	{
		// Properties are keyed by the Contact constants. An address's properties come out as an
		// object keyed by each property's label, so the city reads as properties.city.
		FREObject object = ContactsFREObjectHelper.convertContactToFREObject( sample() );
		assertEquals( "7", object.getProperty( Contact.CONTACT_ID ).getAsString() );
		assertEquals( "ann@example.org", ((FREArray) object.getProperty( Contact.EMAILS )).getObjectAt( 0 ).getProperty( "value" ).getAsString() );
		assertEquals( "Leeds", ((FREArray) object.getProperty( Contact.ADDRESSES )).getObjectAt( 0 ).getProperty( "properties" ).getProperty( "city" ).getAsString() );
		assertEquals( "Acme", object.getProperty( Contact.ORGANISATION ).getProperty( "name" ).getAsString() );

		JSONObject json = new JSONObject( ContactsJSONHelper.convertContactToJSONString( sample() ) );
		assertEquals( "Smith", json.getString( Contact.LAST_NAME ) );
		assertEquals( "mobile", json.getJSONArray( Contact.PHONES ).getJSONObject( 0 ).getString( "label" ) );
		assertEquals( "Leeds", json.getJSONArray( Contact.ADDRESSES ).getJSONObject( 0 ).getJSONObject( "properties" ).getString( "city" ) );
		// A date's text is written under value, not under the field name dateString.
		assertEquals( "2001-02-03", json.getJSONArray( Contact.DATES ).getJSONObject( 0 ).getString( "value" ) );
		assertEquals( "Blog", json.getJSONArray( Contact.WEBSITES ).getJSONObject( 0 ).getString( "label" ) );
		assertEquals( "ann.s", json.getJSONArray( Contact.INSTANTMESSAGING ).getJSONObject( 0 ).getString( "username" ) );
		assertEquals( "3", json.getJSONArray( Contact.LINKED_IDS ).getString( 0 ) );
		// No creation date was set, so its key is left out of the JSON rather than written empty.
		assertFalse( json.has( Contact.CREATIONDATE ) );
	}


	@Test
	public void convertersRejectAContactWithNoName() throws Exception
	{
		// The contact has an email but no first or last name.
		Contact contact = new Contact();
		contact.emails.add( new ContactProperty( "home", "x@example.org" ) );
		// Such a contact gives null as a runtime object and {} as JSON text, so callers must check
		// for both.
		assertNull( ContactsFREObjectHelper.convertContactToFREObject( contact ) );
		assertEquals( "{}", ContactsJSONHelper.convertContactToJSONString( contact ) );
	}
}
