/*
 * Schedules, cancels and shows local notifications. register sets a wake-up alarm that later
 * broadcasts back to this same receiver class, and cancel rebuilds a matching PendingIntent to
 * remove the alarm. onReceive reads the message and id carried in the intent and posts a
 * notification only while MainActivity.isForeground is false. Both static methods need
 * MainActivity.getInstance() to return a live Context.
 */
package jp.co.misarel.unity_plugins;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class NotificationUtils extends BroadcastReceiver{

  // 通知を登録
  public static void register(String message_body,int unix_time,int id){

    Context context = MainActivity.getInstance();
    Intent intent = new Intent(context,NotificationUtils.class);
    // The id is stored under an empty-string extra key, and onReceive reads it back with that same
    // key.
    intent.putExtra("",id);
    intent.putExtra("message",message_body);

    // The id doubles as the request code, so each id owns its own alarm; FLAG_UPDATE_CURRENT
    // replaces the message of an existing alarm with the same id.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,id,intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // unix_time is in seconds; multiplying by 1000L does the math in long, because 1,700,000,000 ×
    // 1000 would overflow an int.
    alarmManager.set(AlarmManager.RTC_WAKEUP,unix_time * 1000L,pendingIntent);
  }

  // 通知のキャンセル
  public static void cancel(int id){
    Context context = MainActivity.getInstance();
    Intent intent = new Intent(context,NotificationUtils.class);
    intent.putExtra("",id);
    // AlarmManager matches on the intent's component and request code, not its extras, so this
    // rebuilt intent finds the alarm that register set for the same id.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,id,intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(pendingIntent);
  }


  /**
   * Runs when an alarm fires; while the app is in the foreground, the broadcast is dropped with no
   * notification.
   */
  @Override
  public void onReceive(final Context context, final Intent intent) {
        // 通知表示
        // intentからメッセージとIDを取得する
          if(!MainActivity.isForeground){ // フォアグラウンドでない時だけ

            String message_body = intent.getStringExtra("message");
            // Falls back to 0 when the intent carries no id.
            int id = intent.getIntExtra("", 0);
            // Posting later with the same id replaces any notification already shown with that id.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // 通知タップ時のintentを作成
            PendingIntent contentIntent = PendingIntent.getActivity(context,0,new Intent(context,MainActivity.class),0);
            Resources resources = context.getResources();
            // Icon and title are looked up by resource name at runtime; getIdentifier returns 0
            // when a name is absent.
            int appImage = resources.getIdentifier("app_icon", "drawable", context.getPackageName());
            int nameId = resources.getIdentifier("app_name", "string", context.getPackageName());
            // Uses the app_name string as the notification title.
            String title = context.getString(nameId);

            // 通知音を設定
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // 通知の生成
            Notification.Builder mBuilder = new Notification.Builder(context)
              .setSmallIcon(appImage)// アイコンの指定
              .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appImage))// アイコンの指定
              .setContentTitle(title) // メッセージタイトルの設定
              .setWhen(System.currentTimeMillis()) // 通知時間の設定
              .setAutoCancel(true) // 通知領域から削除
              .setSound(sound)  // 通知音の設定
              .setContentText(message_body)  // メッセージ本文の設定
              .setContentIntent(contentIntent); // 通知タップ時の処理指定

            // Androidのバージョンが5以上の場合はステータスアイコンを使う
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Android 5 and above, the small icon is replaced by the status_icon drawable.
                int smallAppImage = resources.getIdentifier("status_icon", "drawable", context.getPackageName());
                mBuilder.setSmallIcon(smallAppImage);
            }

            // BigTextStyleを使った通知全文の表示対応
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Constructing the style with the builder attaches it, so the full message shows
                // when expanded.
                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(mBuilder);
                bigTextStyle.bigText(message_body).setBigContentTitle(title);
            }

            // Androidのバージョンが8以上の場合はnotificationChannelIdを設定する
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and above, the notification names its channel by this id.
                mBuilder.setChannelId("jp_co_misarel_boys");
            }

            // 通知の生成
            Notification notification = mBuilder.build();

            // 通知の発行
            mNotificationManager.notify(id, notification);
          }
    }
}
