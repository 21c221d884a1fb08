package antibot.bsh;

/**
 * A primitive Java type.  e.g. int, boolean, void
 */
class BSHPrimitiveType extends SimpleNode
{
    /**
     * Stays null until assigned; getType returns whatever is stored here.
     */
    public Class type;

    BSHPrimitiveType(int id) { super(id); }

    public Class getType() { return type; }
}
