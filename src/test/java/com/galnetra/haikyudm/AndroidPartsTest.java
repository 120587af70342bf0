/*
 * Checks the plug-in's Android-facing parts under Robolectric: a broadcast to NotificationReceiver
 * must post a notification, storage and TestLog must turn shadowed file-system stats into a
 * free-space figure, and the package must declare its permission, icon, launch activity and
 * receiver. Each test acts through the Robolectric application and reads the outcome back from
 * shadowed system services.
 */
package com.galnetra.haikyudm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.example.ttstest.TestLog;
import com.solrovio.storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AndroidPartsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Path of the data directory, the key under which ShadowStatFs.registerStats sets the stats
	 * that both storage tests read.
	 */
	private final String data = Environment.getDataDirectory().getAbsolutePath();

	@Test
	public void broadcastPostsANotificationThatOpensTheActivity() {
		app.sendBroadcast(new Intent(app, NotificationReceiver.class)
				.putExtra("MESSAGE", "Stamina is full").putExtra("TITLE", "Game").putExtra("PRIMARY_KEY", 7));
		// Sent without PRIMARY_KEY; the last assertion expects this notification under id 0.
		app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("MESSAGE", "m").putExtra("TITLE", "t"));
		// Broadcasts are delivered on the main looper, so nothing is posted until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getNotification(7);
		assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OverrideUnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("t", shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void storageGivesAvailableBlocksTimesBlockSize() {
		// Arguments are block count, free blocks and available blocks; with ShadowStatFs's
		// 4096-byte blocks, 1000000 available blocks give 4096000000, which only a long holds.
		ShadowStatFs.registerStats(data, 3000000, 2000000, 1000000);
		assertEquals(4096000000L, storage.storageAvailableMb());
	}

	@Test
	public void testLogGivesFreeBytesHeldAtIntegerMax() {
		ShadowStatFs.registerStats(data, 2000, 1500, 1000);
		// 1000 × 4096 = 4096000 fits an int, but 1000000 × 4096 = 4096000000 exceeds
		// Integer.MAX_VALUE (2147483647), so the next call must return that maximum.
		assertEquals(4096000, TestLog.storageAvailableMb());
		ShadowStatFs.registerStats(data, 3000000, 2000000, 1000000);
		assertEquals(Integer.MAX_VALUE, TestLog.storageAvailableMb());
	}

	@Test
	public void packageDeclaresThePermissionIconActivityAndReceiver() throws Exception {
		PackageManager packages = app.getPackageManager();
		// getPermissionInfo throws NameNotFoundException for an undeclared permission, which fails
		// the test before the assertion.
		assertEquals(Manifest.permission.C2D_MESSAGE, packages.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
		assertEquals(R.drawable.app_icon, app.getApplicationInfo().icon);
		assertEquals("app_icon", app.getResources().getResourceEntryName(R.drawable.app_icon));
		assertEquals(OverrideUnityPlayerActivity.class.getName(),
				packages.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		// No assertion is needed: getReceiverInfo throws NameNotFoundException unless the receiver
		// is declared.
		packages.getReceiverInfo(new ComponentName(app, NotificationReceiver.class), 0);
	}
}
