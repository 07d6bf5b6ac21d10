// Stand-in for the PLM platform: hands out the one in-memory PLM dictionary.
package com.lanvebex.iPLMDictionaryCoreItf;

public class IPLMDictionaryCoreFactory
{
	private static final PLMDictionaryCore _dictionary = new PLMDictionaryCore();

	public PLMDictionaryCore getDictionary()
	{
		return _dictionary;
	}
}
