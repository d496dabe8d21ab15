package com.tellaren.gosmartocr_pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host: launches the launcher activity (AHome) under Robolectric, prints
 * each screen, and goes through the steps given in -Dapp.steps, separated by ';': a label clicks
 * the view that reads it, "Hint=text" types into the field with that hint (for example
 * "Text Mining;Text=Alice met Bob.;Text Mining Options;Extract Entities"). Run by the README's
 * start command, not by `mvn test`.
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
			System.out.println("> " + step);
			String label = step.split("=", 2)[0];
			Dialog dialog = ShadowDialog.getLatestDialog();
			View target = dialog != null && dialog.isShowing() ? Screens.find(dialog.getWindow().getDecorView(), label) : null;
			if (target == null) {
				target = Screens.find(screen.getWindow().getDecorView(), label);
			}
			if (target == null) {
				System.out.println("  nothing reads \"" + label + "\" here");
				break;
			}
			for (View item = target; item.getParent() instanceof View; item = (View) item.getParent()) {
				if (item.getParent() instanceof AdapterView) {
					target = item;
					break;
				}
			}
			if (step.contains("=")) {
				((TextView) target).setText(step.substring(label.length() + 1));
			} else if (target.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) target.getParent();
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
			} else {
				target.performClick();
			}
			Screens.idle();
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
			}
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
