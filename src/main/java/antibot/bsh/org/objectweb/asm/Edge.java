package antibot.bsh.org.objectweb.asm;

/**
 * An edge in the control flow graph of a method body. See {@link Label Label}.
 * 
 */
class Edge
{

    /**
     * Stack size information associated with this edge.
     */

    int stackSize;

    /**
     * The successor block of this control flow graph edge.
     */

    Label successor;

    /**
     * Next edge in the successors list of the block to which this edge belongs.
     */

    Edge next;

    /**
     * The next edge in the pool.
     */

    Edge poolNext;

}
