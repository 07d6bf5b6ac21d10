// Stand-in for the PLM platform: the session context of one user, role and tenant.
package matrix.db;

public class Context
{
	private final String _user;
	private final String _role;
	private final String _tenant;

	public Context(final String user, final String role, final String tenant)
	{
		_user = user;
		_role = role;
		_tenant = tenant;
	}

	public String getUser()
	{
		return _user;
	}

	public String getRole()
	{
		return _role;
	}

	public String getTenant()
	{
		return _tenant;
	}
}
