/*
 * Starts the main screen, checks the built-in lesson list, then follows each options-menu entry:
 * quiz options, about and the PDF link. The options test changes a preference, goes back to the
 * list and opens a quiz. This checks that the stored value reaches the quiz layout.
 */
package com.brivonor.jvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonor.jvocab.activities.JVAbout;
import com.brivonor.jvocab.activities.JVMain;
import com.brivonor.jvocab.activities.JVOptions;
import com.brivonor.jvocab.activities.JVQuiz;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 7, 8 and 9: the lesson list and what its options menu opens. */
public class MainScreenTest extends AppTest {
	@Test
	public void lessonListShowsEveryBuiltInLesson() {
		ListView list = list(launchMain().get());
		// Two lessons come from the built-in resource. Each row shows a name and a description,
		// and an untouched lesson reads 0.00 % with no icon.
		assertEquals(2, list.getCount());
		assertEquals("Everyday words", text(list.getChildAt(0), R.id.name));
		assertEquals("Food, drink and home", text(list.getChildAt(0), R.id.description));
		assertEquals("0.00 %", text(list.getChildAt(0), R.id.percent));
		assertEquals(R.drawable.icon_none, icon(list.getChildAt(0)));
		assertEquals("Nature", text(list.getChildAt(1), R.id.name));
		assertEquals("Weather, plants and animals", text(list.getChildAt(1), R.id.description));
	}

	@Test
	public void optionsShowTheQuizSettingsAndFourVariantsGiveFourButtons() {
		ActivityController<JVMain> main = launchMain();
		assertTrue(shadowOf(main.get()).clickMenuItem(R.id.options));
		ActivityController<JVOptions> options = open(main, JVOptions.class);
		PreferenceScreen screen = options.get().getPreferenceScreen();
		// Four preferences in all: the loop finds three by key, and the fourth is the variant
		// count, a ListPreference that defaults to 6.
		assertEquals(4, screen.getPreferenceCount());
		for (int key : new int[] {R.string.optionRandom, R.string.optionRepeats, R.string.optionWindow})
			assertTrue(screen.findPreference(app.getString(key)) != null);
		ListPreference variants = (ListPreference) screen.findPreference(app.getString(R.string.optionVariants));
		assertEquals("6", variants.getValue());
		// The new value goes to the default shared preferences, so the quiz opened next is
		// expected to show only the first four answer buttons and leave the other two gone.
		variants.setValue("4");
		back(options, main);

		tapRow(list(main.get()), 0);
		JVQuiz quiz = open(main, JVQuiz.class).get();
		for (int i = 0; i < BUTTONS.length; i++)
			assertEquals(i < 4 ? View.VISIBLE : View.GONE, quiz.findViewById(BUTTONS[i]).getVisibility());
	}

	@Test
	public void aboutShowsVersionAndLinkAndCloseOnTap() {
		ActivityController<JVMain> main = launchMain();
		shadowOf(main.get()).clickMenuItem(R.id.about);
		JVAbout about = open(main, JVAbout.class).get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		CharSequence author = ((TextView) about.findViewById(R.id.author)).getText();
		URLSpan[] links = ((Spanned) author).getSpans(0, author.length(), URLSpan.class);
		assertEquals("http://www.studyapp.example", links[0].getURL());
		// A tap anywhere on the about content finishes the activity.
		about.findViewById(android.R.id.content).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void downloadPdfOpensTheUrl() {
		JVMain main = launchMain().get();
		shadowOf(main).clickMenuItem(R.id.downloadPdf);
		// The menu entry starts a view intent for the page with a pdf fragment rather than another
		// screen of the app.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.studyapp.example#pdf", intent.getDataString());
	}
}
