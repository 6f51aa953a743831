/*
 * Stand-in for the maker's core library: what an extension context offers its parts.
 */
package com.elsarix.core.utils;

import android.app.Activity;

public interface IExtensionContext
{
	Activity getActivity();

	void dispatchEvent( String code, String data );
}
