/*
 * Schedules, replaces or clears one wake-up alarm that broadcasts the
 * "com.zenletor.songtaste.autoclose" action after the delay in milliseconds given in the start
 * intent's "time" extra. Each start first cancels any earlier alarm, a missing or zero delay only
 * cancels, and destroying the service cancels it too.
 */
package com.zenletor.songtaste.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class AutoCloseService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
		long delayMillis=0L;
		if(intent!=null)
			delayMillis=intent.getLongExtra("time", 0L);
		long triggerAtTime=SystemClock.elapsedRealtime()+delayMillis;
		Intent i=new Intent("com.zenletor.songtaste.autoclose");
		// The same action and request code 0 give a matching PendingIntent, so the cancel below
		// finds the alarm set by an earlier start.
		PendingIntent pi=PendingIntent.getBroadcast(this, 0, i, 0);
		if(pi!=null)
			alarmManager.cancel(pi);
		// With "time" set to 60000, the broadcast fires 60 seconds of elapsed time later, and the
		// phone wakes from sleep for it.
		if(delayMillis>0)
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
		Intent i=new Intent("com.zenletor.songtaste.autoclose");
		PendingIntent pi=PendingIntent.getBroadcast(this, 0, i, 0);
		if(pi!=null)
			alarmManager.cancel(pi);
	}
}
