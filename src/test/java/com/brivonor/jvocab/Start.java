package com.brivonor.jvocab;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a launcher does, with Robolectric as its Android host, and prints what the
 * lesson list shows. Not part of the test run: the README's start command runs it.
 */
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		String launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println(activity.getTitle());
		ListView lessons = list(activity);
		for (int i = 0; i < lessons.getChildCount(); i++)
			System.out.println(texts(lessons.getChildAt(i)));
	}
}
