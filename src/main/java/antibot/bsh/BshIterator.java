package antibot.bsh;

/**
 * An iterator over bsh values.
 */
public interface BshIterator
{
    /**
     * Reports whether another value remains to be taken by next.
     */
    boolean hasNext();

    Object next();
}
