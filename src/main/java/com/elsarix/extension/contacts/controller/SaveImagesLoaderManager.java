/*
 * Loader callbacks that copy contact thumbnail photos into a folder and report the saved files as
 * an event. onCreateLoader takes the folder path from the loader arguments, creates the folder if
 * needed, and queries the contacts table for one contact or for all. onLoadFinished then walks the
 * rows, copies each available thumbnail through saveFileFromContentUri, and dispatches a JSON list
 * of contact ids and file paths. The folder is kept in _path between the two calls, so
 * onCreateLoader must run for a load before its onLoadFinished.
 */
package com.elsarix.extension.contacts.controller;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.contacts.events.ContactsEvent;
import com.elsarix.extension.contacts.utils.Errors;
import com.elsarix.extension.contacts.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveImagesLoaderManager implements LoaderManager.LoaderCallbacks<Cursor>
{
    final static public        String       TAG          = SaveImagesLoaderManager.class.getSimpleName();
    /**
     * Only a loader created with this id is built; onCreateLoader returns null for any other id.
     */
    public static final int LOADER_ID = 16;

    private IExtensionContext _extContext;

    /**
     * Set in onCreateLoader and read in onLoadFinished to build the file names.
     */
    private String _path;

    public static final String ARG_CONTACTID = "contactId";
    public static final String ARG_PATH = "path";


    /**
     * Creates the loader callbacks that save contact images
     *
     * @param extContext the extension context used to query contacts and dispatch events
     */
    public SaveImagesLoaderManager( IExtensionContext extContext )
    {
        _extContext = extContext;
    }




    /**
     * Copies the bytes behind a content URI into filename, overwriting any existing file. A null
     * URI does nothing. Failures are passed to Errors.handleException and not rethrown; the result
     * tells whether the copy worked.
     */
    private boolean saveFileFromContentUri( Uri uri, String filename )
    {
        if (uri == null)
        {
            return false;
        }
        Logger.d( TAG, "saveFileFromContentUri( %s, %s )", uri.getPath(), filename );


        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        boolean saved = false;

        try
        {
            ContentResolver cr = _extContext.getActivity().getContentResolver();

            is = new BufferedInputStream( cr.openInputStream( uri ) );
            os = new BufferedOutputStream( new FileOutputStream( filename, false ) );

            byte[] buf = new byte[1024];
            int read;
            // Copies in 1024-byte chunks, writing only the count actually read, until read returns
            // -1 at the end of the stream.
            while ((read = is.read( buf )) >= 0)
            {
                os.write( buf, 0, read );
            }
            saved = true;
        }
        catch (Exception ex)
        {
            Errors.handleException( ex );
        }
        finally
        {
            try
            {
                if (is != null) { is.close(); }
                if (os != null) { os.close(); }
            }
            catch (IOException ex)
            {
                Errors.handleException( ex );
                saved = false;
            }
        }
        return saved;
    }



    /**
     * Creates the loader querying the contact photo URIs, limited to one contact when a contact id is given.
     */
    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        CursorLoader loader = null;

        switch( id )
        {
            case LOADER_ID:
            {
                // args must be present and hold ARG_PATH. The path is stored for onLoadFinished,
                // and the folder is created if it is missing.
                _path = args.getString( ARG_PATH );
                File saveFolder = new File( _path );
                if( !saveFolder.exists() )
                {
                    saveFolder.mkdirs();
                }

                // With ARG_CONTACTID the query is limited to that _ID through a bound selection
                // argument. Without it, every contact row is returned.
                if( args.containsKey( ARG_CONTACTID ) )
                {
                    Logger.d( TAG, "onCreateLoader(): save contact (%s) image: %s", args.getString( ARG_CONTACTID ), _path );
                    loader = new CursorLoader( _extContext.getActivity(), ContactsContract.Contacts.CONTENT_URI,
                            new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI },
                            String.format( "%s = ?", ContactsContract.Contacts._ID ),
                            new String[]{ args.getString( ARG_CONTACTID ) },
                            null );
                }
                else
                {
                    Logger.d( TAG, "onCreateLoader(): save contact images: %s", _path );
                    loader = new CursorLoader( _extContext.getActivity(), ContactsContract.Contacts.CONTENT_URI,
                            new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI },
                            null,
                            null,
                            null );
                }
                break;
            }
        }
        return loader;
    }



    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
    {
        try
        {
            JSONArray images = new JSONArray();

            if( cursor.moveToFirst() ) do
            {
                CursorDebug.cursor_listColumns( cursor );

                int id = cursor.getInt( cursor.getColumnIndex( ContactsContract.Contacts._ID ) );
                // Files are named after the contact id, so path pics and id 42 give pics/42.jpg.
                // Locale.UK keeps the digits in ASCII form.
                String filename = String.format( Locale.UK, "%s/%d.jpg", _path, id );

                String thumb = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.PHOTO_THUMBNAIL_URI ) );
                // Only contacts with a thumbnail URI whose copy worked are listed.
                if( thumb != null && saveFileFromContentUri( Uri.parse(thumb ), filename ) )
                {
                    JSONObject image = new JSONObject();
                    image.put( "contactId", id );
                    image.put( "imagePath", filename );
                    images.put( image );
                }

            }
            while (cursor.moveToNext());

            // The event payload has the form
            // {"images":[{"contactId":42,"imagePath":"pics/42.jpg"}, ...]}.
            JSONObject data = new JSONObject();
            data.put( "images", images );
            _extContext.dispatchEvent( ContactsEvent.SAVE_IMAGES_COMPLETE, data.toString() );
        }
        catch( Exception ex )
        {
            // Any exception, including one raised while walking the cursor, replaces the complete
            // event with an error event carrying its message.
            Errors.handleException( ex );
            _extContext.dispatchEvent( ContactsEvent.SAVE_IMAGES_ERROR, ex.getLocalizedMessage() );
        }
        // The cursor is closed whether the complete event or the error event was sent.
        cursor.close();
    }



    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        // not used
    }






}
