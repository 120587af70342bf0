/*
 * Hosts the Unity player and offers each activity result first to the billing helper stored in
 * InAppBillingPlugin, so purchase flows launched through it finish in that class's listener.
 * Results the helper does not claim, and any result that arrives before init has created the
 * helper, go to the Unity activity's own handling.
 */
package com.galnetra.haikyudm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import util.IabHelper;

public class OverrideUnityPlayerActivity extends UnityPlayerActivity {
	
	// ***** デバッグログ出力制御フラグ *****
	private static Boolean debugLogEnable = false;           // true:デバッグログ出力、false:出力しない
	
	static String     LOG_NAME              = "OUPA";

	/*
	 *  アイテム購入画面から戻ってきた場合に呼ばれる
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// インスタンス化しているか
		IabHelper mHelper = InAppBillingPlugin.mHelper;

		// ログ
		debugLog(false, "onActivityResult start requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data + " mHelper=" + mHelper);
		
		// IABに処理させる
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// ログ
			debugLog(false, "onActivityResult1");
		
			// IABで処理されなかった場合はその他に委譲する
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// ログ
			debugLog(false, "onActivityResult handled by IABUtil.");
		}

		// ログ
		debugLog(false, "onActivityResult end");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ログ
		debugLog(false, "start");
		// The superclass call sets up the Unity player; no billing state is created here, since
		// that waits for InAppBillingPlugin.init.
		super.onCreate(savedInstanceState);

		debugLog(false, "onCreate called!");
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
