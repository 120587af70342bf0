/*
 * Stand-in for the billing service's inventory (see IabHelper): the purchases owned at the query.
 */
package util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> owned) {
		purchases = new ArrayList<Purchase>(owned);
	}

	public Purchase getPurchase(String sku) {
		for (Purchase purchase : purchases) {
			if (purchase.getSku().equals(sku)) {
				return purchase;
			}
		}
		return null;
	}
}
