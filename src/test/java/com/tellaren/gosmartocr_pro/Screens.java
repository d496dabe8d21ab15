package com.tellaren.gosmartocr_pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** What the tests do as a user does it: inputs, dialogs, buttons found by their text. */
final class Screens {

	/** Copies a test input into the app's cache folder and returns that file. */
	static File input(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (InputStream in = Screens.class.getResourceAsStream("/input/" + name)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the screen waits for a service. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(100);
		}
		idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String dialogTitle() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	static String dialogMessage() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Presses one of the latest dialog's buttons (DialogInterface.BUTTON_POSITIVE, ...). */
	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	static void pressYes() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Clicks the view whose text, hint or image button's description is the given one. */
	static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertTrue("no view reads " + text, view != null);
		view.performClick();
		idle();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
				|| text.equals(String.valueOf(((TextView) view).getHint())))
				|| text.equals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
