/*
 * Options for showContactPicker; the picker reads none yet.
 */
package com.elsarix.extension.contacts.controller;

public class ContactPickerOptions
{
}
