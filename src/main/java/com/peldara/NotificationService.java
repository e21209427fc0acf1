/*
 * Background service that checks hourly whether a day has passed since the last stored update time
 * and, if so, asks the database for new facts and posts a notification leading to the list of new
 * facts. onStartCommand opens the database and starts the timer; the timer task calls checkTime
 * and then sendNotification, both sharing currentTime and the "Last time updated" default
 * preference.
 */
package com.peldara;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {
	Timer myTimer;
	DataBase db;
	boolean sendNotification = false;
	Time currentTime;

	NotificationManager nm;

	@Override
	public void onCreate() {
		super.onCreate();

		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		currentTime = new Time();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A later start command replaces the running timer and database instead of adding others.
		if(myTimer != null) myTimer.cancel();
		if(db != null) db.close();
		db = new DataBase(this);
		// Initialize database for having an access to it.
		try {
			db.createDataBase();
			db.openDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		myTimer = new Timer();
		// Runs on the Timer's own thread: first right away, then every 1000 * 60 * 60 = 3,600,000
		// ms.
		myTimer.schedule(new TimerTask() {		
			@Override
			public void run() {
				sendNotification = checkTime();
				if(sendNotification == true){
					sendNotification();

				}				
			}
		}, 0L, 1000 * 60 * 60 );

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		myTimer.cancel();
		db.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean checkTime(){
		boolean result = false;
		currentTime.setToNow();
		long time = getTime();
		// A stored value of 0 means no time is saved yet; the first check only stores the current
		// time, so the first notification comes at least a day later.
		if(time == 0) saveTime(currentTime.toMillis(true));
		else if(currentTime.toMillis(true) - time > 1000 * 60 * 60 * 24) result = true;
		return result;
	}

	private void sendNotification(){
		currentTime.setToNow();
		// The stored time is updated whether or not facts were added, so the next attempt waits
		// another day.
		boolean result = db.addAvailableFacts(10, currentTime.toMillis(true));
		saveTime(System.currentTimeMillis());
		if(result){
			Intent notificationIntent = new Intent(this, ListActivity.class);
			// Opens ListActivity on its -3 view, which lists facts added in the last day.
			notificationIntent.putExtra("ID", -3);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NotificationCompat.Builder nb = 
					new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(true)
					.setTicker(getResources().getString(R.string.new_fact_notification))
					.setContentText(getResources().getString(R.string.new_fact_notification))
					.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
					.setWhen(System.currentTimeMillis())
					.setContentTitle(getResources().getString(R.string.app_name))
					.setDefaults(Notification.DEFAULT_ALL);

			Notification n = nb.getNotification();			
			// A fixed id of 0 makes each new notification replace the previous one.
			nm.notify(0, n);
		}
	}

	private long getTime(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		currentTime.setToNow();
		return settings.getLong("Last time updated", 0);
	}
	private void saveTime(long time){
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = shared.edit();
		editor.putLong("Last time updated", time);
		editor.commit();
	}
}
