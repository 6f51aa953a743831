/*
 * Stand-in for the runtime's extension API: a function the runtime calls by name.
 */
package com.adobe.fre;

public interface FREFunction
{
	FREObject call( FREContext context, FREObject[] args );
}
