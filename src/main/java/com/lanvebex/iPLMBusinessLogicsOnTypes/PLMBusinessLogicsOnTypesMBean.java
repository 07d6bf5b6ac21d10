/*
 * Declares an interface with two no-argument operations, dumping and cleaning all caches.
 */
package com.lanvebex.iPLMBusinessLogicsOnTypes;

public interface PLMBusinessLogicsOnTypesMBean
{
	public void dumpAllCaches();
	public void cleanAllCaches();
}
