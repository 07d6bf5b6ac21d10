// Stand-in for the PLM platform: an instance of a knowledge type, with its values and dynamic attributes.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.util.HashMap;
import java.util.Map;

public class KweInstance implements IKweInstance, IKweDynamicAttributes
{
	private final IKweType _type;
	private final Map<String, IKweType> _dynamicAttributes = new HashMap<>();
	private final Map<String, IKweValue> _values = new HashMap<>();

	public KweInstance(final IKweType type)
	{
		_type = type;
	}

	public IKweType getType()
	{
		return _type;
	}

	@Override
	public void addAttribute(final String name, final IKweType type)
	{
		_dynamicAttributes.put(name, type);
	}

	@Override
	public IKweValue getValue(final Object ctxObj, final String name)
	{
		return _values.get(name);
	}

	@Override
	public int setValue(final Object ctxObj, final String name, final IKweValue value)
	{
		if (!_dynamicAttributes.containsKey(name) && !_type.getAttributes(true).containsKey(name))
			return 1;
		_values.put(name, value);
		return 0;
	}

	@Override
	public String toString()
	{
		return _type.getName() + _values;
	}
}
