/*
 * Connects a Unity game to Google Play in-app billing through IabHelper and reports outcomes back
 * to Unity. init stores the configuration in static fields, creates the helper and, once setup
 * succeeds, queries the inventory for a purchase of a listed product that was never consumed.
 * onBuyButtonClicked launches the purchase flow. Its result reaches mPurchaseFinishedListener once
 * OverrideUnityPlayerActivity forwards the activity result to the static helper. A new or
 * recovered purchase is posted to the API server through PostUtil. It is consumed only when the
 * server accepts it or reports it as already registered, and Unity hears of each result through
 * UnityCallBack.
 */
package com.galnetra.haikyudm;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.URL;
import java.net.URLEncoder;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

/**
 * The listeners belong to each instance, but the helper and configuration are static, so calling
 * init on any instance replaces what every instance and OverrideUnityPlayerActivity use.
 */
public class InAppBillingPlugin {
	// ***** デバッグログ出力制御フラグ *****
	private static Boolean debugLogEnable = false;			// true:デバッグログ出力、false:出力しない

	static String     API_SERVER_URL   = null;
	static String     lICENS_KEY       = null;
	static String     LOG_NAME         = "IAB";
	/**
	 * Public and static so OverrideUnityPlayerActivity can hand it activity results. It is null
	 * until init runs; the setup, inventory and purchase listeners check it and report an error
	 * instead of using it while null.
	 */
	public static IabHelper mHelper          = null;
	static Activity CURRENT_ACTIVITY = null;
	/**
	 * Sent as session_id with every server post; init sets it and each buy request overwrites it.
	 */
	static String     SESSION_ID       = null;
	/**
	 * Split on commas by init, which drops trailing empty entries; the inventory listener checks
	 * these SKUs in list order.
	 */
	static String[]   PRODUCT_ID_LIST  = null;
	/**
	 * Method names invoked on the Unity object: the success method receives a bare SKU, and the
	 * error method receives a code made of a type, an underscore and a detail.
	 */
	static String     CALL_BACK_SUB_ROUTINE_NAME_SUCCESS = "naitiveCallBackSuccess"; 
	static String     CALL_BACK_SUB_ROUTINE_NAME_ERROR   = "naitiveCallBackError"; 

	/**
	 * Type digits that prefix error codes: 2 marks a user cancel and 0 every other failure, so
	 * response 6 from setup is sent as "0_6".
	 */
	static String     CallBackTypeException = "0"; 
	static String     CallBackTypeSuccess   = "1"; 
	static String     CallBackTypeError     = "2";
	
	/*
	 * 初期化処理 未処理のアイテムがあれば処理する
	 */
	public void init(String apiUrl, String licensKey, String productIdList, String sessionId) {
		// ログ
		debugLog(false, "init start");
		// 変数の初期化
		API_SERVER_URL   = apiUrl;
		lICENS_KEY       = licensKey;
		SESSION_ID       = sessionId;
		CURRENT_ACTIVITY = UnityPlayer.currentActivity;
		// Cleared before the replacement helper exists; a listener firing in between finds null
		// and reports "0_" plus its response code.
		mHelper          = null;
		// 商品ID
		PRODUCT_ID_LIST      = productIdList.split(",", 0);
		// セットアップ
		mHelper = new IabHelper(CURRENT_ACTIVITY, lICENS_KEY);
		// ログ
		mHelper.enableDebugLogging(debugLogEnable);

		// セットアップスタート
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// セットアップ結果
			public void onIabSetupFinished(IabResult result) {
				// ログ
				debugLog(false, "onIabSetupFinished setup");
				// セットアップ失敗
				if (!result.isSuccess()) {
					// エラーログ
					debugLog(true, "onIabSetupFinished error setup");
					// コールバックエラー
					UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_" + result.getResponse());
				} 
				// セットアップ成功
				else {
					// ヘルパークラスNullチェック
					if (mHelper == null) {
						// コールバックエラー
						UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_" + result.getResponse());
					} else {
						// ログ
						debugLog(false, "onIabSetupFinished setup success");
						// 非同期で未処理商品を処理する
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			}
		});

		// ログ
		debugLog(false, "onIabSetupFinished init end");
	}
	
