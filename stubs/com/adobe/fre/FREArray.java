/*
 * Stand-in for the runtime's extension API: a runtime array holding its elements in order.
 */
package com.adobe.fre;

import java.util.ArrayList;

/**
 * Keeps elements in a Java list; unlike the runtime's class, none of these methods declares FRE
 * exceptions.
 */
public class FREArray extends FREObject
{
	private ArrayList<FREObject>	elements		= new ArrayList<FREObject>();


	protected FREArray()
	{
		super( null );
	}


	public static FREArray newArray( int numElements )
	{
		FREArray array = new FREArray();
		array.setLength( numElements );
		return array;
	}


	public long getLength()
	{
		return elements.size();
	}

	public void setLength( long length )
	{
		while (elements.size() > length) elements.remove( elements.size() - 1 );
		while (elements.size() < length) elements.add( null );
	}

	public FREObject getObjectAt( long index )
	{
		return elements.get( (int) index );
	}

	public void setObjectAt( long index, FREObject object )
	{
		elements.set( (int) index, object );
	}
}
