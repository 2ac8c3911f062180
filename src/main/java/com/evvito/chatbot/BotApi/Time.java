package com.evvito.chatbot.BotApi;

import java.util.Calendar;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

/**
 * Script-facing "Time" object of IceBlock.js bots: the parts of the date and time now. Months
 * count from 1, days of the week from 0 (Sunday) as in JavaScript.
 */
public class Time extends ScriptableObject {

	@Override public String getClassName() {
		return "Time";
	}
	@JSStaticFunction public static int getYear(){
		// Each call reads the clock again, so calls made across a minute boundary can disagree.
		return Calendar.getInstance().get(Calendar.YEAR);
	}
	@JSStaticFunction public static int getMonth(){
		// Calendar.MONTH counts from 0, so January (0) becomes 1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}
	@JSStaticFunction public static int getDate(){
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	@JSStaticFunction public static int getDay(){
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives 0 to 6.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}
	@JSStaticFunction public static int getHour(){
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
	@JSStaticFunction public static int getMinute(){
		return Calendar.getInstance().get(Calendar.MINUTE);
	}
	@JSStaticFunction public static int getSecond(){
		return Calendar.getInstance().get(Calendar.SECOND);
	}
}
