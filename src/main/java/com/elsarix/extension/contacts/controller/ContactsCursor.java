/*
 * Turns rows of the contacts Data table into Contact objects held in a map that the caller
 * supplies. Each method rewinds its cursor, walks every row, fetches the Contact for the row's
 * CONTACT_ID through ContactsController.getContact, and reads only the columns that belong to the
 * row's MIMETYPE. processBasicContacts fills names, phone and email counts, birthday and image
 * size. processExtendedContacts fills the same fields plus full phone, email, address, website,
 * messaging, date and note details, and records raw contact ids. Both write into the same Contact
 * fields, and the extended pass sets counts from list sizes and skips photos once hasImage is set.
 */
package com.elsarix.extension.contacts.controller;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.elsarix.extension.contacts.ContactsExtension;
import com.elsarix.extension.contacts.objects.Address;
import com.elsarix.extension.contacts.objects.Contact;
import com.elsarix.extension.contacts.objects.ContactDate;
import com.elsarix.extension.contacts.objects.ContactProperty;
import com.elsarix.extension.contacts.objects.InstantMessageService;
import com.elsarix.extension.contacts.utils.Errors;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Stateless helper: every member is static and works only on the cursor, map and resolver passed
 * in.
 */
public class ContactsCursor
{
    public static final String TAG = ContactsCursor.class.getSimpleName();


