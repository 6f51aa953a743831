/*
 * Holds the extension's id, used as the log tag and as the permission request tag.
 */
package com.elsarix.extension.contacts;

public class Contacts
{
	public static final String ID					= "com.elsarix.extension.contacts";
}
