package antibot.bsh.util;

import antibot.bsh.ConsoleInterface;

import java.awt.Color;

/**
	An Interface to provide keyword highlighting in consoles.
*/
public interface GUIConsoleInterface extends ConsoleInterface {
	/**
		Print the specified line in the specified color
	*/
	void print( Object msg, Color color );

	/**
	 * Installs the completer used for tab-completion of names.
	 */
	void setNameCompletion( NameCompletion nc );

	/**
	 * true turns the waiting feedback on, false turns it off.
	 */
	void setWaitFeedback( boolean on );
}
