package antibot.bsh.classpath;

/**
	ClassManagers use this interface to inform you when they (or something
	they depend on) change state(s) in a way that should be known by 
	clients.
*/
public interface ClassPathListener 
{
    /**
     * Carries no details, only the fact that a change happened.
     */
    public void classPathChanged();
}
