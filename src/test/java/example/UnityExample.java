/*
 * Runs the plug-in once from end to end as Unity and the device would, printing each step: a
 * purchase through the local ApiServer and the store, a notification broadcast, and both
 * free-space figures.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import apiserver.ApiServer;

import com.example.ttstest.TestLog;
import com.galnetra.haikyudm.InAppBillingPlugin;
import com.galnetra.haikyudm.NotificationReceiver;
import com.galnetra.haikyudm.OverrideUnityPlayerActivity;
import com.solrovio.storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: plays the part of Unity and the device for the plug-in, and prints what comes back.
 * Every UnitySendMessage is printed as a line "I/Unity: ...". Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(OverrideUnityPlayerActivity.class).setup().get();
		ShadowLog.stream = System.out;
		// Port 0 lets the system choose a free port; url() reports which one.
		ApiServer server = new ApiServer(0);
		System.out.println("API server at " + server.url());

		InAppBillingPlugin plugin = new InAppBillingPlugin();
		plugin.init(server.url(), "licence-key", "coin_100,coin_500", "session-1");
		// Idling lets the store's inventory answer, which is posted to the main looper, reach the
		// plug-in.
		shadowOf(Looper.getMainLooper()).idle();
		// This run never sets IabHelper's paid flag, so the store's answer to this purchase is a
		// cancel, -1005.
		plugin.onBuyButtonClicked("session-1", "coin_100");
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("Store screen started: " + store.intent + " request " + store.requestCode);
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();

		app.sendBroadcast(new Intent(app, NotificationReceiver.class)
				.putExtra("MESSAGE", "Your stamina is full").putExtra("TITLE", "Stamina").putExtra("PRIMARY_KEY", 3));
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
		System.out.println("Notification 3: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

		// 2000000 available blocks of 4096 bytes make 8192000000: storage prints it whole, while
		// TestLog, as AndroidPartsTest expects, prints Integer.MAX_VALUE, 2147483647.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4000000, 3000000, 2000000);
		System.out.println("storage.storageAvailableMb(): " + storage.storageAvailableMb());
		System.out.println("TestLog.storageAvailableMb(): " + TestLog.storageAvailableMb());
	}
}
