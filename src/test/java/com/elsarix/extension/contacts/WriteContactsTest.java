/*
 * Tests of writing through the controller: adding a contact straight to the provider and checking
 * both the stored rows and the event that reads it back, opening the system's new-contact and
 * picker screens, and saving contact photos to files. Screens are made resolvable with
 * registerActivity, and started intents are read from the activity shadow. Picker results are fed
 * back through the activity wrapper. Photo saves are checked against the bytes Host stored and
 * against the SAVE_IMAGES_COMPLETE event. Each test gets its own Host, controller and temporary
 * folder.
 */
package com.elsarix.extension.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.adobe.air.AndroidActivityWrapper;
import com.elsarix.extension.contacts.controller.ContactPickerOptions;
import com.elsarix.extension.contacts.controller.ContactsController;
import com.elsarix.extension.contacts.events.ContactsEvent;
import com.elsarix.extension.contacts.objects.Address;
import com.elsarix.extension.contacts.objects.Contact;
import com.elsarix.extension.contacts.objects.ContactProperty;
import com.elsarix.extension.contacts.objects.InstantMessageService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WriteContactsTest
{
	@Rule
	public TemporaryFolder				folder		= new TemporaryFolder();

	private final Host					host		= new Host();
	private final ContactsController	controller	= host.context.controller();


	private static InstantMessageService im( String label, String service, String username )
	{
		// Builds an instant messaging entry from its three fields.
		InstantMessageService im = new InstantMessageService();
		im.label = label;
		im.service = service;
		im.username = username;
		return im;
	}


	private static Contact newContact()
	{
		// The labels home, mobile, work and blog match provider types, while club, Lab and mychat
		// do not, so both the typed and the custom paths get written.
		Contact contact = new Contact();
		contact.firstName = "Cat";
		contact.lastName = "Green";
		contact.note = "from the club";
		contact.organisationName = "Acme";
		contact.organisationTitle = "Chair";
		contact.emails.add( new ContactProperty( "home", "cat@example.org" ) );
		contact.emails.add( new ContactProperty( "club", "chair@club.example.org" ) );
		contact.phones.add( new ContactProperty( "mobile", "0777" ) );
		contact.phones.add( new ContactProperty( "Lab", "0111" ) );
		Address address = new Address();
		address.label = "home";
		address.properties.add( new ContactProperty( "street", "2 Low Rd" ) );
		address.properties.add( new ContactProperty( "city", "York" ) );
		contact.addresses.add( address );
		contact.instantMessaging.add( im( "work", "Skype", "cat.g" ) );
		contact.instantMessaging.add( im( "home", "mychat", "catg" ) );
		contact.websites.add( new ContactProperty( "blog", "https://cat.example.org" ) );
		return contact;
	}


	private ContentValues row( String mimetype, String value )
	{
		// data1 is the column that holds the email address, the phone number and the instant
		// messaging handle, so one query finds a row of any of these kinds by its value.
		Cursor cursor = host.resolver.query( ContactsContract.Data.CONTENT_URI, null, "mimetype = ? AND data1 = ?", new String[]{ mimetype, value }, null );
		// Fails with the mimetype and value in the message if no such row was stored.
		assertTrue( mimetype + " " + value, cursor.moveToFirst() );
		ContentValues values = new ContentValues();
		// Copies the row before the cursor is closed, since a closed cursor can no longer be read.
		DatabaseUtils.cursorRowToContentValues( cursor, values );
		cursor.close();
		return values;
	}


	@Test
	public void addContactStoresTheRowsAndSendsTheContactReadBack() throws Exception
	{
		// No permissions are granted here, and addContact still returns true.
		assertTrue( controller.addContact( newContact() ) );

		// A label that matches a provider type is stored as that type's code.
		assertEquals( "1", row( Email.CONTENT_ITEM_TYPE, "cat@example.org" ).getAsString( Email.TYPE ) );
		ContentValues custom = row( Email.CONTENT_ITEM_TYPE, "chair@club.example.org" );
		// An unknown label is stored with the custom type code, and the label text is kept in
		// LABEL.
		assertEquals( "0", custom.getAsString( Email.TYPE ) );
		assertEquals( "club", custom.getAsString( Email.LABEL ) );
		assertEquals( "2", row( Phone.CONTENT_ITEM_TYPE, "0777" ).getAsString( Phone.TYPE ) );
		assertEquals( "Lab", row( Phone.CONTENT_ITEM_TYPE, "0111" ).getAsString( Phone.LABEL ) );
		// A service that matches a provider protocol is stored as its protocol code. An unknown
		// service is stored as the custom protocol code, with its name in CUSTOM_PROTOCOL.
		assertEquals( "3", row( Im.CONTENT_ITEM_TYPE, "cat.g" ).getAsString( Im.PROTOCOL ) );
		ContentValues chat = row( Im.CONTENT_ITEM_TYPE, "catg" );
		assertEquals( "-1", chat.getAsString( Im.PROTOCOL ) );
		assertEquals( "mychat", chat.getAsString( Im.CUSTOM_PROTOCOL ) );

		// The completion event carries the stored contact as read back, not the object passed in.
		// Typed labels come back as display words, so home becomes Home, and custom labels come
		// back exactly as stored.
		JSONObject cat = new JSONObject( host.await( ContactsEvent.ADD_CONTACT_COMPLETE ) );
		assertEquals( "Cat", cat.getString( "firstName" ) );
		assertEquals( "Home", cat.getJSONArray( "emailAddresses" ).getJSONObject( 0 ).getString( "label" ) );
		assertEquals( "club", cat.getJSONArray( "emailAddresses" ).getJSONObject( 1 ).getString( "label" ) );
		// Lab is a custom label, so its case is kept.
		assertEquals( "Lab", cat.getJSONArray( "phoneNumbers" ).getJSONObject( 1 ).getString( "label" ) );
		JSONObject address = cat.getJSONArray( "addresses" ).getJSONObject( 0 );
		assertEquals( "Home", address.getString( "label" ) );
		assertEquals( "York", address.getJSONObject( "properties" ).getString( "city" ) );
		// The custom protocol name comes back as the service.
		assertEquals( "mychat", cat.getJSONArray( "instantMessaging" ).getJSONObject( 1 ).getString( "service" ) );
		assertEquals( "Blog", cat.getJSONArray( "websites" ).getJSONObject( 0 ).getString( "label" ) );
		assertEquals( "from the club", cat.getString( "note" ) );
		assertEquals( "Chair", cat.getJSONObject( "organisation" ).getString( "title" ) );
	}


	@Test
	public void addContactWithNoNameStoresNothing()
	{
		// The contact has no first or last name, only an email.
		Contact contact = new Contact();
		contact.emails.add( new ContactProperty( "home", "x@example.org" ) );
		// Both the direct add and the screen-based add refuse it before touching the provider or
		// starting any screen.
		assertFalse( controller.addContact( contact ) );
		assertFalse( controller.addContactWithUI( contact ) );
		// No data rows at all were inserted.
		assertEquals( 0, host.resolver.query( ContactsContract.Data.CONTENT_URI, null, null, null, null ).getCount() );
		assertNull( shadowOf( host.activity ).getNextStartedActivity() );
	}


	private void registerActivity( Intent intent )
	{
		// Lets the package manager resolve the intent to a made-up screen, so the controller finds
		// an activity to start. The package and class names are only recorded, never launched.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.contacts";
		info.activityInfo.name = "Screen";
		shadowOf( host.activity.getPackageManager() ).addResolveInfoForIntent( intent, info );
	}


	@Test
	public void addContactWithUIOpensTheFilledNewContactScreen()
	{
		// With no screen able to take the insert intent, the call returns false.
		assertFalse( controller.addContactWithUI( newContact() ) );
		registerActivity( new Intent( ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI ) );
		assertTrue( controller.addContactWithUI( newContact() ) );

		Intent started = shadowOf( host.activity ).getNextStartedActivity();
		assertEquals( ContactsContract.Intents.Insert.ACTION, started.getAction() );
		// The name extra joins the first and last names with one space.
		assertEquals( "Cat Green", started.getStringExtra( ContactsContract.Intents.Insert.NAME ) );
		assertEquals( "Acme", started.getStringExtra( ContactsContract.Intents.Insert.COMPANY ) );
		// Data rows follow the contact's lists in order, emails first and then phones. Index 0 is
		// the home email, and index 3 is the second phone, sent with the custom type and its
		// label.
		ArrayList<ContentValues> data = started.getParcelableArrayListExtra( ContactsContract.Intents.Insert.DATA );
		assertEquals( "cat@example.org", data.get( 0 ).getAsString( Email.ADDRESS ) );
		assertEquals( Email.TYPE_HOME, (int) data.get( 0 ).getAsInteger( Email.TYPE ) );
		assertEquals( "0111", data.get( 3 ).getAsString( Phone.NUMBER ) );
		assertEquals( Phone.TYPE_CUSTOM, (int) data.get( 3 ).getAsInteger( Phone.TYPE ) );
		assertEquals( "Lab", data.get( 3 ).getAsString( Phone.LABEL ) );
	}


	private String[][] eventsAfterPicker( int resultCode, Intent data )
	{
		// Takes the last intent started for a result and checks that it is a pick.
		ShadowActivity.IntentForResult started = shadowOf( host.activity ).getNextStartedActivityForResult();
		assertEquals( Intent.ACTION_PICK, started.intent.getAction() );
		// Hands the result back through the activity wrapper with the same request code, as the
		// system would when the picker closes.
		AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult( started.requestCode, resultCode, data );
		// Takes a snapshot of every event recorded so far, in order, right after the result is
		// handled.
		return host.events.toArray( new String[0][] );
	}


	@Test
	public void contactPickerSendsTheSelectedContactOrCancelOrError() throws Exception
	{
		// With no picker screen available, the call returns false and reports the picker error
		// event. Removing that event keeps it out of the later snapshot.
		assertFalse( controller.showContactPicker( new ContactPickerOptions() ) );
		assertEquals( ContactsEvent.CONTACTPICKER_ERROR, host.events.remove( 0 )[0] );

		long ann = host.addAnn();
		registerActivity( new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI ) );
		assertTrue( controller.showContactPicker( new ContactPickerOptions() ) );
		// An OK result whose data is the contact's URI gives the selected event with that
		// contact's JSON, then the closed event.
		String[][] events = eventsAfterPicker( Activity.RESULT_OK,
				new Intent().setData( ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, ann ) ) );
		assertEquals( ContactsEvent.CONTACT_SELECTED, events[0][0] );
		assertEquals( "Smith", new JSONObject( events[0][1] ).getString( "lastName" ) );
		assertEquals( ContactsEvent.CONTACTPICKER_CLOSED, events[1][0] );

		host.events.clear();
		assertTrue( controller.showContactPicker( new ContactPickerOptions() ) );
		// A cancel with no data gives only cancel and then closed: exactly two events.
		events = eventsAfterPicker( Activity.RESULT_CANCELED, null );
		assertEquals( ContactsEvent.CONTACTPICKER_CANCEL, events[0][0] );
		assertEquals( ContactsEvent.CONTACTPICKER_CLOSED, events[1][0] );
		assertEquals( 2, events.length );
	}


	@Test
	public void saveContactImagesWritesEachPhoto() throws Exception
	{
		host.grant( Host.PERMISSIONS );
		// Of the three contacts, two have a photo; the one without gives no file and no entry.
		long ann = host.addAnn();
		byte[] photo = Host.image( 4, 4 );
		long bob = host.addContact( "Bob", "Jones", Host.row( ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Photo.PHOTO, photo ) );
		host.addContact( "Dan", "Brown" );
		// The pics directory does not exist yet, and after the save it holds the two files, so the
		// target directory gets created.
		File dir = new File( folder.getRoot(), "pics" );

		assertTrue( controller.saveContactImages( dir.getPath() ) );
		JSONArray images = new JSONObject( host.await( ContactsEvent.SAVE_IMAGES_COMPLETE ) ).getJSONArray( "images" );
		assertEquals( 2, images.length() );
		assertEquals( 2, dir.list().length );
		// Each file is named after the contact id with a .jpg suffix and holds the stored photo
		// bytes unchanged, here PNG data.
		assertArrayEquals( Host.image( 3, 2 ), Files.readAllBytes( new File( dir, ann + ".jpg" ).toPath() ) );
		assertArrayEquals( photo, Files.readAllBytes( new File( dir, bob + ".jpg" ).toPath() ) );
		// Each entry's imagePath is the path of the written file, and the second entry belongs to
		// the second contact with a photo.
		assertEquals( new File( dir, bob + ".jpg" ).getPath(), images.getJSONObject( 1 ).getString( "imagePath" ) );
	}


	@Test
	public void saveContactImageWritesThatContactsPhotoOnly() throws Exception
	{
		host.grant( Host.PERMISSIONS );
		host.addAnn();
		long bob = host.addContact( "Bob", "Jones", Host.row( ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Photo.PHOTO, Host.image( 4, 4 ) ) );
		File dir = folder.getRoot();

		// Only the requested contact's photo is written, though another contact also has one.
		assertTrue( controller.saveContactImage( Long.toString( bob ), dir.getPath() ) );
		JSONArray images = new JSONObject( host.await( ContactsEvent.SAVE_IMAGES_COMPLETE ) ).getJSONArray( "images" );
		assertEquals( 1, images.length() );
		// Each entry records the id of the contact the image belongs to.
		assertEquals( bob, images.getJSONObject( 0 ).getLong( "contactId" ) );
		assertArrayEquals( new String[]{ bob + ".jpg" }, dir.list() );

		host.events.clear();
		// An id with no photo still succeeds and reports an empty images list.
		assertTrue( controller.saveContactImage( "99", dir.getPath() ) );
		assertEquals( "{\"images\":[]}", host.await( ContactsEvent.SAVE_IMAGES_COMPLETE ) );
	}
}
