// Stand-in for the PLM platform: the access rights of a knowledge attribute.
package com.lanvebex.knowledge_itfs;

public interface IKweAttributeAccess
{
}
