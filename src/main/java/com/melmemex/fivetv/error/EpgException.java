/*
 * Checked exception for EPG failures, with an optional message.
 */
package com.melmemex.fivetv.error;

public class EpgException extends Exception
{
    public EpgException()
    {
    }

    public EpgException(String message)
    {
        super(message);
    }
}
