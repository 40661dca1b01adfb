package billing;

/**
 * Test code alone may make the billing stand-in answer paid.
 */
public final class Billing
{
    public static void setPaid(boolean paid)
    {
        SmsBilling.paid = paid;
    }
}
