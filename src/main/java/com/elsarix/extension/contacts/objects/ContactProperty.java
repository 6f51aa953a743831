/*
 * One labelled value of a contact, such as an email address or a phone number.
 */
package com.elsarix.extension.contacts.objects;

public class ContactProperty
{
	public boolean					isPrimary		= false;
	public String					label			= "";
	public String					value			= "";


	public ContactProperty()
	{
	}


	public ContactProperty( String label, String value )
	{
		this.label = label;
		this.value = value;
	}
}
