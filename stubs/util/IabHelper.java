/*
 * Stand-in for the store's billing service, which is not rebuilt here. The store answers unpaid:
 * every purchase flow ends as the user's cancel (-1005) unless a test's own call of
 * setStorePaidForTest has set it to paid. What the store owns outlives each helper. The *Async
 * calls answer later on the main thread, as the service does.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	static final List<Purchase> owned = new ArrayList<Purchase>();
	private static boolean storePaid = false;
	private static int orders = 0;

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private boolean setupDone = false;
	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: whether the store's purchase screen ends paid. */
	public static void setStorePaidForTest(boolean paid) {
		storePaid = paid;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(owned);
		mainThread.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed."), inventory));
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!setupDone || purchaseListener != null) {
			throw new IllegalStateException("Setup not done or a purchase flow is open.");
		}
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
		activity.startActivityForResult(new Intent("util.IabHelper.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (!storePaid) {
			listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
		} else {
			Purchase purchase = new Purchase("order-" + (++orders), purchaseSku);
			owned.add(purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Success."), purchase);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result = owned.remove(purchase) ? new IabResult(0, "Consumed.") : new IabResult(8, "Item not owned.");
		mainThread.post(() -> listener.onConsumeFinished(purchase, result));
	}
}
