/*
 * Connects an extension context to the Android contacts provider. It checks and requests contact
 * permissions, reads contacts either synchronously or through LoaderManager queries, inserts new
 * contacts as one batch of provider operations, and drives the system contact picker. An
 * asynchronous read clears the shared _contactsMap and restarts a loader by id. onCreateLoader
 * then builds the matching CursorLoader, and onLoadFinished fills the map from the cursor and
 * dispatches the result as an event through _extContext. Picker results and insert results also
 * come back as events rather than return values. _extContext must be set before any other work,
 * and dispose ends its use.
 */
package com.elsarix.extension.contacts.controller;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.auth.Authorisation;
import com.elsarix.core.utils.DebugUtil;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.contacts.Contacts;
import com.elsarix.extension.contacts.events.ContactsEvent;
import com.elsarix.extension.contacts.events.ContactsJSONEvent;
import com.elsarix.extension.contacts.objects.Address;
import com.elsarix.extension.contacts.objects.Contact;
import com.elsarix.extension.contacts.objects.ContactProperty;
import com.elsarix.extension.contacts.objects.InstantMessageService;
import com.elsarix.extension.contacts.utils.ContactsJSONHelper;
import com.elsarix.extension.contacts.utils.Errors;
import com.elsarix.extension.contacts.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the LoaderCallbacks for its own query ids, and as an ActivityStateListener it receives
 * activity results. Those results are matched against CONTACT_PICKER_REQUEST_CODE so that results
 * for other requests are ignored.
 */
