/*
 * Contract for console-based I/O, exposing an input reader, output and error streams, and printing
 * helpers for objects.
 */
package antibot.bsh;

import java.io.PrintStream;
import java.io.Reader;

/**
 * An interface for console based I/O.
 */
public interface ConsoleInterface
{
    public Reader getIn();

    public PrintStream getOut();

    public PrintStream getErr();

    public void println(Object o);

    public void print(Object o);

    public void error(Object o);
}
