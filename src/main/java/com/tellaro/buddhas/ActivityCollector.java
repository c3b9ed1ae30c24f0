package com.tellaro.buddhas;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities now alive, in the order they were created. BaseActivity adds each in onCreate
 * and removes it in onDestroy.
 */
public class ActivityCollector {
	private static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}
}
