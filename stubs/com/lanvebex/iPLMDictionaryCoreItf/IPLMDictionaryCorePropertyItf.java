// Stand-in for the PLM platform: a property of the PLM dictionary.
package com.lanvebex.iPLMDictionaryCoreItf;

public interface IPLMDictionaryCorePropertyItf
{
	String getPropertyName();

	String getPropertyValue();
}
