package zaldenor.servlet;

/**
 *   Zaldenor Servlet Config Exception  <BR>
 */
public class ZaldenorServletConfigException extends Exception
{
    
    /**
     *   Construct without a message
     */
    public ZaldenorServletConfigException()
    {
    }
    
    /**
     *     @param (String) msg 
     *
     *     constructor
     */
    public ZaldenorServletConfigException( String msg )
    {
        // Thrown by ZaldenorServlet when no config object is available.
        super( msg );
    }
    
}
