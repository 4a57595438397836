package com.obrovio.pbike.bluetooth;

/**
 * Device Not Bonded Exception
*/
public class DeviceNotBondedException extends Exception {

    //Parameterless Constructor
    public DeviceNotBondedException() {}

    //Constructor that accepts a message
    public DeviceNotBondedException(String message)
    {
       // The message is passed through unchanged to Exception.
       super(message);
    }

    //Constructor that accepts a message and an exception
    public DeviceNotBondedException(String message, Throwable throwable)
    {
       // The cause is kept so the underlying failure stays in the stack trace.
       super(message, throwable);
    }
}
