package com.tellaren.gosmartocr_pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: launches the launcher activity (AHome) under Robolectric, prints
 * each screen, and clicks through the labels given in -Dapp.steps, separated by ';'
 * (for example "Text Mining;OCR;No"). Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = start(launch);
		for (String step : System.getProperty("app.steps", "").split(";")) {
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> click " + step);
			Dialog dialog = ShadowDialog.getLatestDialog();
			View target = dialog != null && dialog.isShowing() ? Screens.find(dialog.getWindow().getDecorView(), step) : null;
			if (target == null) {
				target = Screens.find(screen.getWindow().getDecorView(), step);
			}
			if (target == null) {
				System.out.println("  nothing reads \"" + step + "\" here");
				break;
			}
			target.performClick();
			Screens.idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = start(next);
			} else {
				show(screen);
			}
		}
	}

	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		show(screen);
		return screen;
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  -- dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageButton) {
			System.out.println("  ImageButton: " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
