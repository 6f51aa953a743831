/*
 * Logs the current row of a cursor, one line per column.
 */
package com.elsarix.extension.contacts.controller;

import android.database.Cursor;

import com.elsarix.extension.contacts.utils.Logger;

public class CursorDebug
{
    public static final String TAG = CursorDebug.class.getSimpleName();


    public static void cursor_listColumns( Cursor cursor )
    {
        for (int i = 0; i < cursor.getColumnCount(); i++)
        {
            Logger.d( TAG, "%s = %s", cursor.getColumnName( i ), cursor.getString( i ) );
        }
    }
}
