package BELTETEC;

/**
 * An exception indicating that there is no session with the bulletin server, or that it has been
 * lost.
 */
public class BMBNotConnectedException extends java.io.IOException
{
    /**
     * Extends IOException, so handlers of IOException also catch a lost session.
     */
    public BMBNotConnectedException()
    { super("Connection to the bulletin server has been lost."); }

    public BMBNotConnectedException(String s)
    { super(s); }
}
