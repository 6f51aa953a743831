/*
 * Stand-in for the runtime's extension API: a runtime value, either a plain value (string,
 * number, boolean) or an object holding named properties.
 */
package com.adobe.fre;

import java.util.HashMap;

/**
 * newObject with a class name ignores the name and arguments and gives an object with a null
 * value, where the runtime constructs an instance of that class.
 */
public class FREObject
{
	protected Object						value;
	protected HashMap<String, FREObject>	properties		= new HashMap<String, FREObject>();


	protected FREObject( Object value )
	{
		this.value = value;
	}


	public static FREObject newObject( String value )	{ return new FREObject( value ); }

	public static FREObject newObject( int value )		{ return new FREObject( value ); }

	public static FREObject newObject( double value )	{ return new FREObject( value ); }

	public static FREObject newObject( boolean value )	{ return new FREObject( value ); }

	public static FREObject newObject( String className, FREObject[] constructorArgs )
	{
		return new FREObject( null );
	}


	public FREObject getProperty( String name )
	{
		return properties.get( name );
	}

	public void setProperty( String name, FREObject propertyValue )
	{
		properties.put( name, propertyValue );
	}


	public String getAsString()
	{
		return (String) value;
	}

	public boolean getAsBool()
	{
		return (Boolean) value;
	}

	public double getAsDouble()
	{
		return ((Number) value).doubleValue();
	}
}