	/*
	 * 未処理のアイテムを取得した際の処理
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Only the first SKU in PRODUCT_ID_LIST that still has an owned purchase is posted. For
		// the list "a,b,c" with b and c both owned, b is sent now and c stays owned for a later
		// init. When none is owned, Unity receives nothing.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// ログ
			debugLog(false, "onQueryInventoryFinished get unprocess product");
			// ヘルパークラスNullチェック
			if (mHelper == null) {
				// コールバックエラー
				UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_" + result.getResponse());
			} else {
				// 失敗
				if (result.isFailure()) {
					// エラーログ
					debugLog(true, "onQueryInventoryFinished error get unprocess product");
					// コールバックエラー
					UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_" + result.getResponse());
				} 
				// 成功
				else {
					// ログ
					debugLog(false, "get unprocess product success");
				
					// 商品IDリストNullチェック
					if (PRODUCT_ID_LIST != null) {
					
						// 未処理の処理
						for (String productId : PRODUCT_ID_LIST) {
							// 各商品をチェック
							Purchase purchase = inventory.getPurchase(productId);
							// 未消費の購入がある場合
							if (purchase != null) {
								// ログ
								debugLog(false, "onQueryInventoryFinished no purchase productId=" + productId);
								
								// サーバに通知
								notifyServer(purchase);
								
								// 1つ選んだら終わる
								break;
							}
						}

						// ログ
						debugLog(false, "onQueryInventoryFinished end");
					} 
					// 商品IDリストエラー
					else {
						// エラーログ
						debugLog(true, "onQueryInventoryFinished get unprocess product PRODUCT_ID_LIST is null");
						// コールバックエラー
						UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_" + result.getResponse());
					}
				}
			}
		}
	};

	/*
	 * ＵＩイベント:購入ボタン
	 */
	public void onBuyButtonClicked(String sessionId, String itemId) {
		// ログ
		debugLog(false, "onBuyButtonClicked start sessionId=" + sessionId + " itemId=" + itemId);

		// 変数に保存
		SESSION_ID = sessionId;
		// リクエストコード
		int vRequestCode   = 10001;
		
		// launchPurchaseFlow throws IllegalStateException when the helper cannot start a flow, as
		// when another async operation is running, and this becomes "0_E". The result comes back
		// later through mPurchaseFinishedListener, and mHelper must already exist from init.
		try {
			// ログ
			debugLog(false, "onBuyButtonClicked payment start CURRENT_ACTIVITY=" + CURRENT_ACTIVITY + " itemId=" + itemId + " requestCode=" + vRequestCode + " mPurchaseFinishedListener=" + mPurchaseFinishedListener);
			// 課金
			mHelper.launchPurchaseFlow(CURRENT_ACTIVITY, itemId, "inapp", vRequestCode, mPurchaseFinishedListener, null);
		}catch(IllegalStateException e){
			// ログ
			debugLog(false, "onBuyButtonClicked payment now");
			// コールバックエラー
			UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_E");
		}

		// ログ
		debugLog(false, "onBuyButtonClicked end");
	}

