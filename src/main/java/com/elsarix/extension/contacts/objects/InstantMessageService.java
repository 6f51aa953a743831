/*
 * One instant messaging account of a contact: its label, the service and the user name on it.
 */
package com.elsarix.extension.contacts.objects;

public class InstantMessageService
{
	public String					label			= "";
	public String					service			= "";
	public String					username		= "";
}
