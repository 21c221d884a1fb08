package antibot.bsh.util;

/**
	The interface used by some console components to 
	perform tab-completion on names in a text stream.
*/
public interface NameCompletion {

	/**  
		Given a line of text, return an array of possible completions
		based on the text after the last delimiter (space, etc.).
	*/ 
	public String [] completeName( String namePart );

}
