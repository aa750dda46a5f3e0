package net.java.dalvinix.communicator.service.protocol;

/**
 * Thrown when a protocol operation, such as setting up or registering an account, fails.
 */
public class OperationFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param cause the exception behind the failure, or null
     */
    public OperationFailedException(String message, Throwable cause)
    {
        // A null cause gives a null getCause().
        super(message, cause);
    }
}
