/*
 * Checked exception adding nothing beyond Exception's no-argument, message and message-with-cause
 * constructors.
 */
package com.dravaren.sparkpromo.kernel;

public class ANRException extends Exception
{
    public ANRException()
    {
        super();
    }

    public ANRException(String msg)
    {
        super(msg);
    }

    public ANRException(String msg, Throwable e)
    {
        super(msg, e);
    }
}
