package com.galnetra.haikyudm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

/**
 * 通知を受信して表示するクラス
 */
public class NotificationReceiver extends BroadcastReceiver {
    /*
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
	@Override
	public void onReceive(Context context, Intent intent) {
		// インテントからメッセージの取り出し
		String message = intent.getStringExtra("MESSAGE");
		String title = intent.getStringExtra("TITLE");
		// A missing PRIMARY_KEY gives 0. The key is used as the notification id, so posts with the
		// same key replace each other and all posts without a key share id 0.
		int primaryKey = intent.getIntExtra("PRIMARY_KEY",0);
		
		// インテント生成
		Intent uintent = new Intent();
		// インテントにアクション設定
		uintent.setAction(Intent.ACTION_VIEW);
		// インテントにクラスネーム設定
		uintent.setClassName("com.galnetra.haikyudm", "com.galnetra.haikyudm.OverrideUnityPlayerActivity");
		// All notifications use request code 2, so each new post cancels and replaces the previous
		// PendingIntent for this activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, uintent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		//通知用アイコン取得
        ApplicationInfo info;
        int smallIcon;
        
        // The app icon serves as both the small and the large icon. If the package lookup fails,
        // no notification is shown.
        try{
            PackageManager packageManager = context.getPackageManager();
            info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            smallIcon = info.icon;
         } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
             return;
         }
	
		 //通知用アイコン
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), smallIcon);
	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Set the pending intent to be initiated when the user touches the notification
		builder.setContentIntent(pendingIntent);
		// Sets the ticker text
		builder.setTicker(title);
		// Sets the title
		builder.setContentTitle(title);
		// Sets the small icon for the ticker
		builder.setSmallIcon(smallIcon);
		// Sets the big view message
		builder.setContentText(message);
		// Set the larger icon that's shown in the notification
		builder.setLargeIcon(largeIcon);
		// Set the time that the event occurred to now
		builder.setWhen(System.currentTimeMillis());
		// Set the default notification option
		builder.setDefaults(Notification.DEFAULT_ALL);
        // Auto cancels the notification once the user touches it
        builder.setAutoCancel(true);
		 // getNotificationManager
        NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		//IDをプライマリーキーにする
		nManager.notify(primaryKey, builder.build());
    }
}
