// Stand-in for the PLM platform: a type built into the knowledge engine, such as String or BusinessType.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

class KweBuiltInType extends KweTypeBase
{
	private final String _name;

	KweBuiltInType(final String name)
	{
		_name = name;
	}

	@Override
	protected Method getInstantiateMethod()
	{
		return null;
	}

	@Override
	protected IKweDelegateInstanciation getNewObjectMethod(final Object ctxObj)
	{
		return null;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public String getNLSName(final Object ctxObj)
	{
		return _name;
	}

	@Override
	public IKweType getFatherType()
	{
		return null;
	}

	@Override
	public Map<String, IKweAttribute> getAttributes(final boolean inherited)
	{
		return Collections.emptyMap();
	}

	@Override
	public Map<String, Set<IKweSignature>> getMethods(final boolean inherited)
	{
		return Collections.emptyMap();
	}

	@Override
	public boolean addMethod(final IKweSignature methodSignature)
	{
		return false;
	}

	@Override
	public String[] getAcceptedCasts()
	{
		return null;
	}

	@Override
	public Class<?> getJavaClass()
	{
		return null;
	}

	@Override
	public boolean isExtension()
	{
		return false;
	}

	@Override
	public IKweValue findPropertyByName(final Object ctxObj, final String name)
	{
		return null;
	}

	@Override
	public int getNature(final Object ctxObj)
	{
		return -1;
	}

	@Override
	public int getOrigin(final Object ctxObj)
	{
		return -1;
	}

	@Override
	public String toString()
	{
		return _name;
	}
}
