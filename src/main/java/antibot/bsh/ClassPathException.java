package antibot.bsh;

/**
 * Indicates that a class was not found in the classpath.
 */
public class ClassPathException extends UtilEvalError
{
    public ClassPathException(String msg)
    {
        // The message is passed unchanged to UtilEvalError.
        super(msg);
    }
}
