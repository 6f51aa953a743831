/*
 * Stand-in for the maker's core library: a listener for the activity's results, which registers
 * itself with the runtime's activity wrapper when built.
 */
package com.elsarix.core;

import android.content.Intent;

import com.adobe.air.AndroidActivityWrapper;

public abstract class ActivityStateListener implements AndroidActivityWrapper.ActivityResultCallback
{
	public ActivityStateListener()
	{
		AndroidActivityWrapper.GetAndroidActivityWrapper().addActivityResultListener( this );
	}


	@Override
	public abstract void onActivityResult( int requestCode, int resultCode, Intent data );
}
