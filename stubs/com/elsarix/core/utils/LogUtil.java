/*
 * Stand-in for the maker's core library: formats a message with its arguments and writes it to
 * the Android log under the extension's id.
 */
package com.elsarix.core.utils;

import android.util.Log;

public class LogUtil
{
	public static void d( String id, String tag, String message, Object... args )
	{
		Log.d( id, tag + ": " + String.format( message, args ) );
	}


	public static void i( String id, String tag, String message, Object... args )
	{
		Log.i( id, tag + ": " + String.format( message, args ) );
	}
}
