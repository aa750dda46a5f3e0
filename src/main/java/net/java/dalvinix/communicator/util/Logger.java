package net.java.dalvinix.communicator.util;

import java.util.logging.Level;

/**
 * The project's logger: a thin layer over java.util.logging with the levels the code uses.
 */
public class Logger
{
    private final java.util.logging.Logger mLogger;

    private Logger(java.util.logging.Logger logger)
    {
        mLogger = logger;
    }

    /**
     * Finds or creates the logger of the given name.
     *
     * @param name the logger's name, usually the class's name
     * @return the logger
     */
    public static Logger getLogger(String name)
    {
        // Each call makes a new wrapper. The wrappers of one name share the java.util.logging
        // logger of that name.
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    /**
     * Logs a message meant for following a program's steps in detail.
     *
     * @param message the message
     */
    public void debug(Object message)
    {
        // FINE is below java.util.logging's default INFO level, so this is hidden unless the level
        // is lowered.
        mLogger.fine(String.valueOf(message));
    }

    /**
     * Logs a message about the program's normal course.
     *
     * @param message the message
     */
    public void info(Object message)
    {
        // String.valueOf logs a null message as "null" rather than throwing.
        mLogger.info(String.valueOf(message));
    }

    /**
     * Logs a message about something that went wrong but that the program copes with.
     *
     * @param message the message
     */
    public void warn(Object message)
    {
        mLogger.warning(String.valueOf(message));
    }

    /**
     * Logs an error with the exception behind it.
     *
     * @param message the message
     * @param t the exception
     */
    public void error(Object message, Throwable t)
    {
        // The stack trace of t is logged with the message.
        mLogger.log(Level.SEVERE, String.valueOf(message), t);
    }
}
