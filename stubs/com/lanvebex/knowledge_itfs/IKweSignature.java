// Stand-in for the PLM platform: a method signature of a knowledge type.
package com.lanvebex.knowledge_itfs;

public interface IKweSignature
{
}
