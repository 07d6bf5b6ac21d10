// Stand-in for the PLM platform: its checked exception.
package matrix.util;

public class MatrixException extends Exception
{
	public MatrixException(final String message)
	{
		super(message);
	}
}
