/*
 * Holds one labelled address as an ordered list of label/value properties.
 */
package com.elsarix.extension.contacts.objects;

import java.util.ArrayList;

public class Address
{
	public String					label			= "";
	public ArrayList<ContactProperty> properties	= new ArrayList<ContactProperty>();
}
