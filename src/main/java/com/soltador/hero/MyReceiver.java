/*
 * Turns a broadcast that carries notification extras into a HeroAlarmManager.doNotify call with
 * the package name, ticker, title and text.
 */
package com.soltador.hero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.soltador.hero.sdk.HeroAlarmManager;

/**
 * 通知栏推送消息广播接收
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("armManager MyReceiver" , "armManager 3 ");

		// A broadcast with no intent or no extras is dropped.
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		int flag = bundle.getInt("flag");
		// A missing key gives a null string, which is passed to doNotify as it is.
		String packageName = bundle.getString("packageName");
		String tickerText = bundle.getString("ticker");
		String title = bundle.getString("title");
		String text = bundle.getString("text");

		HeroAlarmManager.doNotify(context, packageName,tickerText,title,text);
	}


}
