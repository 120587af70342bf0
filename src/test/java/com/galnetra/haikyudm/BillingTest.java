/*
 * Drives InAppBillingPlugin through whole purchases against a local ApiServer and the IabHelper
 * store, then compares what reached Unity, read back as log lines under the "Unity" tag. The store
 * answers a purchase as a cancel (-1005) unless a test sets it paid. The server's reply to the
 * posted purchase then decides between success, PostError_false and PostError_true. Some tests
 * rely on an unconsumed purchase staying owned, so a later init recovers it.
 */
package com.galnetra.haikyudm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import apiserver.ApiServer;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import util.IabHelper;
import util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String ERROR = "PaymentMgr.naitiveCallBackError";
	private ApiServer server;
	private OverrideUnityPlayerActivity activity;
	private final InAppBillingPlugin plugin = new InAppBillingPlugin();

	@Before
	public void start() throws Exception {
		// AsyncTask background work runs inline on the calling thread, so only the main-thread
		// callback is left for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A new server per test on a free port, so no order id recorded in one test counts as a
		// duplicate in another.
		server = new ApiServer(0);
		activity = Robolectric.buildActivity(OverrideUnityPlayerActivity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop();
		// The paid flag is static in IabHelper, so without this reset a paid test would leave the
		// next one paid.
		IabHelper.setStorePaidForTest(false);
	}

	private void init(String productIds, String sessionId) {
		plugin.init(server.url(), "key", productIds, sessionId);
		// queryInventoryAsync answers through a main-thread Handler, so the inventory step runs
		// only once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The store's purchase screen answers, and Android hands the result back to the activity. */
	private void storeAnswers() {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// receiveResult calls the activity's onActivityResult with the flow's own request code;
		// IabHelper answers from its paid flag, and idling runs the consume and callbacks that
		// follow.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private String post(URL url, String body) {
		// A one-element array lets the anonymous callback write the answer; it stays null if
		// CallBack never runs.
		final String[] answer = {null};
		PostUtil task = new PostUtil(url, body);
		task.callbacktask = new PostUtil.CallBackTask() {
			public void CallBack(boolean result, boolean alreadyFlag) {
				answer[0] = result + "," + alreadyFlag;
			}
		};
		task.execute();
		shadowOf(Looper.getMainLooper()).idle();
		return answer[0];
	}

	@Test
	public void unpaidBuyIsCancelledAndABuyWhileOneIsOpenIsRefused() {
		init("gem1", "s1");
		plugin.onBuyButtonClicked("s1", "gem1");
		// This second click comes while the first flow is open and must report 0_E at once, before
		// the first flow's -1005 cancel arrives as 2_-1005.
		plugin.onBuyButtonClicked("s1", "gem1");
		storeAnswers();
		assertEquals(Arrays.asList(ERROR + "(0_E)", ERROR + "(2_-1005)"), unity());
	}

	@Test
	public void paidBuyIsPostedConsumedAndGivesTheSku() {
		IabHelper.setStorePaidForTest(true);
		init("gem2", "s1");
		plugin.onBuyButtonClicked("s1", "gem2");
		storeAnswers();
		assertEquals(Arrays.asList("PaymentMgr.naitiveCallBackSuccess(gem2)"), unity());
	}

	@Test
	public void refusedPostLeavesThePurchaseOwnedAndTheNextInitRecoversIt() {
		IabHelper.setStorePaidForTest(true);
		// With an empty session_id the server's error_info lacks already_flag, and the purchase
		// must stay owned in the store.
		init("gem3", "");
		plugin.onBuyButtonClicked("", "gem3");
		storeAnswers();
		// The new init must find gem3 still owned and post it with s2; gem8 is not owned and must
		// add no message.
		init("gem8,gem3", "s2");
		assertEquals(Arrays.asList(ERROR + "(0_PostError_false)", "PaymentMgr.naitiveCallBackSuccess(gem3)"), unity());
	}

	@Test
	public void purchaseTheServerAlreadyHoldsIsConsumedWithPostErrorTrue() throws Exception {
		IabHelper.setStorePaidForTest(true);
		init("gem4", "");
		plugin.onBuyButtonClicked("", "gem4");
		storeAnswers();
		final Purchase[] owned = {null};
		InAppBillingPlugin.mHelper.queryInventoryAsync((result, inventory) -> owned[0] = inventory.getPurchase("gem4"));
		shadowOf(Looper.getMainLooper()).idle();
		// Posting the owned purchase under s3 makes the server record its orderId first, so the
		// plug-in's recovery post gets already_flag true and must still end in success.
		post(new URL(server.url()), "session_id=s3&INAPP_PURCHASE_DATA=" + URLEncoder.encode(owned[0].getOriginalJson(), "UTF-8"));
		init("gem4", "s3");
		assertEquals(Arrays.asList(ERROR + "(0_PostError_false)", ERROR + "(0_PostError_true)",
				"PaymentMgr.naitiveCallBackSuccess(gem4)"), unity());
	}

	@Test
	public void serverReplyDecidesSuccessDuplicateOrFailure() throws Exception {
		URL url = new URL(server.url());
		String purchase = "&INAPP_PURCHASE_DATA=" + URLEncoder.encode("{\"orderId\":\"o-1\"}", "UTF-8") + "&PURCHASE_SIGNATURE=";
		// New orderId o-1 gives "true,false"; the same id again gives "false,true"; an empty
		// session_id and a stopped server both give "false,false".
		assertEquals("true,false", post(url, "session_id=s" + purchase));
		assertEquals("false,true", post(url, "session_id=s" + purchase));
		assertEquals("false,false", post(url, "session_id=" + purchase));
		server.stop();
		assertEquals("false,false", post(url, "session_id=s" + purchase));
	}

	@Test
	public void activityResultsReachTheHelperOnlyForItsOwnRequest() {
		InAppBillingPlugin.mHelper = null;
		// A result arriving while mHelper is null must not throw.
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		init("gem5", "s1");
		plugin.onBuyButtonClicked("s1", "gem5");
		// Request code 1 is not the open flow's, so IabHelper ignores it, nothing reaches Unity
		// and the flow stays open for storeAnswers.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(0, unity().size());
		storeAnswers();
		assertEquals(Arrays.asList(ERROR + "(2_-1005)"), unity());
	}
}
