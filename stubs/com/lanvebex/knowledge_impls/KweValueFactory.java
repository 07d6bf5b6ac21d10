// Stand-in for the PLM platform: creates values of the knowledge engine.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

public class KweValueFactory implements IKweValueFactory
{
	@Override
	public IKweValue createString(final Object ctxObj, final String value)
	{
		return new KweValue(KweInterfacesServices.getKweDictionary().findType(ctxObj, "String"), value);
	}

	@Override
	public IKweValue createBoolean(final Object ctxObj, final boolean value)
	{
		return new KweValue(KweInterfacesServices.getKweDictionary().findType(ctxObj, "Boolean"), value);
	}

	@Override
	public IKweInstance createInstanceFromType(final Object ctxObj, final IKweType type, final Object parameter)
	{
		return new KweInstance(type);
	}
}
