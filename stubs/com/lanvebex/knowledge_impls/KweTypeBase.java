// Stand-in for the PLM platform: the base of knowledge types.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.lang.reflect.Method;

public abstract class KweTypeBase implements IKweType
{
	protected abstract Method getInstantiateMethod();

	protected abstract IKweDelegateInstanciation getNewObjectMethod(Object ctxObj);

	@Override
	public boolean isaKindOf(final String typeName)
	{
		for (IKweType myType = this; myType != null; myType = myType.getFatherType())
		{
			if (myType.getName().equals(typeName))
				return true;
		}
		return false;
	}

	@Override
	public IKweValue createNonNullValue(final Object ctxObj, final Object parameter)
	{
		return new KweValue(this, isaKindOf("List") ? new KweList() : null);
	}
}
