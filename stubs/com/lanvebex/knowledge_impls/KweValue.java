// Stand-in for the PLM platform: a value of the knowledge engine, a type and the object it holds.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

public class KweValue implements IKweValue
{
	private final IKweType _type;
	private final Object _value;

	public KweValue(final IKweType type, final Object value)
	{
		_type = type;
		_value = value;
	}

	@Override
	public IKweType getType()
	{
		return _type;
	}

	@Override
	public String stringValue()
	{
		return (String) _value;
	}

	@Override
	public boolean booleanValue()
	{
		return (Boolean) _value;
	}

	@Override
	public Object instanceValue()
	{
		return _value;
	}

	@Override
	public String asString()
	{
		return String.valueOf(_value);
	}

	@Override
	public String toString()
	{
		return asString();
	}
}
