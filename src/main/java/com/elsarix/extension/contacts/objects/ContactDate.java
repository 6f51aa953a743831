/*
 * One labelled date of a contact, kept as the provider's text.
 */
package com.elsarix.extension.contacts.objects;

public class ContactDate
{
	public String					label			= "";
	public String					dateString		= "";
}
