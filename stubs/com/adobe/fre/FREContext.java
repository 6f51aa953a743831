/*
 * Stand-in for the runtime's extension API: the context the runtime asks an extension for. The
 * activity is the one the host set on AndroidActivityWrapper, and each status event is handed to
 * the host's listener in the order it was dispatched.
 */
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext
{
	public interface StatusEventListener
	{
		void onStatusEvent( String code, String level );
	}

	public static StatusEventListener host;


	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();


	public Activity getActivity()
	{
		return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
	}


	public void dispatchStatusEventAsync( String code, String level )
	{
		if (host != null)
		{
			host.onStatusEvent( code, level );
		}
	}
}