	/*
	 *  購入画面から戻ってきた際の処理
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Failure is reported at once, while success only starts notifyServer, so Unity learns of
		// the purchase from the server or consume step, not from here.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// ログ
			debugLog(false, "onIabPurchaseFinished start result=" + result + " getResponse=" + result.getResponse() + " purchase=" + purchase);
			
			// ヘルパークラスNullチェック
			if (mHelper == null) {
				// コールバックエラー
				UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_" + result.getResponse());
			} 
			// ヘルパークラス存在
			else {
				// ---------------------------------------------------------------------------------
				// 購入失敗時処理
				if (result.isFailure()) {
					switch (result.getResponse()) {
						// The one response the code treats as a user cancel gets type 2 and is
						// sent as "2_-1005", so Unity can tell it apart from real errors.
						case -1005:												// ユーザキャンセル時（-1005）
							// ログ
							debugLog(true, "onIabPurchaseFinished user canceled");
							// コールバックエラー
							UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeError + "_" + result.getResponse());
							break;
						default:																				// それ以外
							// ログ
							debugLog(true, "onIabPurchaseFinished error getResponse=" + result.getResponse());
							// 例外エラー
							UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_" + result.getResponse());
							break;
					} 
				} 
				// ---------------------------------------------------------------------------------
				// 購入成功時処理
				else {
					// ログ
					debugLog(false, "onIabPurchaseFinished payment succsess");
					
					// サーバに通知
					notifyServer(purchase);

					// ログ
					debugLog(false, "onIabPurchaseFinished end");
				}
			}
		}
	};

	/*
	 * サーバに通知
	 */
	private void notifyServer(Purchase purchase) {
		// ログ
		debugLog(false, "notifyServer start");
		// Any exception while building or starting the request, such as a malformed
		// API_SERVER_URL, sends "0_E" and skips consumption, so the purchase stays owned and the
		// next init's inventory query can find it again.
		try {
			// httpでサーバにPOST
			String vUrlString = API_SERVER_URL;
			// ログ
			debugLog(false, "notifyServer. vUrlString=" + vUrlString);
			StringBuilder vParameterBuffer = new StringBuilder();
			// The body is form-encoded: the purchase JSON and signature are URL-encoded as UTF-8,
			// and SESSION_ID is appended as given.
			vParameterBuffer.append("session_id=" + SESSION_ID)
					.append("&INAPP_PURCHASE_DATA=")
					.append(URLEncoder.encode(purchase.getOriginalJson(), "UTF-8"))
					.append("&PURCHASE_SIGNATURE=")
					.append(URLEncoder.encode(purchase.getSignature(), "UTF-8"));
			// ログ
			debugLog(false, "notifyServer1");
			String vParameterString = vParameterBuffer.toString();
			URL vUrl = new URL(vUrlString);
			// ログ
			debugLog(false, "notifyServer. vUrl=" + vUrl + ", vParameterString="
					+ vParameterString);

			PostUtil task = new PostUtil(vUrl, vParameterString);
			task.execute();
			// コールバックタスク
			task.callbacktask = new PostUtil.CallBackTask() {
				// Runs on the main thread after the POST. On success the purchase is consumed and
				// the consume listener reports the SKU. On a rejection with alreadyFlag the
				// purchase is consumed too, but Unity first gets "0_PostError_true" and then, once
				// it is consumed, the SKU. Any other rejection sends "0_PostError_false" and keeps
				// the purchase owned.
				public void CallBack(boolean result, boolean alreadyFlag) {
					try {
						debugLog(false, "PostUtil Callback1");
						if (result) {
							debugLog(false, "notify server succeeded.");
							// アイテム消費
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} else {
							debugLog(false, "PostUtil Callback2");
							debugLog(true, "notify result not succeeded.");
							// 重複登録エラーの場合
							if (alreadyFlag) {
								// アイテム消費
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							}
							// 通信エラー
							UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_PostError_" + alreadyFlag);
						}
					} catch (Exception e) {
						debugLog(true, "notifyServer Exception=" + e);
						// 例外エラー
						UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_E");
					}
				}
			};
		} catch (Exception e) {
			debugLog(true, "notifyServer Exception=" + e);
			// 例外エラー
			UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_E");
		}
		// ログ
		debugLog(false, "notifyServer end");
	}

	/*
	 *  アイテム消費時処理
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Final step of a purchase: consumption must succeed before Unity receives the SKU. A
		// failed consume sends "0_<response>" and leaves the item owned for the next init's
		// inventory query.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// ログ
			debugLog(false, "onConsumeFinished start");
			// 結果判定
			if (result.isSuccess()) {
				// ログ
				debugLog(false, "onConsumeFinished isSuccess");
				// コールバック成功
				UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_SUCCESS, purchase.getSku());
			} else {
				// ログ
				debugLog(false, "onConsumeFinished error");
				// コールバックエラー
				UnityCallBack(CALL_BACK_SUB_ROUTINE_NAME_ERROR, CallBackTypeException + "_" + result.getResponse());
			}
			// ログ
			debugLog(false, "onConsumeFinished end");
		}
	};

	/*
	 * Unityのメソッド呼び出し
	 */
	private void UnityCallBack(String callBackSubRoutine, String callBackTxt){
		// ログ
		debugLog(false, "UnityCallBack callBackSubRoutine=" + callBackSubRoutine + " callBackTxt=" + callBackTxt);
		// Unityへメッセージ送信
		UnityPlayer.UnitySendMessage("PaymentMgr", callBackSubRoutine, callBackTxt);
	}
	
	/*
	 * デバッグログ
	 */
	private void debugLog(Boolean errorEnable, String txt){
		// ログ出力設定の場合
		if (debugLogEnable){
			if (errorEnable){
				// エラー出力
				Log.e(LOG_NAME, txt);
			}else{
				// ログ出力
				Log.d(LOG_NAME, txt);
			}
		}
	}
}