public class ContactsController
        extends ActivityStateListener
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Log tag passed to every Logger.d call in this class.
     */
    public static String TAG = "ContactsController";

    ///////////////////////////////////////////////////////////////////////////////////////////
    // QUERY CURSOR
    ///////////////////////////////////////////////////////////////////////////////////////////

    //
    //  Basic query returns all the Contact data in one cursor, with the minimum projection for basic data

    private static final int GET_CONTACTS_BASIC_QUERY_ID = 11;


    //
    //  Extended query returns all the Contact/Address data in one cursor, this includes all fields
    //      with a fields projection index

    private static final int GET_CONTACTS_EXTENDED_QUERY_ID = 12;
    /**
     * Builds the same loader as GET_CONTACTS_EXTENDED_QUERY_ID in onCreateLoader. Only the outcome
     * in onLoadFinished differs: the result goes out as ContactsJSONEvent.GET_CONTACTS_JSON, and
     * failures go out as its JSON error event.
     */
    private static final int GET_CONTACTS_JSON_QUERY_ID = 13;


    //
    //  Modified query returns all the Contact data in one cursor, that have been updated since
    //  a given timestamp.
    //

    private static final int GET_CONTACTS_MODIFIED_QUERY_ID = 14;
    /**
     * Runs the same timestamp-filtered query as GET_CONTACTS_MODIFIED_QUERY_ID, but onLoadFinished
     * reports the result through ContactsJSONEvent.GET_CONTACTS_MODIFIED_JSON instead of a
     * ContactsEvent.
     */
    private static final int GET_CONTACTS_MODIFIED_JSON_QUERY_ID = 15;

    /**
     * Bundle key that carries the cutoff, in milliseconds since the epoch, from the two
     * modified-since requests into onCreateLoader. Both sides must use this same key, or
     * args.getLong falls back to 0 and every row newer than the epoch matches.
     */
    private static final String TIMESTAMP = "timestamp";


    ///////////////////////////////////////////////////////////////////////////////////////////
    // CONTACT PICKER
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static final int CONTACT_PICKER_REQUEST_CODE = 343222;



    ///////////////////////////////////////////////////////////////////////////////////////////
    // MANAGE DATA
    ///////////////////////////////////////////////////////////////////////////////////////////

    private HashMap<String, Contact>    _contactsMap;



    ///////////////////////////////////////////////////////////////////////////////////////////
    // AUTHORISATION
    ///////////////////////////////////////////////////////////////////////////////////////////

    private String[]                    _permissions;
    /**
     * Every permission check and request in this class goes through this helper, always with the
     * single _permissions list built in the constructor.
     */
    private Authorisation               _auth;
    /**
     * Supplies the activity, starts activities for results and dispatches all events. It is set to
     * null by dispose, so no method should be called on this controller after that.
     */
    private IActivityResultExtensionContext _extContext;

    /**
     * Builds the permission list once, at construction. READ_CONTACTS is always in it, and each
     * optional permission is added only when the app's manifest declares it. The result is fixed
     * for the controller's lifetime.
     */
    public ContactsController( IActivityResultExtensionContext extContext )
    {
        super();
        // Must be assigned before checkManifestForPermissions runs, because that method reaches
        // the package manager through _extContext.getActivity().
        _extContext = extContext;
        _contactsMap = new HashMap<>();
        _auth = new Authorisation( _extContext );
        // From Android Q onward, WRITE_EXTERNAL_STORAGE is not in the optional list, so it is
        // never requested there even when the manifest declares it. Below Q it joins the list
        // whenever the manifest names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            _permissions = checkManifestForPermissions(
                    new String[]{
                            Manifest.permission.READ_CONTACTS
                    },
                    new String[]{
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.WRITE_CONTACTS
                    }
            );
        }
        else
        {
            _permissions = checkManifestForPermissions(
                    new String[]{
                            Manifest.permission.READ_CONTACTS
                    },
                    new String[]{
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }
            );
        }
    }


    public void dispose()
    {
        _contactsMap.clear();
        // Both the context and its activity are tested for null, so dispose can still run when the
        // activity is already gone. In that case only the map is cleared and the context reference
        // dropped. After dispose, any method that dereferences _extContext throws
        // NullPointerException.
        if (_extContext != null)
        {
            if (_extContext.getActivity() != null)
            {
                _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_BASIC_QUERY_ID );
                _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_EXTENDED_QUERY_ID );
                _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_JSON_QUERY_ID );
                _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_MODIFIED_QUERY_ID );
                _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_MODIFIED_JSON_QUERY_ID );
            }
        }
        _extContext = null;
    }

    /**
     * Returns every required permission, followed by the optional ones that appear in this app's
     * requested permissions. Optional permissions the manifest omits are left out, so the system
     * is never asked for permissions the app never declared.
     */
    private String[] checkManifestForPermissions( String[] requiredPermissions, String[] optionalPermissions )
    {
        ArrayList<String> permissions = new ArrayList<String>();
        for (String s : requiredPermissions)
        {
            permissions.add( s );
        }

        // PackageManager.GET_PERMISSIONS makes the package info include requestedPermissions,
        // which holds the uses-permission entries of this app's own manifest.
        PackageManager pm = _extContext.getActivity().getPackageManager();
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo( _extContext.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS );
            // The outer loop walks the declared permissions and the inner loop the optional ones,
            // so added entries follow manifest order. For example, a manifest declaring
            // WRITE_CONTACTS and then GET_ACCOUNTS yields {READ_CONTACTS, WRITE_CONTACTS,
            // GET_ACCOUNTS}.
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++)
            {
                for (String request : optionalPermissions)
                {
                    if (request.equals( packageInfo.requestedPermissions[i] ))
                    {
                        permissions.add( request );
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is swallowed here. This includes requestedPermissions being null for a
            // manifest that declares none. The method then returns the required permissions plus
            // any optional ones added before the throw.
            e.printStackTrace();
        }

        return permissions.toArray( new String[permissions.size()] );
    }



    ///////////////////////////////////////////////////////////////////////////////////////////
    // AUTHORISATION
    ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean hasAccess()
    {
        Logger.d( TAG, "hasAccess()" );
        // Delegates the whole _permissions list to Authorisation.hasPermissions. Every
        // asynchronous getter and both image-save methods test this first and return false when it
        // fails.
        return _auth.hasPermissions( _permissions );
    }


    public String authorisationStatus()
    {
        Logger.d( TAG, "authorisationStatus()" );

        // Checks are ordered so that a granted state wins, then the rationale case. Anything else
        // is reported as not_determined, so callers only ever see one of these three strings.
        if (_auth.hasPermissions( _permissions ))
        {
            return "authorised";
        }
        else if (_auth.shouldExplainPermissions( _permissions ))
        {
            return "should_explain";
        }
        return "not_determined";
    }


    public boolean requestAccess()
    {
        Logger.d( TAG, "requestAccess() : %s", Arrays.toString( _permissions ) );
        // Passes the same list used by hasAccess, together with Contacts.ID, and returns whatever
        // Authorisation.requestPermissions returns. The user's decision is not part of this return
        // value.
        return _auth.requestPermissions( _permissions, Contacts.ID );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // CONTACT PICKER
    ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean showContactPicker( ContactPickerOptions options )
    {
        // ACTION_PICK on the contacts content URI asks for an app that lets the user choose one
        // contact and returns that contact's URI in the result intent.
        Intent intent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
        // resolveActivity returns null when no installed app handles the intent. In that case the
        // code sends an error event and returns false, instead of starting an activity that would
        // throw ActivityNotFoundException.
        if (intent.resolveActivity( _extContext.getActivity().getPackageManager() ) != null)
        {
            // The result arrives in onActivityResult under CONTACT_PICKER_REQUEST_CODE. That
            // method turns it into a selected, cancel or error event, always followed by a closed
            // event.
            _extContext.startActivityForResult( intent, CONTACT_PICKER_REQUEST_CODE );
            return true;
        }
        _extContext.dispatchEvent( ContactsEvent.CONTACTPICKER_ERROR, "No activity available" );
        return false;
    }


    public Contact getContactDetails( String contactID )
    {
        // Runs synchronously on the calling thread and does not call hasAccess. The selection
        // matches Data rows whose CONTACT_ID equals contactID; the id is bound as a query
        // argument, not spliced into the SQL text.
        Logger.d( TAG, "getContactDetails( %s )", contactID );

        HashMap<String, Contact> contacts = new HashMap<>();
        ContentResolver resolver = _extContext.getActivity().getContentResolver();

        Cursor cur = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                getExtendedProjection(),
                String.format( "%s = ?", ContactsContract.Data.CONTACT_ID ),
                new String[]{ contactID },
                null
        );

        // The rows are handed to ContactsCursor.processExtendedContacts together with a fresh
        // local map and the resolver. This lookup therefore leaves the shared _contactsMap
        // untouched, even while an asynchronous load is filling it.
        ContactsCursor.processExtendedContacts( cur, contacts, resolver );

        cur.close();

        // getContact returns the map's entry for contactID or creates one. An id with no matching
        // rows therefore yields an empty Contact that carries only that id, never null.
        return getContact( contactID, contacts );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // GET CONTACT LISTS
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static final String SORT_ORDER = null;

    /**
     * Blocking version of the basic query. It reads every Data row with BASIC_PROJECTION and
     * returns {"contacts": [...]} as a string. It does not check hasAccess: when the provider
     * refuses the query, the exception is passed to Errors.handleException and the method returns
     * "{}", as it does for any other failure.
     */
    public String getContactListBasic()
    {
        Logger.d( TAG, "getContactListBasic()" );

        try
        {
            HashMap<String, Contact> contactList = new HashMap<>();

            Cursor cur = _extContext.getActivity().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    BASIC_PROJECTION,
                    null,
                    null,
                    null
            );
            ContactsCursor.processBasicContacts( cur, contactList );

            cur.close();

            JSONObject list = new JSONObject();
            list.put( "contacts", ContactsJSONHelper.contactsToJSONArray( contactList ) );
            // The map is local to this call, so clearing it only releases the parsed contacts once
            // the JSON string has been built.
            contactList.clear();

            return list.toString();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return "{}";
    }


    /**
     * Same flow as getContactListBasic, with the extended projection and with the resolver handed
     * on to processExtendedContacts. Errors are also caught, and the result is "{}".
     */
    public String getContactListExtended()
    {
        Logger.d( TAG, "getContactListExtended()" );

        try
        {
            HashMap<String, Contact> contactList = new HashMap<>();

            ContentResolver resolver = _extContext.getActivity().getContentResolver();
            Cursor cur = resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    getExtendedProjection(),
                    null,
                    null,
                    null
            );

            ContactsCursor.processExtendedContacts( cur, contactList, resolver );

            cur.close();

            JSONObject list = new JSONObject();
            list.put( "contacts", ContactsJSONHelper.contactsToJSONArray( contactList ) );
            contactList.clear();

            return list.toString();

        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return "{}";
    }


    public boolean getContactListBasicAsync()
    {
        Logger.d( TAG, "getContactListBasicAsync()" );
        // Returns false without starting anything when access is missing or no activity is
        // attached. True only means the load was started; the contacts arrive later in a
        // ContactsEvent.GET_CONTACTS event from onLoadFinished.
        if (!hasAccess() || _extContext.getActivity() == null)
        {
            return false;
        }

        // onLoadFinished adds into this shared map. Clearing it here stops contacts from an
        // earlier request from being merged into this request's result.
        _contactsMap.clear();
        // initLoader reuses an existing loader with the same id and only redelivers its last data.
        // Destroying the loader first forces onCreateLoader to run again and issue a fresh query.
        _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_BASIC_QUERY_ID );
        _extContext.getActivity().getLoaderManager().initLoader( GET_CONTACTS_BASIC_QUERY_ID, null, this );

        return true;
    }


    public boolean getContactListExtendedAsync()
    {
        Logger.d( TAG, "getContactListExtendedAsync()" );
        // Same guard and restart sequence as the basic request, but with the extended query id.
        // The result is reported as ContactsEvent.GET_CONTACTS_EXTENDED.
        if (!hasAccess() || _extContext.getActivity() == null)
        {
            return false;
        }

        _contactsMap.clear();
        _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_EXTENDED_QUERY_ID );
        _extContext.getActivity().getLoaderManager().initLoader( GET_CONTACTS_EXTENDED_QUERY_ID, null, this );

        return true;
    }


    public boolean getContactListAsJSON()
    {
        Logger.d( TAG, "getContactListAsJSON()" );
        // Starts the extended query under its JSON id, so the same contacts come back as a
        // ContactsJSONEvent.GET_CONTACTS_JSON event rather than a ContactsEvent.
        if (!hasAccess() || _extContext.getActivity() == null)
        {
            return false;
        }

        _contactsMap.clear();
        _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_JSON_QUERY_ID );
        _extContext.getActivity().getLoaderManager().initLoader( GET_CONTACTS_JSON_QUERY_ID, null, this );

        return true;
    }


    public boolean getContactListModifiedSince( Date datetime )
    {
        // datetime is dereferenced in this log call before any other check, so a null argument
        // throws here instead of returning false.
        Logger.d( TAG, "getContactListModifiedSince( %s )", datetime.toString() );
        if (!hasAccess() || _extContext.getActivity() == null)
        {
            return false;
        }

        _contactsMap.clear();

        Bundle args = new Bundle();
        // Date.getTime gives milliseconds since the epoch, the unit CONTACT_LAST_UPDATED_TIMESTAMP
        // uses. For example, a Date of 5000 ms becomes the selection argument "5000", and
        // onCreateLoader keeps only rows stamped later than that.
        args.putLong( TIMESTAMP, datetime.getTime() );
        // Destroying the loader is what lets the new Bundle take effect. A reused loader would
        // keep the cutoff it was first created with.
        _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_MODIFIED_QUERY_ID );
        _extContext.getActivity().getLoaderManager().initLoader( GET_CONTACTS_MODIFIED_QUERY_ID, args, this );

        return true;
    }


    public boolean getContactListModifiedSinceAsJSON( Date datetime )
    {
        Logger.d( TAG, "getContactListModifiedSinceAsJSON( %s )", datetime.toString() );
        if (!hasAccess() || _extContext.getActivity() == null)
        {
            return false;
        }

        // Same sequence as getContactListModifiedSince under the JSON id. Only the event type sent
        // from onLoadFinished differs.
        _contactsMap.clear();

        Bundle args = new Bundle();
        args.putLong( TIMESTAMP, datetime.getTime() );
        _extContext.getActivity().getLoaderManager().destroyLoader( GET_CONTACTS_MODIFIED_JSON_QUERY_ID );
        _extContext.getActivity().getLoaderManager().initLoader( GET_CONTACTS_MODIFIED_JSON_QUERY_ID, args, this );

        return true;
    }


    /**
     * Uses SaveImagesLoaderManager.LOADER_ID with a separate SaveImagesLoaderManager as its
     * callbacks, not this controller. Its results therefore never pass through onLoadFinished
     * here. The target directory is passed under the ARG_PATH key.
     */
    public boolean saveContactImages( String directory )
    {
        if (!hasAccess() || _extContext.getActivity() == null)
        {
            return false;
        }

        Bundle args = new Bundle();
        args.putString( SaveImagesLoaderManager.ARG_PATH, directory );
        // Destroying the loader first discards any earlier image-save loader, so a new request
        // replaces it rather than joining it. saveContactImage uses the same id, so a single save
        // of either kind can be active at a time.
        _extContext.getActivity().getLoaderManager().destroyLoader( SaveImagesLoaderManager.LOADER_ID );
        _extContext.getActivity().getLoaderManager().initLoader( SaveImagesLoaderManager.LOADER_ID, args, new SaveImagesLoaderManager( _extContext) );

        return true;
    }


    public boolean saveContactImage( String contactId, String directory )
    {
        if (!hasAccess() || _extContext.getActivity() == null)
        {
            return false;
        }

        Bundle args = new Bundle();
        args.putString( SaveImagesLoaderManager.ARG_PATH, directory );
        // Same loader and id as saveContactImages, with contactId added to the argument Bundle
        // next to ARG_PATH.
        args.putString( SaveImagesLoaderManager.ARG_CONTACTID, contactId );
        _extContext.getActivity().getLoaderManager().destroyLoader( SaveImagesLoaderManager.LOADER_ID );
        _extContext.getActivity().getLoaderManager().initLoader( SaveImagesLoaderManager.LOADER_ID, args, new SaveImagesLoaderManager( _extContext) );

        return true;
    }



    public HashMap<String, Contact> getContacts()
    {
        // Returns the live shared map, the same object the asynchronous requests clear and
        // onLoadFinished refills, not a copy. Its contents change with the next asynchronous
        // request.
        return _contactsMap;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // ADD CONTACT
    ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean addContact( Contact contact )
    {
        // Returns false without touching the provider when Contact.validContact rejects the
        // contact. Otherwise all rows are inserted through a single applyBatch call. It returns
        // true only after the new contact has been read back and ADD_CONTACT_COMPLETE dispatched.
        Logger.d( TAG, "addContact( %s )", contact.toString() );

        if (Contact.validContact( contact ))
        {
            // These loops only log. The same collections are walked again below to build the
            // insert operations.
            for (ContactProperty email : contact.emails)
            {
                Logger.d( TAG, "email: %s:%s", email.label, email.value );
            }
            for (ContactProperty phone : contact.phones)
            {
                Logger.d( TAG, "phone: %s:%s", phone.label, phone.value );
            }
            for (Address address : contact.addresses)
            {
                Logger.d( TAG, "address ---------- " );
                for (ContactProperty property : address.properties)
                {
                    Logger.d( TAG, "address: %s:%s", property.label, property.value );
                }
            }

            // Order matters: the raw contact insert must stay at index 0. Every later operation
            // takes its RAW_CONTACT_ID from back-reference 0, the id produced by that first
            // insert, and results[0] is read after the batch.
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();


            // If we haven't specified an account, add the contact to the phone (equivalent to adding to Local Contacts)
            operationList.add( ContentProviderOperation.newInsert( ContactsContract.RawContacts.CONTENT_URI )
                                                       .withValue( ContactsContract.RawContacts.ACCOUNT_TYPE, null )
                                                       .withValue( ContactsContract.RawContacts.ACCOUNT_NAME, null )
                                                       .build() );

            // The structured name row is always inserted, even when every name field on the
            // contact is null.
            operationList.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                                                       .withValueBackReference(
                                                               ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                                               0 )
                                                       .withValue( ContactsContract.Data.MIMETYPE,
                                                                   ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE )
                                                       .withValue( ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                                                   contact.firstName )
                                                       .withValue( ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                                                   contact.middleName )
                                                       .withValue( ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                                                   contact.lastName )
                                                       .withValue( ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                                                   contact.fullName )
                                                       .build() );

            // The organisation row is likewise always added, whether or not a company or title was
            // given.
            operationList.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                                                       .withValueBackReference(
                                                               ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                                                               0 )
                                                       .withValue( ContactsContract.Data.MIMETYPE,
                                                                   ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE )
                                                       .withValue(
                                                               ContactsContract.CommonDataKinds.Organization.COMPANY,
                                                               contact.organisationName )
                                                       .withValue( ContactsContract.CommonDataKinds.Organization.TITLE,
                                                                   contact.organisationTitle )
                                                       .build() );

            // Unlike name and organisation, a note row is written only for a non-null, non-empty
            // note.
            if (contact.note != null && contact.note.length() > 0)
            {
                operationList.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                                                           .withValueBackReference(
                                                                   ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
                                                                   0 )
                                                           .withValue( ContactsContract.Data.MIMETYPE,
                                                                       ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE )
                                                           .withValue( ContactsContract.CommonDataKinds.Note.NOTE,
                                                                       contact.note )
                                                           .build() );
            }


            for (ContactProperty property : contact.emails)
            {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI );
                builder.withValueBackReference( ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0 );
                builder.withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE );
                builder.withValue( ContactsContract.CommonDataKinds.Email.ADDRESS, property.value );
                builder.withValue( ContactsContract.CommonDataKinds.Email.IS_PRIMARY, property.isPrimary );
                // An unrecognised label yields TYPE_CUSTOM, and the caller's own text is then
                // stored in LABEL.
                int type = getEmailTypeFromLabel( property.label );
                builder.withValue( ContactsContract.CommonDataKinds.Email.TYPE, type );
                if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
                {
                    builder.withValue( ContactsContract.CommonDataKinds.Email.LABEL, property.label );
                }
                operationList.add( builder.build() );
            }

            for (ContactProperty property : contact.phones)
            {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI );
                builder.withValueBackReference( ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0 );
                builder.withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE );
                builder.withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, property.value );
                builder.withValue( ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, property.isPrimary );
                // For example, with English resources the label "mobile" matches TYPE_MOBILE
                // case-insensitively. A label "Lab" falls through to TYPE_CUSTOM and is written as
                // LABEL "Lab".
                int type = getPhoneTypeFromLabel( property.label );
                builder.withValue( ContactsContract.CommonDataKinds.Phone.TYPE, type );
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                {
                    builder.withValue( ContactsContract.CommonDataKinds.Phone.LABEL, property.label );
                }
                operationList.add( builder.build() );
            }

            for (Address address : contact.addresses)
            {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI );
                builder.withValueBackReference( ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0 );
                builder.withValue( ContactsContract.Data.MIMETYPE,
                                   ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE );
                // The label must be non-null, since equalsIgnoreCase is called on it. "home",
                // "work" and "other" map to the fixed postal types in any letter case.
                if (address.label.equalsIgnoreCase( "home" ))
                {
                    builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                       ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME );
                }
                else if (address.label.equalsIgnoreCase( "work" ))
                {
                    builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                       ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK );
                }
                else if (address.label.equalsIgnoreCase( "other" ))
                {
                    builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                       ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER );
                }
                else
                {
                    // An empty label sets neither TYPE nor LABEL. Any other text becomes a custom
                    // type that carries the label verbatim.
                    if (address.label.length() > 0)
                    {
                        builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                           ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM );
                        builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.label );
                    }
                }

                // Property labels are matched exactly and case-sensitively, with "zip" mapped to
                // POSTCODE and "state" to REGION. Unknown labels are skipped, and a repeated label
                // overwrites the earlier value in the builder.
                for (ContactProperty property : address.properties)
                {
                    if (property.label.equals( "street" ))
                    {
                        builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.STREET, property.value );
                    }
                    else if (property.label.equals( "city" ))
                    {
                        builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.CITY, property.value );
                    }
                    else if (property.label.equals( "zip" ))
                    {
                        builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, property.value );
                    }
                    else if (property.label.equals( "state" ))
                    {
                        builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.REGION, property.value );
                    }
                    else if (property.label.equals( "country" ))
                    {
                        builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, property.value );
                    }
                    else if (property.label.equals( "formatted_address" ))
                    {
                        builder.withValue( ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                           property.value );
                    }
                }

                operationList.add( builder.build() );
            }

            for (InstantMessageService service : contact.instantMessaging)
            {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI );
                builder.withValueBackReference( ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0 );
                builder.withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE );
                // Same label-to-type rules as for addresses: three fixed words, otherwise a custom
                // type with the label, and nothing at all for an empty label.
                if (service.label.equalsIgnoreCase( "home" ))
                {
                    builder.withValue( ContactsContract.CommonDataKinds.Im.TYPE,
                                       ContactsContract.CommonDataKinds.Im.TYPE_HOME );
                }
                else if (service.label.equalsIgnoreCase( "work" ))
                {
                    builder.withValue( ContactsContract.CommonDataKinds.Im.TYPE,
                                       ContactsContract.CommonDataKinds.Im.TYPE_WORK );
                }
                else if (service.label.equalsIgnoreCase( "other" ))
                {
                    builder.withValue( ContactsContract.CommonDataKinds.Im.TYPE,
                                       ContactsContract.CommonDataKinds.Im.TYPE_OTHER );
                }
                else
                {
                    if (service.label.length() > 0)
                    {
                        builder.withValue( ContactsContract.CommonDataKinds.Im.TYPE,
                                           ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM );
                        builder.withValue( ContactsContract.CommonDataKinds.Im.LABEL, service.label );
                    }
                }
                // A service name that matches no known protocol label, such as "mychat", is
                // stored as a custom protocol carrying that name.
                int protocol = getProtocolForService( service.service );
                builder.withValue( ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol );
                if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
                {
                    builder.withValue( ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, service.service );
                }
                // The account or handle on that service goes in DATA, the column the IM kind uses
                // for its address.
                builder.withValue( ContactsContract.CommonDataKinds.Im.DATA, service.username );

                operationList.add( builder.build() );
            }

            for (ContactProperty website : contact.websites)
            {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI );
                builder.withValueBackReference( ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0 );
                builder.withValue( ContactsContract.Data.MIMETYPE,
                                   ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE );

                // Website labels go through a fixed English word list, not system resources. For
                // example, "Blog" maps to TYPE_BLOG, while "portfolio" becomes TYPE_CUSTOM with
                // LABEL "portfolio".
                int type = getTypeFromWebsiteLabel( website.label );
                builder.withValue( ContactsContract.CommonDataKinds.Website.TYPE, type );
                if (type == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)
                {
                    builder.withValue( ContactsContract.CommonDataKinds.Website.LABEL, website.label );
                }
                builder.withValue( ContactsContract.CommonDataKinds.Website.DATA, website.value );

                operationList.add( builder.build() );
            }


            // The whole list is applied in one call. A failure there, in the follow-up query or
            // while building the event is caught below, passed to Errors.handleException, and
            // reported as false.
            try
            {
                ContentResolver cr = _extContext.getActivity().getContentResolver();
                ContentProviderResult[] results = cr.applyBatch( ContactsContract.AUTHORITY, operationList );

                // Find the contact we have just created so we can return it
                Cursor cur = cr.query(
                        results[0].uri,
                        new String[]{ ContactsContract.RawContacts.CONTACT_ID },
                        null, null, null
                );

                // results[0] belongs to the raw contact insert, so its uri points at that raw
                // contact. Its CONTACT_ID column gives the contact id that getContactDetails
                // expects.
                cur.moveToNext();

                // Index 0 is valid because the projection above has exactly one column.
                long id = cur.getLong( 0 );
                cur.close();

                // Re-reads the contact from the provider, so the event carries what was actually
                // stored, including the id assigned by the provider.
                Contact c = getContactDetails( Long.toString( id ) );
                _extContext.dispatchEvent( ContactsEvent.ADD_CONTACT_COMPLETE, ContactsEvent.formatForEvent( c ) );
            }
            catch (Exception e)
            {
                Errors.handleException( null, e );
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Compares against the labels the system gives each email type in the current resources, so
     * matching follows the device language. The first match in the order home, mobile, other, work
     * wins. For example, with English resources "HOME" returns TYPE_HOME.
     */
    private int getEmailTypeFromLabel( String label )
    {
        Resources res = _extContext.getActivity().getResources();

        String homeType = ContactsContract.CommonDataKinds.Email.getTypeLabel( res, ContactsContract.CommonDataKinds.Email.TYPE_HOME, null ).toString();
        String mobileType = ContactsContract.CommonDataKinds.Email.getTypeLabel( res, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE, null ).toString();
        String otherType = ContactsContract.CommonDataKinds.Email.getTypeLabel( res, ContactsContract.CommonDataKinds.Email.TYPE_OTHER, null ).toString();
        String workType = ContactsContract.CommonDataKinds.Email.getTypeLabel( res, ContactsContract.CommonDataKinds.Email.TYPE_WORK, null ).toString();

        if (label.equalsIgnoreCase( homeType ))
        {
            return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        }
        if (label.equalsIgnoreCase( mobileType ))
        {
            return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
        }
        if (label.equalsIgnoreCase( otherType ))
        {
            return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }
        if (label.equalsIgnoreCase( workType ))
        {
            return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        }

        return ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
    }

    /**
     * Builds the localized label for each of twenty phone types and returns the first type whose
     * label equals the given text, ignoring case. If two labels coincide, the earlier check wins.
     * No match returns TYPE_CUSTOM.
     */
    private int getPhoneTypeFromLabel( String label )
    {
        Resources res = _extContext.getActivity().getResources();

        String assistantType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT, null ).toString();
        String callbackType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK, null ).toString();
        String carType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_CAR, null ).toString();
        String companyMainType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN, null ).toString();
        String faxHomeType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, null ).toString();
        String faxWorkType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, null ).toString();
        String homeType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_HOME, null ).toString();
        String isdnType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_ISDN, null ).toString();
        String mainType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN, null ).toString();
        String mmsType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_MMS, null ).toString();
        String mobileType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null ).toString();
        String otherType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, null ).toString();
        String otherFaxType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX, null ).toString();
        String pagerType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, null ).toString();
        String radioType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_RADIO, null ).toString();
        String telexType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_TELEX, null ).toString();
        String ttytddType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD, null ).toString();
        String workType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null ).toString();
        String workMobileType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE, null ).toString();
        String workPagerType = ContactsContract.CommonDataKinds.Phone.getTypeLabel( res, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER, null ).toString();

        if (label.equalsIgnoreCase( assistantType )) return ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
        if (label.equalsIgnoreCase( callbackType )) return ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
        if (label.equalsIgnoreCase( carType )) return ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
        if (label.equalsIgnoreCase( companyMainType )) return ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
        if (label.equalsIgnoreCase( faxHomeType )) return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
        if (label.equalsIgnoreCase( faxWorkType )) return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        if (label.equalsIgnoreCase( homeType )) return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        if (label.equalsIgnoreCase( isdnType )) return ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;
        if (label.equalsIgnoreCase( mainType )) return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
        if (label.equalsIgnoreCase( mmsType )) return ContactsContract.CommonDataKinds.Phone.TYPE_MMS;
        if (label.equalsIgnoreCase( mobileType )) return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        if (label.equalsIgnoreCase( otherType )) return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        if (label.equalsIgnoreCase( otherFaxType )) return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
        if (label.equalsIgnoreCase( pagerType )) return ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
        if (label.equalsIgnoreCase( radioType )) return ContactsContract.CommonDataKinds.Phone.TYPE_RADIO;
        if (label.equalsIgnoreCase( telexType )) return ContactsContract.CommonDataKinds.Phone.TYPE_TELEX;
        if (label.equalsIgnoreCase( ttytddType )) return ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD;
        if (label.equalsIgnoreCase( workType )) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        if (label.equalsIgnoreCase( workMobileType )) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
        if (label.equalsIgnoreCase( workPagerType )) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;

        return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
    }

    /**
     * Unlike email and phone, matching uses fixed English words, so these labels do not change
     * with the device language. Anything else, including an empty string, becomes TYPE_CUSTOM.
     */
    private int getTypeFromWebsiteLabel( String label )
    {
        if (label.equalsIgnoreCase( "homepage" )) return ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
        if (label.equalsIgnoreCase( "blog" )) return ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
        if (label.equalsIgnoreCase( "profile" )) return ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
        if (label.equalsIgnoreCase( "home" )) return ContactsContract.CommonDataKinds.Website.TYPE_HOME;
        if (label.equalsIgnoreCase( "work" )) return ContactsContract.CommonDataKinds.Website.TYPE_WORK;
        if (label.equalsIgnoreCase( "ftp" )) return ContactsContract.CommonDataKinds.Website.TYPE_FTP;
        if (label.equalsIgnoreCase( "other" )) return ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
        return ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
    }

    /**
     * Compares the service name against the localized protocol labels of nine known protocols,
     * ignoring case. It returns PROTOCOL_CUSTOM when none match, and addContact then stores the
     * name as CUSTOM_PROTOCOL.
     */
    private int getProtocolForService( String service )
    {
        Resources res = _extContext.getActivity().getResources();


        String aim = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM, null ).toString();
        String msn = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN, null ).toString();
        String yahoo = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO, null ).toString();
        String skype = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE, null ).toString();
        String qq = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ, null ).toString();
        String googleTalk = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, null ).toString();
        String icq = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ, null ).toString();
        String jabber = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER, null ).toString();
        String netmeeting = ContactsContract.CommonDataKinds.Im.getProtocolLabel( res, ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING, null ).toString();

        if (service.equalsIgnoreCase( aim )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
        if (service.equalsIgnoreCase( msn )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
        if (service.equalsIgnoreCase( yahoo )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
        if (service.equalsIgnoreCase( skype )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
        if (service.equalsIgnoreCase( qq )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
        if (service.equalsIgnoreCase( googleTalk )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
        if (service.equalsIgnoreCase( icq )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
        if (service.equalsIgnoreCase( jabber )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
        if (service.equalsIgnoreCase( netmeeting )) return ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING;

        return ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // ADD CONTACT WITH UI
    ///////////////////////////////////////////////////////////////////////////////////////////

    public Boolean addContactWithUI( Contact contact )
    {
        Logger.d( TAG, "addContactWithUI( %s )", contact.toString() );
        if (!Contact.validContact( contact ))
        {
            return false;
        }

        // The system's new-contact screen takes the name, organisation and note as extras, and
        // each email and phone as a data row typed the way addContact types it.
        ArrayList<ContentValues> data = new ArrayList<>();
        for (ContactProperty email : contact.emails)
        {
            data.add( typedRow( ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, getEmailTypeFromLabel( email.label ) ) );
        }
        for (ContactProperty phone : contact.phones)
        {
            data.add( typedRow( ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, getPhoneTypeFromLabel( phone.label ) ) );
        }

        String name = contact.fullName;
        if (name == null || name.isEmpty())
        {
            name = String.format( "%s %s", contact.firstName == null ? "" : contact.firstName,
                                  contact.lastName == null ? "" : contact.lastName ).trim();
        }

        Intent intent = new Intent( ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI );
        intent.putExtra( ContactsContract.Intents.Insert.NAME, name );
        intent.putExtra( ContactsContract.Intents.Insert.COMPANY, contact.organisationName );
        intent.putExtra( ContactsContract.Intents.Insert.JOB_TITLE, contact.organisationTitle );
        intent.putExtra( ContactsContract.Intents.Insert.NOTES, contact.note );
        intent.putParcelableArrayListExtra( ContactsContract.Intents.Insert.DATA, data );

        if (intent.resolveActivity( _extContext.getActivity().getPackageManager() ) != null)
        {
            _extContext.getActivity().startActivity( intent );
            return true;
        }
        return false;
    }

    /**
     * A data row of the given kind: value, type and label go in the columns that emails and phones
     * share (DATA, TYPE and LABEL).
     */
    private static ContentValues typedRow( String mimetype, ContactProperty property, int type )
    {
        ContentValues row = new ContentValues();
        row.put( ContactsContract.Data.MIMETYPE, mimetype );
        row.put( ContactsContract.CommonDataKinds.Email.DATA, property.value );
        row.put( ContactsContract.CommonDataKinds.Email.TYPE, type );
        row.put( ContactsContract.CommonDataKinds.Email.LABEL, property.label );
        return row;
    }




    ///////////////////////////////////////////////////////////////////////////////////////////
    // PROCESSING DATA
    ///////////////////////////////////////////////////////////////////////////////////////////


    public static final String[] BASIC_PROJECTION =
            {
                    ContactsContract.CommonDataKinds.StructuredName._ID,
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.IS_PRIMARY,
                    ContactsContract.CommonDataKinds.StructuredName.DATA1,
                    ContactsContract.CommonDataKinds.StructuredName.DATA2,
                    ContactsContract.CommonDataKinds.StructuredName.DATA3,
                    ContactsContract.CommonDataKinds.StructuredName.DATA4,
                    ContactsContract.CommonDataKinds.StructuredName.DATA5,
                    ContactsContract.CommonDataKinds.StructuredName.DATA6,
                    ContactsContract.CommonDataKinds.StructuredName.DATA7,
                    ContactsContract.CommonDataKinds.StructuredName.DATA8,
                    ContactsContract.CommonDataKinds.StructuredName.DATA9,
                    ContactsContract.CommonDataKinds.StructuredName.DATA10,
                    ContactsContract.CommonDataKinds.StructuredName.DATA11,
                    ContactsContract.CommonDataKinds.StructuredName.DATA12,
                    ContactsContract.CommonDataKinds.StructuredName.DATA13,
                    ContactsContract.CommonDataKinds.StructuredName.DATA14,
                    ContactsContract.CommonDataKinds.StructuredName.DATA15,
            };

    /**
     * Holds the same twenty columns, in the same order, as BASIC_PROJECTION.
     */
    public static final String[] EXTENDED_PROJECTION_SDK_PRE_18 =
            {
                    ContactsContract.CommonDataKinds.StructuredName._ID,
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.IS_PRIMARY,
                    ContactsContract.CommonDataKinds.StructuredName.DATA1,
                    ContactsContract.CommonDataKinds.StructuredName.DATA2,
                    ContactsContract.CommonDataKinds.StructuredName.DATA3,
                    ContactsContract.CommonDataKinds.StructuredName.DATA4,
                    ContactsContract.CommonDataKinds.StructuredName.DATA5,
                    ContactsContract.CommonDataKinds.StructuredName.DATA6,
                    ContactsContract.CommonDataKinds.StructuredName.DATA7,
                    ContactsContract.CommonDataKinds.StructuredName.DATA8,
                    ContactsContract.CommonDataKinds.StructuredName.DATA9,
                    ContactsContract.CommonDataKinds.StructuredName.DATA10,
                    ContactsContract.CommonDataKinds.StructuredName.DATA11,
                    ContactsContract.CommonDataKinds.StructuredName.DATA12,
                    ContactsContract.CommonDataKinds.StructuredName.DATA13,
                    ContactsContract.CommonDataKinds.StructuredName.DATA14,
                    ContactsContract.CommonDataKinds.StructuredName.DATA15,
            };

    /**
     * Adds CONTACT_LAST_UPDATED_TIMESTAMP as a twenty-first column at index 20. That column exists
     * only from API 18, and the modified-since selection in onCreateLoader filters on it.
     */
    public static final String[] EXTENDED_PROJECTION_SDK_18 =
            {
                    ContactsContract.CommonDataKinds.StructuredName._ID,
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.IS_PRIMARY,
                    ContactsContract.CommonDataKinds.StructuredName.DATA1,
                    ContactsContract.CommonDataKinds.StructuredName.DATA2,
                    ContactsContract.CommonDataKinds.StructuredName.DATA3,
                    ContactsContract.CommonDataKinds.StructuredName.DATA4,
                    ContactsContract.CommonDataKinds.StructuredName.DATA5,
                    ContactsContract.CommonDataKinds.StructuredName.DATA6,
                    ContactsContract.CommonDataKinds.StructuredName.DATA7,
                    ContactsContract.CommonDataKinds.StructuredName.DATA8,
                    ContactsContract.CommonDataKinds.StructuredName.DATA9,
                    ContactsContract.CommonDataKinds.StructuredName.DATA10,
                    ContactsContract.CommonDataKinds.StructuredName.DATA11,
                    ContactsContract.CommonDataKinds.StructuredName.DATA12,
                    ContactsContract.CommonDataKinds.StructuredName.DATA13,
                    ContactsContract.CommonDataKinds.StructuredName.DATA14,
                    ContactsContract.CommonDataKinds.StructuredName.DATA15,
                    ContactsContract.CommonDataKinds.StructuredName.CONTACT_LAST_UPDATED_TIMESTAMP

            };

    /**
     * Returns EXTENDED_PROJECTION_SDK_18 for every caller. The synchronous lookups and the
     * extended, JSON and modified loaders all take their columns from here.
     */
    public static String[] getExtendedProjection()
    {
        return EXTENDED_PROJECTION_SDK_18;
    }


    /**
     * Returns the contact with id contactID from the given hash map of contacts,
     * creates the contact if required so will never be null
     */
    public static Contact getContact( String contactID, HashMap<String, Contact> contacts )
    {
        Contact mcontact;

        if (contacts.containsKey( contactID ))
        {
            mcontact = contacts.get( contactID );
        }
        else
        {
            mcontact = new Contact();
            mcontact.id = contactID;
            // Storing the new Contact means the next call for the same id returns this same
            // object. All rows belonging to one contact therefore accumulate in a single entry.
            contacts.put( contactID, mcontact );
        }

        return mcontact;

    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // LOADER MANAGER CALLBACKS
    ///////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        Logger.d( TAG, "onCreateLoader( %d )", id );

        CursorLoader cursorLoader = null;

        // Maps each query id to a CursorLoader over ContactsContract.Data. SORT_ORDER is null, so
        // rows arrive in the provider's default order. An id not listed here leaves cursorLoader
        // null.
        switch (id)
        {
            case GET_CONTACTS_BASIC_QUERY_ID:
            {
                cursorLoader = new CursorLoader(
                        _extContext.getActivity(),
                        ContactsContract.Data.CONTENT_URI,
                        BASIC_PROJECTION,
                        null,
                        null,
                        SORT_ORDER
                );
                break;
            }

            case GET_CONTACTS_EXTENDED_QUERY_ID:
            case GET_CONTACTS_JSON_QUERY_ID:
            {
                cursorLoader = new CursorLoader(
                        _extContext.getActivity(),
                        ContactsContract.Data.CONTENT_URI,
                        getExtendedProjection(),
                        null,
                        null,
                        SORT_ORDER
                );
                break;
            }

            case GET_CONTACTS_MODIFIED_QUERY_ID:
            case GET_CONTACTS_MODIFIED_JSON_QUERY_ID:
            {
                // args is read without a null check. Modified queries rely on the Bundle supplied
                // by the two modified-since methods.
                long timestamp = args.getLong( TIMESTAMP );
                Logger.d( TAG, "onCreateLoader(): modified query: %d", timestamp );
                // The comparison is strictly greater-than, so a contact stamped exactly at the
                // cutoff is excluded. The timestamp belongs to the contact, so every data row of a
                // contact updated after the cutoff passes and the contact arrives whole.
                cursorLoader = new CursorLoader(
                        _extContext.getActivity(),
                        ContactsContract.Data.CONTENT_URI,
                        getExtendedProjection(),
                        String.format( "%s > ?", ContactsContract.CommonDataKinds.StructuredName.CONTACT_LAST_UPDATED_TIMESTAMP ),
                        new String[]{ Long.toString( timestamp ) },
                        SORT_ORDER
                );
                break;
            }
        }

        return cursorLoader;
    }

    /**
     * The map is cleared first, so a load that finishes after another request's load sends only
     * its own contacts. Each case then fills _contactsMap from the delivered cursor, closes it and
     * sends one event. A failure while formatting or dispatching goes to Errors.handleException,
     * followed by an error event that carries the exception message.
     */
    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
    {
        Logger.d( TAG, "onLoadFinished( %d )", loader.getId() );

        _contactsMap.clear();
        switch (loader.getId())
        {
            case GET_CONTACTS_BASIC_QUERY_ID:
            {
                Logger.d( TAG, "count: %d", cursor.getCount() );

                // The basic case is the only one that processes rows without the resolver.
                ContactsCursor.processBasicContacts( cursor, _contactsMap );
                cursor.close();

                try
                {
                    _extContext.dispatchEvent( ContactsEvent.GET_CONTACTS, ContactsEvent.formatForEvent( _contactsMap ) );
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                    _extContext.dispatchEvent( ContactsEvent.GET_CONTACTS_ERROR, e.getLocalizedMessage() );
                }
                break;
            }

            case GET_CONTACTS_EXTENDED_QUERY_ID:
            {
                ContentResolver resolver = _extContext.getActivity().getContentResolver();
                ContactsCursor.processExtendedContacts( cursor, _contactsMap, resolver );
                cursor.close();

                try
                {
                    _extContext.dispatchEvent( ContactsEvent.GET_CONTACTS_EXTENDED,
                                               ContactsEvent.formatForEvent( _contactsMap ) );
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                    _extContext.dispatchEvent( ContactsEvent.GET_CONTACTS_ERROR, e.getLocalizedMessage() );
                }
                break;
            }

            // Processing is identical to the extended case. Only the ContactsJSONEvent names
            // differ, for both success and error.
            case GET_CONTACTS_JSON_QUERY_ID:
            {
                ContentResolver resolver = _extContext.getActivity().getContentResolver();
                ContactsCursor.processExtendedContacts( cursor, _contactsMap, resolver );
                cursor.close();

                try
                {
                    _extContext.dispatchEvent( ContactsJSONEvent.GET_CONTACTS_JSON,
                                               ContactsJSONEvent.formatForEvent( _contactsMap ) );
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                    _extContext.dispatchEvent( ContactsJSONEvent.GET_CONTACTS_JSON_ERROR, e.getLocalizedMessage() );
                }
                break;
            }

            // Same extended processing. The cursor already holds only rows that passed the
            // timestamp filter from onCreateLoader.
            case GET_CONTACTS_MODIFIED_QUERY_ID:
            {
                ContentResolver resolver = _extContext.getActivity().getContentResolver();
                ContactsCursor.processExtendedContacts( cursor, _contactsMap, resolver );
                cursor.close();

                try
                {
                    _extContext.dispatchEvent( ContactsEvent.GET_CONTACTS_MODIFIED,
                                               ContactsEvent.formatForEvent( _contactsMap ) );
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                    _extContext.dispatchEvent( ContactsEvent.GET_CONTACTS_ERROR, e.getLocalizedMessage() );
                }
                break;
            }

            case GET_CONTACTS_MODIFIED_JSON_QUERY_ID:
            {
                ContentResolver resolver = _extContext.getActivity().getContentResolver();
                ContactsCursor.processExtendedContacts( cursor, _contactsMap, resolver );
                cursor.close();

                try
                {
                    _extContext.dispatchEvent( ContactsJSONEvent.GET_CONTACTS_MODIFIED_JSON,
                                               ContactsJSONEvent.formatForEvent( _contactsMap ) );
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                    _extContext.dispatchEvent( ContactsJSONEvent.GET_CONTACTS_JSON_ERROR, e.getLocalizedMessage() );
                }
                break;
            }

            // Cursors from any other id are closed so they are not left open.
            default:
            {
                cursor.close();
                break;
            }
        }

    }

    /**
     * Only logs. The cursors were already closed in onLoadFinished, so there is nothing to release
     * here.
     */
    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        Logger.d( TAG, "onLoaderReset( %d )", loader.getId() );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // ACTIVITY RESULT
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Logger.d( TAG, "onActivityResult( %d, %d, %s )", requestCode, resultCode, data == null ? "null" : DebugUtil.bundleToString( data.getExtras() ) );

        // Results with other request codes are ignored. For the picker code, CONTACTPICKER_CLOSED
        // is always sent last, after a selection, a cancel, an error, or an OK result that has no
        // data or uri.
        if (requestCode == CONTACT_PICKER_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    Uri contactUri = data.getData();
                    if (contactUri != null)
                    {
                        Logger.d( TAG, "uri=%s", contactUri.toString() );
                        Cursor cursor = null;
                        try
                        {
                            // A null projection returns every column of the picked contact's row.
                            // Only _ID is read from the first row, and it is then passed to
                            // getContactDetails as a string.
                            cursor = _extContext.getActivity().getContentResolver().query( contactUri, null, null, null, null );
                            if (cursor != null)
                            {
                                if( cursor.moveToFirst() )
                                {
                                    int id = cursor.getInt( cursor.getColumnIndex( ContactsContract.Contacts._ID ) );
                                    // The full contact is loaded through getContactDetails, so the
                                    // selected event carries the same contact shape as the other
                                    // results.
                                    _extContext.dispatchEvent( ContactsEvent.CONTACT_SELECTED, ContactsEvent.formatForEvent( getContactDetails( String.valueOf( id ) ) ) );
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed query or lookup is reported as a picker error carrying the
                            // exception message. The closed event still follows.
                            _extContext.dispatchEvent( ContactsEvent.CONTACTPICKER_ERROR, e.getMessage() );
                            e.printStackTrace();
                        }
                        finally
                        {
                            // Runs on every path, so the picker cursor is closed even when the
                            // lookup throws.
                            if( cursor != null )
                                cursor.close();
                        }
                    }
                }
            }
            else
            {
                // Every result code other than RESULT_OK counts as a cancel, including the user
                // backing out of the picker.
                _extContext.dispatchEvent( ContactsEvent.CONTACTPICKER_CANCEL, "" );
            }

            _extContext.dispatchEvent( ContactsEvent.CONTACTPICKER_CLOSED, "" );
        }
    }


}
