/*
 * Sends debug and info log messages to LogUtil under Contacts.ID, passing the tag, the message and
 * the varargs through unchanged.
 */
package com.elsarix.extension.contacts.utils;

import com.elsarix.core.utils.LogUtil;
import com.elsarix.extension.contacts.Contacts;

public class Logger
{
		
	
	public static void d( String tag, String message, Object... args )
	{
		LogUtil.d(Contacts.ID, tag, message, args);
	}
	
	
	public static void i( String tag, String message, Object... args )
	{
		LogUtil.i(Contacts.ID, tag, message, args);
	}
	
	
}
