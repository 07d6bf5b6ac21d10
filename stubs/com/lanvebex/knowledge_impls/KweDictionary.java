// Stand-in for the PLM platform: the built-in knowledge types, and per tenant the types that the
// tenant type builder in force builds.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KweDictionary implements IKweDictionary
{
	private final Map<String, IKweType> _builtIns = new HashMap<>();
	private final Map<String, Map<String, IKweType>> _typesByTenant = new ConcurrentHashMap<>();

	public KweDictionary()
	{
		for (final String myName : new String[] {"BusinessType", "RelationType", "Feature", "String", "Boolean", "Integer", "Real", "Date", "List"})
			_builtIns.put(myName, new KweBuiltInType(myName));
	}

	@Override
	public IKweType findType(final Object ctxObj, final String name)
	{
		IKweType myType = _builtIns.get(name);
		if (myType != null)
			return myType;
		final String myTenant = KweTenantTypeBuilder.tenantOf(ctxObj);
		final Map<String, IKweType> myTypes = _typesByTenant.computeIfAbsent(myTenant, t -> new ConcurrentHashMap<>());
		myType = myTypes.get(name);
		final KweTenantTypeBuilder myBuilder = KweTenantTypeBuilder.inForce();
		if (myType != null || myBuilder == null)
			return myType;
		myType = myBuilder.buildTypeIfNotFound(ctxObj, this, name);
		if (myType != null)
		{
			myTypes.put(name, myType);
			final KweTenantTypeBuilder myOwner = (myType instanceof IKweTypeExtension) ? ((IKweTypeExtension) myType).getTypeBuilderIfAny(myTenant) : null;
			if (myOwner != null)
				myOwner.completeType(ctxObj, this, myType);
		}
		return myType;
	}
}
