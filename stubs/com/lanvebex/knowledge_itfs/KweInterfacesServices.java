// Stand-in for the PLM platform: the entry points of the knowledge engine.
package com.lanvebex.knowledge_itfs;

import com.lanvebex.knowledge_impls.KweBRServices;
import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweValueFactory;

import java.util.HashMap;
import java.util.Map;

public final class KweInterfacesServices
{
	private static final IKweValueFactory _valueFactory = new KweValueFactory();
	private static final IKweDictionary _dictionary = new KweDictionary();
	private static final IKweBRServices _brServices = new KweBRServices();
	private static final Map<Object, IKweBRServices> _brServicesByCtx = new HashMap<>();

	private KweInterfacesServices()
	{
	}

	public static IKweValueFactory getKweValueFactory()
	{
		return _valueFactory;
	}

	public static IKweDictionary getKweDictionary()
	{
		return _dictionary;
	}

	public static IKweBRServices getBRServices()
	{
		return _brServices;
	}

	/** @return the services kept for that context until invalidateBLcache drops them */
	public static IKweBRServices getBRServicesWithCacheForCtx(final Object ctxObj)
	{
		synchronized (_brServicesByCtx)
		{
			return _brServicesByCtx.computeIfAbsent(ctxObj, c -> new KweBRServices());
		}
	}

	/** @return true when services were kept for that context */
	public static boolean invalidateBLcache(final Object ctxObj)
	{
		synchronized (_brServicesByCtx)
		{
			return _brServicesByCtx.remove(ctxObj) != null;
		}
	}
}
