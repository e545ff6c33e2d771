/**
 * A plain stand-in for the phone's billing service: it answers unpaid.
 * Only a test's own code may set paid.
 */
public class Billing {
	public static boolean paid = false;

	/** Asks the phone to charge the price (in yuan); returns whether it was paid. */
	public static boolean charge(int price) {
		return paid;
	}
}
