// Stand-in for the PLM platform: a delegate that creates the objects of a knowledge type.
package com.lanvebex.knowledge_itfs;

public interface IKweDelegateInstanciation
{
}
