/*
 * Stand-in for the runtime's host part: holds the activity that the runtime runs in and hands the
 * activity's results to the listeners registered for them. Setting a new activity starts afresh.
 */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class AndroidActivityWrapper
{
	public interface ActivityResultCallback
	{
		void onActivityResult( int requestCode, int resultCode, Intent intent );
	}

	private static final AndroidActivityWrapper	instance	= new AndroidActivityWrapper();

	private Activity							activity;
	private ArrayList<ActivityResultCallback>	listeners	= new ArrayList<ActivityResultCallback>();


	public static AndroidActivityWrapper GetAndroidActivityWrapper()
	{
		return instance;
	}


	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity( Activity activity )
	{
		this.activity = activity;
		listeners.clear();
	}


	public void addActivityResultListener( ActivityResultCallback listener )
	{
		listeners.add( listener );
	}


	/**
	 * Called by the host when the activity receives a result.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		for (ActivityResultCallback listener : new ArrayList<ActivityResultCallback>( listeners ))
		{
			listener.onActivityResult( requestCode, resultCode, intent );
		}
	}
}
