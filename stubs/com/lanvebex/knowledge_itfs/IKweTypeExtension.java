// Stand-in for the PLM platform: a knowledge type built by a tenant type builder.
package com.lanvebex.knowledge_itfs;

import com.lanvebex.knowledge_impls.KweTenantTypeBuilder;

public interface IKweTypeExtension
{
	/** @return the builder that completes this type for that tenant, or null */
	KweTenantTypeBuilder getTypeBuilderIfAny(String tenant);
}
