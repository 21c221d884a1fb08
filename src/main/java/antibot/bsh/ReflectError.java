package antibot.bsh;

/**
	Shallow class to represent structural reflect errors, such as attempting
	to access a method incorrectly.
*/
@SuppressWarnings("serial")
class ReflectError extends Exception {
	public ReflectError() { 
		// Checked, so any method that throws it must declare it.
		super(); 
	}
	public ReflectError(String s) {
		super(s);
	}
}
