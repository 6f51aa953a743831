/*
 * Stand-in for the maker's core library: an extension context that can start an activity for a
 * result.
 */
package com.elsarix.core.utils;

import android.content.Intent;

public interface IActivityResultExtensionContext extends IExtensionContext
{
	void startActivityForResult( Intent intent, int requestCode );
}
