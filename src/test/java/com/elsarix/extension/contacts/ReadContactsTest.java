/*
 * Tests of reading contacts back from the provider: the basic and extended lists returned
 * directly, the details of a single contact, and the asynchronous loads that report through
 * events, including the modified-since filters and the JSON variants. Contacts are stored through
 * Host. Asynchronous results are collected with Host.await, which runs the main looper until the
 * event arrives. Each test gets its own Host and controller, and the async loads run only once
 * permissions are granted.
 */
package com.elsarix.extension.contacts;

import static com.elsarix.extension.contacts.Host.find;
import static org.junit.Assert.*;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.SystemClock;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.adobe.fre.FREArray;
import com.elsarix.extension.contacts.controller.ContactsController;
import com.elsarix.extension.contacts.events.ContactsEvent;
import com.elsarix.extension.contacts.events.ContactsJSONEvent;
import com.elsarix.extension.contacts.objects.Contact;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadContactsTest
{
	private final Host					host		= new Host();
	/**
	 * The controller is built from this test's Host context, so host must be initialised before
	 * this field.
	 */
	private final ContactsController	controller	= host.context.controller();


	@Test
	public void basicListHasNamesCountsBirthdayAndImageSize() throws Exception
	{
		// With nothing stored, the basic list is an empty contacts array, not null.
		assertEquals( "{\"contacts\":[]}", controller.getContactListBasic() );
		host.addAnn();
		host.addContact( "Bob", "Jones" );
		String list = controller.getContactListBasic();
		assertEquals( 2, new JSONObject( list ).getJSONArray( "contacts" ).length() );
		JSONObject ann = find( list, "Ann" );
		assertEquals( "Smith", ann.getString( "lastName" ) );
		assertEquals( "Ann Smith", ann.getString( "fullName" ) );
		// Only counts are listed, not the values: two phones and one email for the full sample
		// contact, and zero phones for a contact with only a name.
		assertEquals( 2, ann.getInt( "phoneCount" ) );
		assertEquals( 1, ann.getInt( "emailCount" ) );
		// The birthday comes from the birthday-type event row, not from the other date. The image
		// size is read from the stored 3 by 2 photo.
		assertEquals( "1980-05-06", ann.getString( "birthday" ) );
		assertTrue( ann.getBoolean( "hasImage" ) );
		assertEquals( 3, ann.getInt( "imageWidth" ) );
		assertEquals( 2, ann.getInt( "imageHeight" ) );
		assertEquals( 0, find( list, "Bob" ).getInt( "phoneCount" ) );
	}


	/**
	 * Shared by the extended list and its async and JSON events, so all three are held to the same
	 * content.
	 */
	static void assertFullDetails( JSONObject ann ) throws Exception
	{
		JSONArray phones = ann.getJSONArray( "phoneNumbers" );
		// A typed label comes back as its display word, so mobile gives Mobile, while a custom
		// type gives back the stored label text.
		assertEquals( "Mobile", phones.getJSONObject( 0 ).getString( "label" ) );
		assertEquals( "0123", phones.getJSONObject( 0 ).getString( "value" ) );
		assertEquals( "Boat", phones.getJSONObject( 1 ).getString( "label" ) );
		assertEquals( "Home", ann.getJSONArray( "emailAddresses" ).getJSONObject( 0 ).getString( "label" ) );
		JSONObject address = ann.getJSONArray( "addresses" ).getJSONObject( 0 );
		assertEquals( "Home", address.getString( "label" ) );
		assertEquals( "Leeds", address.getJSONObject( "properties" ).getString( "city" ) );
		// The birthday sits in its own field and is left out of dates, so dates starts with the
		// anniversary.
		assertEquals( "1980-05-06", ann.getString( "birthday" ) );
		assertEquals( "Anniversary", ann.getJSONArray( "dates" ).getJSONObject( 0 ).getString( "label" ) );
		assertEquals( "2005-07-08", ann.getJSONArray( "dates" ).getJSONObject( 0 ).getString( "value" ) );
		assertEquals( "Blog", ann.getJSONArray( "websites" ).getJSONObject( 0 ).getString( "label" ) );
		JSONObject im = ann.getJSONArray( "instantMessaging" ).getJSONObject( 0 );
		assertEquals( "Skype", im.getString( "service" ) );
		// The instant messaging label comes from the type, and the service comes from the
		// protocol.
		assertEquals( "Work", im.getString( "label" ) );
		assertEquals( "ann.s", im.getString( "username" ) );
		assertEquals( "met in Leeds", ann.getString( "note" ) );
		assertEquals( "Acme", ann.getJSONObject( "organisation" ).getString( "name" ) );
		assertEquals( "Boss", ann.getJSONObject( "organisation" ).getString( "title" ) );
		// A single raw contact has no linked ids, and the provider gives a modification date above
		// 0.
		assertEquals( 0, ann.getJSONArray( "linkedIds" ).length() );
		assertTrue( ann.getLong( "modificationDate" ) > 0 );
	}


	@Test
	public void extendedListHasEveryDetailWithItsLabel() throws Exception
	{
		host.addAnn();
		assertFullDetails( find( controller.getContactListExtended(), "Ann" ) );
	}


	@Test
	public void detailsGiveThatContactOnly() throws Exception
	{
		host.addContact( "Bob", "Jones" );
		long ann = host.addAnn();
		// Details are looked up by the id string. With another contact stored first, the phone
		// count of 2 shows that only the requested contact's rows are read.
		Contact contact = controller.getContactDetails( Long.toString( ann ) );
		assertEquals( "Ann", contact.firstName );
		assertEquals( 2, contact.phones.size() );
		// The city is the second address property, after the street.
		assertEquals( "Leeds", contact.addresses.get( 0 ).properties.get( 1 ).value );

		// An id with no rows still gives a Contact carrying that id, with a null first name and
		// empty, not null, lists.
		Contact unknown = controller.getContactDetails( "99" );
		assertEquals( "99", unknown.id );
		assertNull( unknown.firstName );
		assertTrue( unknown.phones.isEmpty() );
	}


	@Test
	public void basicAsyncLoadsContactsForTheLoadedContactsFunction() throws Exception
	{
		host.addAnn();
		host.addContact( "Bob", "Jones" );
		// Adds a raw contact with an email but no name row, which the async load must leave out.
		long noName = ContentUris.parseId( host.resolver.insert( RawContacts.CONTENT_URI, new ContentValues() ) );
		host.addRow( noName, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "x@example.org" );

		// Without permissions the async call returns false and no event arrives, so await gives up
		// with null after its bounded wait.
		assertFalse( controller.getContactListBasicAsync() );
		assertNull( host.await( ContactsEvent.GET_CONTACTS ) );

		host.grant( Host.PERMISSIONS );
		assertTrue( controller.getContactListBasicAsync() );
		String data = host.await( ContactsEvent.GET_CONTACTS );
		// Once permissions are granted, the load runs and its event lists both named contacts.
		assertEquals( 2, find( data, "Ann" ).getInt( "phoneCount" ) );
		assertNotNull( find( data, "Bob" ) );

		// getLoadedContacts returns what the last async load kept. There are two, so the nameless
		// contact was dropped, and they come in no fixed order, hence either first name is
		// accepted.
		FREArray loaded = (FREArray) host.call( "getLoadedContacts" );
		assertEquals( 2, loaded.getLength() );
		String first = loaded.getObjectAt( 0 ).getProperty( Contact.FIRST_NAME ).getAsString();
		assertTrue( first.equals( "Ann" ) || first.equals( "Bob" ) );
	}


	@Test
	public void extendedAsyncAndJSONEventsCarryTheContacts() throws Exception
	{
		host.addAnn();
		host.grant( Host.PERMISSIONS );
		assertTrue( controller.getContactListExtendedAsync() );
		// Each async call reports under its own event code, so both results can be awaited from
		// one event list.
		assertFullDetails( find( host.await( ContactsEvent.GET_CONTACTS_EXTENDED ), "Ann" ) );
		assertTrue( controller.getContactListAsJSON() );
		assertFullDetails( find( host.await( ContactsJSONEvent.GET_CONTACTS_JSON ), "Ann" ) );

		// Running both loads again with the events cleared must give two phone numbers again,
		// rather than rows added up across loads.
		host.events.clear();
		assertTrue( controller.getContactListExtendedAsync() );
		assertTrue( controller.getContactListAsJSON() );
		assertEquals( 2, find( host.await( ContactsJSONEvent.GET_CONTACTS_JSON ), "Ann" ).getJSONArray( "phoneNumbers" ).length() );
		assertEquals( 2, find( host.await( ContactsEvent.GET_CONTACTS_EXTENDED ), "Ann" ).getJSONArray( "phoneNumbers" ).length() );
	}


	@Test
	public void modifiedSinceCarriesOnlyTheContactsChangedAfterTheDate() throws Exception
	{
		host.grant( Host.PERMISSIONS );
		host.addContact( "Bob", "Jones" );
		// The cutoff falls between the two contacts; the one-second sleep keeps the second
		// contact's modification time clearly after it.
		Date cutoff = new Date( System.currentTimeMillis() );
		SystemClock.sleep( 1000 );
		host.addAnn();

		assertTrue( controller.getContactListModifiedSince( cutoff ) );
		String data = host.await( ContactsEvent.GET_CONTACTS_MODIFIED );
		assertNotNull( find( data, "Ann" ) );
		// Only contacts modified after the date are sent.
		assertNull( find( data, "Bob" ) );

		assertTrue( controller.getContactListModifiedSinceAsJSON( cutoff ) );
		data = host.await( ContactsJSONEvent.GET_CONTACTS_MODIFIED_JSON );
		// The JSON variant sends the same filtered set: exactly one contact.
		assertEquals( 1, new JSONObject( data ).getJSONArray( "contacts" ).length() );
		assertNotNull( find( data, "Ann" ) );

		// Disposing while a JSON load is started must leave no loader registered under ids 13 to
		// 15.
		assertTrue( controller.getContactListAsJSON() );
		host.context.dispose();
		for (int id = 13; id <= 15; id++)
		{
			assertNull( host.activity.getLoaderManager().getLoader( id ) );
		}
	}
}
