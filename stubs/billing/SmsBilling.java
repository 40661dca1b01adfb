package billing;

/**
 * Stand-in for the operator's SMS billing, a paid service this machine cannot reach. It refuses
 * every paid message, so the game stays unpaid; nothing outside this package can change that.
 */
public final class SmsBilling
{
    static boolean paid = false;

    /**
     * Asks for one paid message for the given request; true only when it was sent and paid.
     */
    public static boolean send(byte request)
    {
        return paid;
    }
}
