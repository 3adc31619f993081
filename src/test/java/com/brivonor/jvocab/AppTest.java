package com.brivonor.jvocab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonor.jvocab.activities.JVMain;
import com.brivonor.jvocab.model.TestManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: each starts like a new app start, with the TestManager singleton
 * cleared, and walks between screens the way Android does when a user taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The quiz's answer buttons, in screen order. */
	protected static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
			R.id.button6};

	protected Application app;

	@Before
	public void newAppStart() throws Exception {
		app = RuntimeEnvironment.getApplication();
		restartApp();
	}

	/** A new start of the app process: the singleton goes, the database file stays. */
	protected static void restartApp() throws Exception {
		Field instance = TestManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected static ActivityController<JVMain> launchMain() {
		return Robolectric.buildActivity(JVMain.class).setup();
	}

	/** Opens the activity that the screen below last started, as Android would. */
	protected static <T extends Activity> ActivityController<T> open(ActivityController<?> below, Class<T> type) {
		Intent intent = shadowOf(below.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		below.pause();
		ActivityController<T> top = Robolectric.buildActivity(type, intent).setup();
		below.stop();
		return top;
	}

	/** Leaves the top screen and comes back to the one below it. */
	protected static void back(ActivityController<?> top, ActivityController<?> below) {
		top.pause();
		below.restart().resume();
		top.stop().destroy();
		idle(0);
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static ListView list(Activity activity) {
		return activity.findViewById(R.id.list);
	}

	protected static void tapRow(ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle(0);
	}

	/** The sum of an expression over a lesson's table in the app's database. */
	protected long sum(String table, String expression) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("jvocab.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT SUM(" + expression + ") FROM " + table, null);
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		cursor.close();
		db.close();
		return result;
	}

	/** The drawable resource that a row's icon shows. */
	protected static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	protected static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Every visible text in a view tree, joined with " | ". */
	protected static String texts(View view) {
		StringBuilder line = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			line.append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = texts(((ViewGroup) view).getChildAt(i));
				if (child.length() > 0)
					line.append(line.length() > 0 ? " | " : "").append(child);
			}
		return line.toString();
	}
}
