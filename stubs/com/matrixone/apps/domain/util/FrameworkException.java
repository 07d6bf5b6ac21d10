// Stand-in for the PLM platform: the exception of its MQL calls.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException
{
	public FrameworkException(final String message)
	{
		super(message);
	}
}
