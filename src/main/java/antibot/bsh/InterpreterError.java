package antibot.bsh;

/**
 * Internal Interpreter error.  This exception is thrown to indicate an
 * unexpected condition from an internal point of view.
 * This is an unchecked exception.
 */
public class InterpreterError extends RuntimeException
{
    public InterpreterError(String s)
    {
        // Unchecked, so throwing methods need not declare it.
        super(s);
    }
}
