package zaldenor.servlet;

/**
 *   Zaldenor Servlet Exception  <BR>
 */
public class ZaldenorServletException extends Exception
{
	
	/**
	 *   Construct without a message
	 */
	public ZaldenorServletException()
	{
	}
	
	/**
	 *     @param (String) msg 
	 *
	 *     constructor
	 */
    public ZaldenorServletException( String msg )
	{
		// Thrown when a request has no session id or an invalid one.
		super( msg );
	}

}
