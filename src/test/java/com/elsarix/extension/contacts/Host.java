/*
 * The runtime's part for the tests and the example: gives the runtime an activity, registers the
 * contacts provider stand-in, loads the extension and records every event the context dispatches.
 */
package com.elsarix.extension.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.providers.contacts.ContactsProvider;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Each instance owns one activity, resolver, event list, extension and context. Building two in
 * one test would point the shared activity wrapper and FREContext.host at the second one.
 */
public class Host
{
	/**
	 * Tests rely on the order: READ_CONTACTS must be requested first, and GET_ACCOUNTS is the one
	 * hasAccess still needs after the other two.
	 */
	public static final String[]	PERMISSIONS	= { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS };

	/**
	 * setup() takes the activity through create, start and resume, so it is ready to start
	 * activities and host loaders.
	 */
	public final Activity			activity	= Robolectric.buildActivity( Activity.class ).setup().get();
	public final ContentResolver	resolver	= activity.getContentResolver();
	/**
	 * Each entry is {code, data}, in dispatch order. Tests clear or remove entries so they look
	 * only at later events.
	 */
	public final List<String[]>		events		= new ArrayList<>();
	public final ContactsExtension	extension	= new ContactsExtension();
	public final ContactsContext	context;


	public Host()
	{
		// The activity, the provider and the event sink are all set before the context exists, so
		// nothing the context does early can miss them.
		AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity( activity );
		Robolectric.setupContentProvider( ContactsProvider.class, ContactsContract.AUTHORITY );
		// Records every dispatched event as {code, data} in the events list.
		FREContext.host = ( code, level ) -> events.add( new String[]{ code, level } );
		extension.initialize();
		context = (ContactsContext) extension.createContext( null );
	}


	public void grant( String... permissions )
	{
		// Grants add to earlier grants, and nothing here revokes them.
		shadowOf( activity.getApplication() ).grantPermissions( permissions );
	}


	public FREObject call( String function, FREObject... args )
	{
		// Looks the function up by its registered name on each call. A name that is not registered
		// gives null, and calling it throws a NullPointerException.
		return context.getFunctions().get( function ).call( context, args );
	}


	/**
	 * Runs the main looper, in a short bounded wait, until an event of that name came; its data.
	 */
	public String await( String code ) throws InterruptedException
	{
		// Each round checks the list, runs posted main-looper work and sleeps 10 ms. The 500
		// rounds bound the wait to at least 5 seconds before it gives up with null.
		for (int i = 0; i < 500; i++)
		{
			for (String[] event : events)
			{
				// Returns the first matching event, so an older event with the same code wins over
				// a newer one. Tests clear the list where that matters.
				if (event[0].equals( code )) return event[1];
			}
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		return null;
	}


	/**
	 * Stores a contact as a device holds it: a raw contact with a name row and the given rows,
	 * each a mimetype followed by column, value pairs. Returns the contact's id.
	 */
	public long addContact( String given, String family, Object[]... rows )
	{
		// Inserts an empty raw contact row; its id ties every data row below to the same contact.
		long raw = ContentUris.parseId( resolver.insert( ContactsContract.RawContacts.CONTENT_URI, new ContentValues() ) );
		// The display name joins the given and family names with one space, so given A and family
		// B give "A B".
		addRow( raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, given + " " + family, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family );
		for (Object[] row : rows)
		{
			addRow( raw, row );
		}
		// Returns the raw contact id; tests pass it on wherever a contact id is asked for.
		return raw;
	}


	/**
	 * Ann Smith with every kind of detail and a 3 x 2 photo.
	 */
	public long addAnn() throws Exception
	{
		// Two phones, one typed and one with a custom label, and two events, so the birthday and
		// the other date can be told apart. The photo is a 3 by 2 PNG, so image sizes can be
		// checked.
		return addContact( "Ann", "Smith",
				row( Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0123", Phone.TYPE, Phone.TYPE_MOBILE ),
				row( Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0456", Phone.TYPE, Phone.TYPE_CUSTOM, Phone.LABEL, "Boat" ),
				row( Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.org", Email.TYPE, Email.TYPE_HOME ),
				row( StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, StructuredPostal.TYPE_HOME, StructuredPostal.STREET, "1 High St", StructuredPostal.CITY, "Leeds" ),
				row( Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1980-05-06", Event.TYPE, Event.TYPE_BIRTHDAY ),
				row( Event.CONTENT_ITEM_TYPE, Event.START_DATE, "2005-07-08", Event.TYPE, Event.TYPE_ANNIVERSARY ),
				row( Website.CONTENT_ITEM_TYPE, Website.URL, "https://ann.example.org", Website.TYPE, Website.TYPE_BLOG ),
				row( Im.CONTENT_ITEM_TYPE, Im.DATA, "ann.s", Im.TYPE, Im.TYPE_WORK, Im.PROTOCOL, Im.PROTOCOL_SKYPE ),
				row( Note.CONTENT_ITEM_TYPE, Note.NOTE, "met in Leeds" ),
				row( Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.TITLE, "Boss" ),
				row( Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, image( 3, 2 ) ) );
	}


	public void addRow( long raw, Object... row )
	{
		ContentValues values = new ContentValues();
		// Every data row carries the raw contact id and its mimetype; the rest of the row is
		// column, value pairs.
		values.put( ContactsContract.Data.RAW_CONTACT_ID, raw );
		values.put( ContactsContract.Data.MIMETYPE, (String) row[0] );
		// Pairs start after the mimetype, so the row must have odd length. A 3-element row runs
		// the loop once with i = 1, while an even length would read past the end.
		for (int i = 1; i < row.length; i += 2)
		{
			// Byte arrays go in as blobs, which the photo rows need. Any other value, such as an
			// int type code, is stored as its text.
			if (row[i + 1] instanceof byte[]) values.put( (String) row[i], (byte[]) row[i + 1] );
			else values.put( (String) row[i], String.valueOf( row[i + 1] ) );
		}
		resolver.insert( ContactsContract.Data.CONTENT_URI, values );
	}


	public static Object[] row( Object... row )
	{
		// A varargs helper, so each row can be written inline as one Object array.
		return row;
	}


	/**
	 * The contact of that first name in the event data or list {"contacts":[...]}.
	 */
	public static JSONObject find( String list, String firstName ) throws Exception
	{
		// Throws if the text is not JSON with a contacts array. Entries that are not objects are
		// skipped, and null comes back when no first name matches.
		JSONArray contacts = new JSONObject( list ).getJSONArray( "contacts" );
		for (int i = 0; i < contacts.length(); i++)
		{
			JSONObject contact = contacts.optJSONObject( i );
			if (contact != null && firstName.equals( contact.optString( "firstName" ) )) return contact;
		}
		return null;
	}


	public static byte[] image( int width, int height ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes an all-black RGB image as PNG. Tests compare saved files with the bytes from a
		// fresh call for the same size.
		ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "png", out );
		return out.toByteArray();
	}
}
