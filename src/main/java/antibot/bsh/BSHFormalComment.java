/*
 * Syntax-tree node that carries a text string alongside its integer node id.
 */
package antibot.bsh;

public class BSHFormalComment extends SimpleNode
{
    public String text;

    public BSHFormalComment(int id)
    {
        super(id);
    }
}
