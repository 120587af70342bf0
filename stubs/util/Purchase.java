/*
 * Stand-in for the billing service's purchase (see IabHelper). Its signature is empty: no key is
 * made for it.
 */
package util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String sku;
	private final String originalJson;

	Purchase(String orderId, String sku) {
		this.sku = sku;
		try {
			originalJson = new JSONObject().put("orderId", orderId).put("productId", sku).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return "";
	}
}
