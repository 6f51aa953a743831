/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the Android
 * host here lacks: an in-memory SQLite database of raw contacts and their data rows, one contact
 * per raw contact. Queries on data, raw_contacts/N, contacts and contacts/N pass the caller's
 * projection, selection and arguments to SQLite; contacts/N/photo opens the contact's photo bytes.
 * The host registers it with Robolectric.setupContentProvider.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Each data insert copies raw_contact_id into contact_id and stamps that contact's last-updated
 * time, and openFile copies the photo blob to a cache file before opening it read-only. Unlike the
 * real provider, getType gives null, delete and update change nothing and return 0, and tables
 * hold only the columns created in onCreate, so a projection naming any other column fails in
 * SQLite.
 */
public class ContactsProvider extends ContentProvider
{
	private static final String	PHOTO_URI	= "CASE WHEN EXISTS (SELECT 1 FROM data WHERE data.contact_id = contacts._id AND mimetype = '"
			+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') THEN 'content://com.android.contacts/contacts/' || _id || '/photo' END";

	private SQLiteDatabase		db;


	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create( null );
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 15; i++)
		{
			data.append( ", data" ).append( i );
		}
		db.execSQL( "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type, account_name)" );
		db.execSQL( "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, contact_last_updated_timestamp INTEGER)" );
		db.execSQL( "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER, mimetype, is_primary INTEGER DEFAULT 0" + data + ")" );
		db.execSQL( "CREATE VIEW view_data AS SELECT data.*, contact_last_updated_timestamp FROM data JOIN contacts ON data.contact_id = contacts._id" );
		db.execSQL( "CREATE VIEW view_contacts AS SELECT _id, contact_last_updated_timestamp, " + PHOTO_URI + " AS " + ContactsContract.Contacts.PHOTO_URI
				+ ", " + PHOTO_URI + " AS " + ContactsContract.Contacts.PHOTO_THUMBNAIL_URI + " FROM contacts" );
		return true;
	}


	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		List<String> path = uri.getPathSegments();
		String table = path.get( 0 ).equals( "data" ) ? "view_data" : path.get( 0 ).equals( "contacts" ) ? "view_contacts" : path.get( 0 );
		if (path.size() > 1)
		{
			return db.query( table, projection, "_id = ?", new String[]{ path.get( 1 ) }, null, null, sortOrder );
		}
		return db.query( table, projection, selection, selectionArgs, null, null, sortOrder );
	}


	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		if (uri.getPathSegments().get( 0 ).equals( "raw_contacts" ))
		{
			long id = db.insert( "raw_contacts", "account_type", values );
			db.execSQL( "UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{ id } );
			db.execSQL( "INSERT INTO contacts (_id, contact_last_updated_timestamp) VALUES (?, ?)", new Object[]{ id, System.currentTimeMillis() } );
			return ContentUris.withAppendedId( ContactsContract.RawContacts.CONTENT_URI, id );
		}
		Long contactId = values.getAsLong( ContactsContract.Data.RAW_CONTACT_ID );
		values.put( ContactsContract.Data.CONTACT_ID, contactId );
		long id = db.insert( "data", null, values );
		db.execSQL( "UPDATE contacts SET contact_last_updated_timestamp = ? WHERE _id = ?", new Object[]{ System.currentTimeMillis(), contactId } );
		return ContentUris.withAppendedId( ContactsContract.Data.CONTENT_URI, id );
	}


	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
	{
		Cursor cursor = db.rawQuery( "SELECT data15 FROM data WHERE contact_id = ? AND mimetype = ?",
				new String[]{ uri.getPathSegments().get( 1 ), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE } );
		try
		{
			if (!cursor.moveToFirst())
			{
				throw new FileNotFoundException( uri.toString() );
			}
			File file = File.createTempFile( "photo", ".jpg", getContext().getCacheDir() );
			FileOutputStream out = new FileOutputStream( file );
			out.write( cursor.getBlob( 0 ) );
			out.close();
			return ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_ONLY );
		}
		catch (IOException e)
		{
			throw new FileNotFoundException( e.getMessage() );
		}
		finally
		{
			cursor.close();
		}
	}


	@Override
	public String getType( Uri uri )
	{
		return null;
	}


	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		return 0;
	}


	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
	{
		return 0;
	}
}
