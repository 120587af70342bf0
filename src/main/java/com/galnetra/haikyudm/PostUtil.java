/*
 * Sends one form-encoded POST on an AsyncTask background thread and reads the reply as JSON to
 * decide success. doInBackground sets successEnable and alreadyErrorFlag. onPostExecute, back on
 * the main thread, passes both to callbacktask and clears the URL and body, so each instance
 * serves a single request. A network, HTTP or parsing exception leaves successEnable false, which
 * the caller treats like a rejection.
 */
package com.galnetra.haikyudm;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostUtil extends AsyncTask<Void, Void, Void>{
	// ***** デバッグログ出力制御フラグ *****
	private static Boolean debugLogEnable = false;           // true:デバッグログ出力、false:出力しない
	
	static String     LOG_NAME              = "PU";
	
	// データ保存
	private URL    mUrl;
	private String vParameterString;
	public  boolean successEnable       = false;
	
	// コールバック
	public  boolean   alreadyErrorFlag  = false;
	/**
	 * Supplied by the caller; it must be set before onPostExecute runs, or the outcome is dropped.
	 */
	public  CallBackTask callbacktask;
	
	/*
	 * コールバック用クラス
	 */
	public static class CallBackTask {
		public void CallBack(boolean result, boolean alreadyFlag) {}
	}
	
	/*
	 * コンストラクタ
	 */
	public PostUtil(URL pUrl, String vParameterString) {
		// 初期化
		this.mUrl = pUrl;
		this.vParameterString = vParameterString;
	}

	/*
	 * バックグラウンド
	 */
	@Override
	protected Void doInBackground(Void... params){
		// ログ
		debugLog(false, "doInBackground start");
		// 通信用オブジェクト
		DataOutputStream os     = null;
		HttpURLConnection http  = null;
		BufferedReader    reader  = null;
		// 結果の初期化
		successEnable         = false;

		try {
			// リクエスト送信
			debugLog(false, "doInBackground mUrl=" + mUrl + " vParameterString=" + vParameterString);
			
			http = (HttpURLConnection) mUrl.openConnection();
			// メソッドタイプ
			http.setRequestMethod("POST");
			// プロパティセット
			http.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
			http.setRequestProperty("Content-Length",  Integer.toString(vParameterString.getBytes().length));
			
			// ログ
			Map<String, List<String>> vMap = http.getRequestProperties();
			for (Map.Entry<String, List<String>> entry : vMap.entrySet()) {
			    debugLog(false, "Param " + entry.getKey() + " : " + entry.getValue().toString());
			} 
			
			// キャッシュを無効
			http.setUseCaches(false);
			http.setDefaultUseCaches(false);
			// 入出力
			http.setDoInput(true);
			// setDoOutput(true) is what allows getOutputStream to send the request body.
			http.setDoOutput(true);
			// ライター
			os = new DataOutputStream(http.getOutputStream());
			// 送信
			os.writeBytes(vParameterString);
			os.flush();

			// レスポンス リーダー
			reader = new BufferedReader(
					new InputStreamReader(http.getInputStream()));
			// レスポンス読み取り
			String           line;
			StringBuilder b   = new StringBuilder();

			// レスポンス
			while ((line = reader.readLine()) != null) {
				b.append(line).append("\n");
			}
			// ログ
			debugLog(false, "buf=" + b.toString());
			
			// 正常かはJSONを読んで判断する
			JSONObject json = new JSONObject(b.toString());
			// ログ
			debugLog(false, "json=" + json);
			// エラーか判断
			JSONObject vError       = null;
			// The reply counts as success exactly when error_info is absent or JSON null. For
			// example, {"result":1} succeeds, while {"error_info":{"info":{"already_flag":true}}}
			// fails with alreadyErrorFlag set. An error_info without an info object throws,
			// leaving both flags false.
			if (!json.isNull("error_info")){
				vError = json.getJSONObject("error_info");
			}
			// エラーが無いか
			if (vError == null){
				successEnable = true;
			}else{
				// ログ
				debugLog(true, "notifyServer server error vError"+vError);
				// 重複エラーか判断
				if (vError.getJSONObject("info").has("already_flag")
						&& vError.getJSONObject("info").getBoolean("already_flag")) {
					alreadyErrorFlag = true;
				}
				else {
					alreadyErrorFlag = false;
				}
			}
		}catch(Exception e){
			debugLog(true, "notifyServer Exception=" + e);
		}finally{
			// Cleanup errors are only logged and cannot change the result already decided.
			try{
				if (reader  != null){reader.close();}
				if (os      != null){os.close();}
				if (http    != null){http.disconnect();}
			}catch(IOException e){
				// エラーログ
				debugLog(true, "notifyServer IOException=" + e);
			}
		}
		// ログ
		debugLog(false, "doInBackground successEnable=" + successEnable);

		// 終了
		return null;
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
	/*
	 * http通信後にコールバック
	 */
	@Override
	protected void onPostExecute(Void pArg) {
		// 通知先があれば通知
		if (this.callbacktask != null) {
			this.callbacktask.CallBack(successEnable, alreadyErrorFlag);
		}
		// クリア
		mUrl = null;
		vParameterString = null;
	}
}
