package antibot.bsh;

/**
    Interface describing source of variable name tokens and events.
    It should generate nameSourceChanged() events on updates.
*/
public interface NameSource {
	
	String[] getAllNames();
	
	/**
	 * Registered listeners get nameSourceChanged on each update.
	 */
	void addNameSourceListener( Listener listener );

	/**
		Listener for name source events.
	*/
	interface Listener {
		void nameSourceChanged( NameSource src);
	}

}
