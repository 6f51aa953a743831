/*
 * Stand-in for the maker's core library: checks and requests runtime permissions through the
 * context's activity.
 */
package com.elsarix.core.auth;

import android.content.pm.PackageManager;

import com.elsarix.core.utils.IExtensionContext;

public class Authorisation
{
	private IExtensionContext	_extContext;


	public Authorisation( IExtensionContext extContext )
	{
		_extContext = extContext;
	}


	/**
	 * True when every one of the permissions is granted.
	 */
	public boolean hasPermissions( String[] permissions )
	{
		for (String permission : permissions)
		{
			if (_extContext.getActivity().checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * True when the system asks for a rationale for any of the permissions.
	 */
	public boolean shouldExplainPermissions( String[] permissions )
	{
		for (String permission : permissions)
		{
			if (_extContext.getActivity().shouldShowRequestPermissionRationale( permission ))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Asks the activity for the permissions; the request code is taken from the tag.
	 */
	public boolean requestPermissions( String[] permissions, String tag )
	{
		_extContext.getActivity().requestPermissions( permissions, tag.hashCode() & 0xffff );
		return true;
	}
}
