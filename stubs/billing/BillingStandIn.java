/*
 * purchase ignores the product id and answers one flag for all, where a store refuses an unlisted
 * product.
 */
package billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's in-app billing service (not here). Setup answers available, products
 * are what a test's own call lists, and a purchase answers unpaid, unless a test's own call says
 * otherwise.
 */
public final class BillingStandIn {
	private static final Map<String, String> prices = new HashMap<String, String>();
	private static boolean noBilling;
	private static boolean paid;

	private BillingStandIn() {
	}

	/* a test's own calls */
	public static void setNoBilling(boolean none) {
		noBilling = none;
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static void listProduct(String productId, String price) {
		prices.put(productId, price);
	}

	public static void reset() {
		noBilling = false;
		paid = false;
		prices.clear();
	}

	/* the app's calls */
	public static boolean setUp() {
		return !noBilling;
	}

	public static boolean purchase(String productId) {
		return paid;
	}

	/* the product's price, or null when the store does not list it */
	public static String price(String productId) {
		return prices.get(productId);
	}
}