    /**
     * Process the contacts extracting the basic data
     */
    public static void processBasicContacts( Cursor cur, HashMap<String, Contact> contacts )
    {
        Contact contact;
        String mimetype;
        String id;

        // The outer try guards the cursor movement. The inner try around each row means a row that
        // fails to read is passed to Errors.handleException and skipped while the loop goes on to
        // the next row.
        try
        {
            // Rewinds so every row is visited even if the caller has already moved the cursor. The
            // do-while then reads the current row before asking for the next.
            cur.moveToFirst();

            do
            {
                try
                {

                    id = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    mimetype = cur.getString( cur.getColumnIndex( ContactsContract.Data.MIMETYPE ) );
                    // Each data row is applied to whatever Contact getContact returns for this id
                    // from the shared map. The branches below only fill fields and never add to
                    // the map themselves.
                    contact = ContactsController.getContact( id, contacts );

                    // At most one branch runs per row, chosen by MIMETYPE. Rows of any other kind
                    // only trigger the getContact lookup above.
                    if (mimetype.equals( ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE ))
                    {
                        // If a contact has several name rows, the last one read overwrites all of
                        // these fields.
                        contact.prefix = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.PREFIX ) );

                        contact.fullName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME ) );
                        contact.firstName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME ) );
                        contact.middleName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME ) );
                        contact.lastName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME ) );

                        contact.suffix = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.SUFFIX ) );

                    }
                    else if (mimetype.equals( ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ))
                    {
                        // The basic pass counts phone rows without reading them. Each row adds
                        // one, so two numbers raise phoneCount by 2 from whatever value the
                        // Contact already held.
                        contact.phoneCount++;
                    }
                    else if (mimetype.equals( ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ))
                    {
                        contact.emailCount++;
                    }
                    else if (mimetype.equals( ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE ))
                    {
                        // Event rows are kept only when they are birthdays. Every other event
                        // type is ignored in the basic pass.
                        int type = cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.Event.TYPE ) );
                        if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                        {
                            // START_DATE is kept as the provider's string with no parsing, and a
                            // later birthday row overwrites an earlier one.
                            contact.birthday = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Event.START_DATE ) );
                        }
                    }
                    else if (mimetype.equals( ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE ))
                    {
                        byte[] photoData = cur.getBlob( cur.getColumnIndex( ContactsContract.CommonDataKinds.Photo.PHOTO ) );
                        if (photoData != null)
                        {
                            contact.hasImage = true;
                            InputStream imageStream = new ByteArrayInputStream( photoData );
                            BitmapFactory.Options bmpSize = new BitmapFactory.Options();
                            // With inJustDecodeBounds set, decodeStream reads only the image
                            // header and fills outWidth and outHeight without allocating pixel
                            // memory. The bitmap it returns is ignored.
                            bmpSize.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream( imageStream, null, bmpSize );

                            // Every photo row with data overwrites the size, so the last such row
                            // decides it here.
                            contact.imageHeight = bmpSize.outHeight;
                            contact.imageWidth = bmpSize.outWidth;
                        }
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                }

            } while (cur.moveToNext());
        }
        catch (Exception ex)
        {
            Errors.handleException( ex );
        }
    }


    /**
     * Reads every data row in full detail into the Contact for its CONTACT_ID. Unlike the basic
     * pass there is no per-row catch. The first exception, for example a null or non-numeric
     * IS_PRIMARY string reaching Integer.parseInt, ends the pass and leaves later rows unread. The
     * exception goes to Errors.handleException and the method returns normally.
     */
    public static void processExtendedContacts( Cursor cur, HashMap<String, Contact> contacts, ContentResolver contentResolver )
    {
        try
        {

            cur.moveToFirst();


            do
            {
                String contactId = cur.getString( cur.getColumnIndex( ContactsContract.Data.CONTACT_ID ) );
                // The raw contact id is read for every row because it is passed to addLinkedId at
                // the end of the loop, whatever the mimetype.
                String raw_contactId = cur.getString( cur.getColumnIndex( ContactsContract.Data.RAW_CONTACT_ID ) );
                String mimetype = cur.getString( cur.getColumnIndex( ContactsContract.Data.MIMETYPE ) );


                Contact contact = ContactsController.getContact( contactId, contacts );

                if (mimetype.equals( ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE ))
                {
                    contact.prefix = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.PREFIX ) );

                    contact.fullName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME ) );
                    contact.firstName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME ) );
                    contact.middleName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME ) );
                    contact.lastName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME ) );

                    contact.suffix = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.SUFFIX ) );
                    // The last-updated timestamp is taken only from name rows, so a contact
                    // without a name row keeps whatever modificationDate it already had.
                    contact.modificationDate = cur.getLong( cur.getColumnIndex( ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP ) );

                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE ))
                {
                    // Only one nickname is kept; a later nickname row replaces an earlier one.
                    contact.nickName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Nickname.NAME ) );
                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ))
                {
                    // IS_PRIMARY is read as a string and parsed, and any non-zero number means
                    // primary: "1" gives true and "0" gives false.
                    boolean isPrimary = (Integer.parseInt( cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.IS_PRIMARY ) ) ) != 0);
                    int type = cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE ) );
                    String label = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.LABEL ) );

                    // getTypeLabel turns the numeric type into a label from the activity's
                    // resources. For a custom type it returns the stored LABEL instead.
                    String readable_label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            ContactsExtension.context.getActivity().getResources(),
                            type,
                            label ).toString();

                    ContactProperty phone = new ContactProperty();
                    phone.value = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
                    phone.label = readable_label;
                    phone.isPrimary = isPrimary;
                    contact.phones.add( phone );
                    // The count is set from the list size rather than incremented, so a count left
                    // by an earlier basic pass is replaced, not added to. After two phone rows
                    // phoneCount equals the number of entries in phones.
                    contact.phoneCount = contact.phones.size();
                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ))
                {
                    boolean isPrimary = (Integer.parseInt( cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Email.IS_PRIMARY ) ) ) != 0);
                    int type = cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.Email.TYPE ) );
                    String label = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Email.LABEL ) );

                    CharSequence readable_label = ContactsContract.CommonDataKinds.Email.getTypeLabel(
                            ContactsExtension.context.getActivity().getResources(),
                            type,
                            label );

                    ContactProperty email = new ContactProperty();
                    email.value = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Email.ADDRESS ) );
                    email.label = readable_label.toString();
                    email.isPrimary = isPrimary;
                    contact.emails.add( email );
                    contact.emailCount = contact.emails.size();
                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE ))
                {
                    // As in the basic pass, a birthday goes only into contact.birthday. Every
                    // other event type becomes a ContactDate with a text label from
                    // event_getTypeLabel.
                    if (cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.Event.TYPE ) ) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                    {
                        contact.birthday = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Event.START_DATE ) );
                    }
                    else
                    {
                        ContactDate date = new ContactDate();
                        date.label = event_getTypeLabel( cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.Event.TYPE ) ),
                                cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Event.LABEL ) ) );
                        date.dateString = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Event.START_DATE ) );
                        contact.dates.add( date );
                    }
                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ))
                {
                    // Only one organisation is kept; a later organisation row overwrites both
                    // fields.
                    contact.organisationName = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Organization.COMPANY ) );
                    contact.organisationTitle = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Organization.TITLE ) );
                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE ))
                {
                    Address address = new Address();

                    // Home, work and other get fixed English labels, and custom uses the stored
                    // LABEL. Any other type leaves address.label untouched.
                    switch (cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.TYPE ) ))
                    {
                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                        {
                            address.label = "Home";
                            break;
                        }
                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                        {
                            address.label = "Work";
                            break;
                        }
                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                        {
                            address.label = "Other";
                            break;
                        }
                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                        {
                            address.label = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.LABEL ) );
                        }
                    }

                    // Each postal column becomes a named property, added even when the column is
                    // null. Every address therefore gets these six properties in this order.
                    address.properties.add( new ContactProperty( "street",
                            cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.STREET ) ) ) );
                    address.properties.add( new ContactProperty( "city",
                            cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.CITY ) ) ) );
                    address.properties.add( new ContactProperty( "state",
                            cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.REGION ) ) ) );
                    address.properties.add( new ContactProperty( "zip",
                            cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE ) ) ) );
                    address.properties.add( new ContactProperty( "country",
                            cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY ) ) ) );
                    address.properties.add( new ContactProperty( "formatted_address",
                            cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS ) ) ) );

                    contact.addresses.add( address );

                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE ))
                {
                    byte[] photoData = cur.getBlob( cur.getColumnIndex( ContactsContract.CommonDataKinds.Photo.PHOTO ) );
                    // A photo is decoded only for the first row that has data. Once hasImage is
                    // set, here or by an earlier basic pass on the same Contact, later photo rows
                    // are skipped and the first size stays.
                    if (photoData != null && !contact.hasImage)
                    {
                        contact.hasImage = true;
                        InputStream imageStream = new ByteArrayInputStream( photoData );
                        BitmapFactory.Options bmpSize = new BitmapFactory.Options();
                        bmpSize.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream( imageStream, null, bmpSize );

                        contact.imageHeight = bmpSize.outHeight;
                        contact.imageWidth = bmpSize.outWidth;

                    }

                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE ))
                {
                    ContactProperty property = new ContactProperty();
                    property.label = website_getTypeLabel( cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.Website.TYPE ) ),
                            cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Website.LABEL ) ) );
                    property.value = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Website.URL ) );

                    // Parsed the same way as the phone and email IS_PRIMARY values, so a null or
                    // non-numeric value ends the pass.
                    property.isPrimary = (Integer.parseInt( cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Website.IS_PRIMARY ) ) ) != 0);

                    contact.websites.add( property );

                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE ))
                {

                    InstantMessageService service = new InstantMessageService();
                    // getProtocolLabel gives the resource label for the protocol number, or
                    // CUSTOM_PROTOCOL when the protocol is custom.
                    service.service = ContactsContract.CommonDataKinds.Im.getProtocolLabel(
                            ContactsExtension.context.getActivity().getResources(),
                            cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.Im.PROTOCOL ) ),
                            cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL ) ) ).toString();

                    // DATA1 is the handle column of an Im row and is stored as the username.
                    service.username = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Im.DATA1 ) );


                    // Same fixed labels as for addresses; a type outside these four leaves
                    // service.label untouched.
                    switch (cur.getInt( cur.getColumnIndex( ContactsContract.CommonDataKinds.Im.TYPE ) ))
                    {
                        case ContactsContract.CommonDataKinds.Im.TYPE_HOME:
                        {
                            service.label = "Home";
                            break;
                        }
                        case ContactsContract.CommonDataKinds.Im.TYPE_WORK:
                        {
                            service.label = "Work";
                            break;
                        }
                        case ContactsContract.CommonDataKinds.Im.TYPE_OTHER:
                        {
                            service.label = "Other";
                            break;
                        }
                        case ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM:
                        {
                            service.label = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Im.LABEL ) );
                        }
                    }

                    contact.instantMessaging.add( service );
                }
                else if (mimetype.equals( ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE ))
                {
                    // Only one note is kept; the last note row read wins.
                    contact.note = cur.getString( cur.getColumnIndex( ContactsContract.CommonDataKinds.Note.NOTE ) );
                }


                // Runs for every row, so a raw contact with several data rows has its id passed to
                // addLinkedId once per row.
                contact.addLinkedId( raw_contactId );

            } while (cur.moveToNext());
        }
        catch (Exception ex)
        {
            Errors.handleException( ex );
        }


    }


    /**
     * Maps an event type to a display label: fixed English text for birthday and anniversary, and
     * the stored LABEL (which may be null) for custom. TYPE_OTHER and any unknown value give
     * "Other".
     */
    private static String event_getTypeLabel( int TYPE, String LABEL )
    {
        switch (TYPE)
        {
            case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                return "Birthday";
            case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                return "Anniversary";
            case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                return LABEL;
            case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
            default:
                return "Other";

        }
    }


    /**
     * Follows the same pattern for website types. For example TYPE_BLOG gives "Blog", a custom
     * type returns LABEL, and an unknown number falls through to "Other".
     */
    private static String website_getTypeLabel( int TYPE, String LABEL )
    {

        switch (TYPE)
        {
            case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                return "Homepage";
            case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                return "Blog";
            case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                return "Profile";
            case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                return "Home";
            case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                return "Work";
            case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                return "FTP";
            case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
                return LABEL;
            case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
            default:
                return "Other";
        }
    }


}
