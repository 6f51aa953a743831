/*
 * Stand-in for the runtime's extension API: the interface of the class the runtime loads.
 */
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext( String contextType );

	void dispose();
}
