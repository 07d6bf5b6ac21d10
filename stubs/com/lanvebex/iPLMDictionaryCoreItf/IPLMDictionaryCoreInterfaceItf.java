// Stand-in for the PLM platform: an interface of the PLM dictionary.
package com.lanvebex.iPLMDictionaryCoreItf;

public interface IPLMDictionaryCoreInterfaceItf extends IPLMDictionaryCoreEntityItf
{
}
