// Stand-in for the PLM platform: a relation class of the PLM dictionary.
package com.lanvebex.iPLMDictionaryCoreItf;

public interface IPLMDictionaryCoreRelationClassItf extends IPLMDictionaryCoreEntityItf
{
}
