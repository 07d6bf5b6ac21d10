// Stand-in for the PLM platform: the base of the builders that make knowledge types for a tenant.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

public abstract class KweTenantTypeBuilder
{
	private static final Map<String, KweTenantTypeBuilder> _builders = new ConcurrentHashMap<>();
	private static final ThreadLocal<KweTenantTypeBuilder> _inForce = new ThreadLocal<>();

	/** @return the type of that name built from the builder's source, or null */
	public abstract IKweType buildTypeIfNotFound(Object ctxObj, IKweDictionary dictionary, String typeName);

	public abstract void completeType(Object ctxObj, IKweDictionary dictionary, IKweType type);

	/** Runs the runnable with the builder of that class for the context's tenant in force on this thread. */
	public static void runWithTypeBuilder(final String className, final Object ctxObj, final Runnable runnable)
	{
		final KweTenantTypeBuilder myBuilder = _builders.computeIfAbsent(className + "@" + tenantOf(ctxObj), k -> create(className));
		final KweTenantTypeBuilder myBefore = _inForce.get();
		_inForce.set(myBuilder);
		try
		{
			runnable.run();
		} finally
		{
			_inForce.set(myBefore);
		}
	}

	static KweTenantTypeBuilder inForce()
	{
		return _inForce.get();
	}

	static String tenantOf(final Object ctxObj)
	{
		final String myTenant = ((Context) ctxObj).getTenant();
		return (myTenant == null) ? "" : myTenant;
	}

	private static KweTenantTypeBuilder create(final String className)
	{
		try
		{
			return (KweTenantTypeBuilder) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException e)
		{
			throw new IllegalStateException("Unable to create type builder " + className, e);
		}
	}
}
