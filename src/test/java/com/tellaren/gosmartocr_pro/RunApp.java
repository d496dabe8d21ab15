package com.tellaren.gosmartocr_pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app in its host: launches the launcher activity (AHome) under Robolectric, or with
 * -Dapp.share=path the activity that takes another app's shared file, prints each screen, and
 * goes through the steps given in -Dapp.steps, separated by ';': a label clicks the view that
 * reads it, "Hint=text" types into the field with that hint, "Paste=Hint" pastes the clipboard
 * into it, "File=path" answers the screen's request to another app (gallery, camera, file
 * chooser) with that file, "Menu" (or "More options") shows the options menu, whose items a label
 * then selects, and "Turn" turns the device. It also does the rest of the host's part: a screen
 * started for a result hands it back when it finishes, and a progress dialog is waited out. Run
 * by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	private ActivityController<? extends Activity> controller;
	/** The screens waiting for a result, the latest first. */
	private final Deque<ActivityController<? extends Activity>> callers = new ArrayDeque<>();
	/** The latest dialog before the current screen started: another screen's, not shown over it. */
	private Dialog covered;
	/** The current screen's options menu while it shows. */
	private RoboMenu menu;
	/** The current screen's request for a result from an app that isn't here. */
	private IntentForResult outside;

	@Test
	public void start() throws Exception {
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launch = packages.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		String share = System.getProperty("app.share");
		if (share != null) {
			launch = new Intent(Intent.ACTION_SEND).setType(URLConnection.guessContentTypeFromName(share))
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
			launch.setClassName(RuntimeEnvironment.getApplication(), packages.resolveActivity(launch, 0).activityInfo.name);
		}
		start(launch);
		follow();
		for (String step : System.getProperty("app.steps", "").split(";")) {
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			String label = step.split("=", 2)[0];
			String value = step.contains("=") ? step.substring(label.length() + 1) : null;
			if (label.equals("File") && outside != null) {
				answer(new File(value).getAbsoluteFile());
				follow();
				continue;
			}
			MenuItem chosen = menu != null ? menu.findMenuItem(label) : null;
			menu = null;
			if (chosen != null) {
				screen().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
				follow();
				continue;
			}
			if (label.equals("Menu") || label.equals("More options") && Screens.find(screen().getWindow().getDecorView(), label) != null) {
				menu = new RoboMenu(screen());
				screen().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
				screen().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
				System.out.println("  -- menu");
				for (int i = 0; i < menu.size(); i++) {
					System.out.println("  " + menu.getItem(i).getTitle());
				}
				continue;
			}
			if (label.equals("Turn")) {
				// Calls onConfigurationChanged where the screen's manifest entry declares the change,
				// else recreates the screen with its saved state; the old window's dialogs close then.
				boolean land = screen().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
				Dialog before = ShadowDialog.getLatestDialog();
				Activity turning = screen();
				covered = controller.configurationChange().get() != turning ? before : covered;
				follow();
				continue;
			}
			boolean paste = label.equals("Paste") && value != null;
			if (paste) {
				label = value;
			}
			View target = dialog() != null ? Screens.find(dialog().getWindow().getDecorView(), label) : null;
			if (target == null) {
				target = Screens.find(screen().getWindow().getDecorView(), label);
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
			if (paste) {
				((TextView) target).onTextContextMenuItem(android.R.id.paste);
			} else if (value != null) {
				((TextView) target).setText(value);
			} else if (target.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) target.getParent();
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
			} else {
				target.performClick();
			}
			follow();
		}
	}

	/** Gives the file to the outside request: the camera writes it where EXTRA_OUTPUT points, a picker returns its URI. */
	private void answer(File file) throws Exception {
		Intent data = null;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(outside.intent.getAction())) {
			try (OutputStream camera = screen().getContentResolver().openOutputStream(outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
				Files.copy(file.toPath(), camera);
			}
		} else {
			data = new Intent().setData(Uri.fromFile(file));
		}
		shadowOf(screen()).receiveResult(outside.intent, Activity.RESULT_OK, data);
		outside = null;
	}

	/** After the app acted: waits out a progress dialog, then follows what the screen started or finished, and prints it. */
	private void follow() throws Exception {
		Screens.idle();
		for (int i = 0; i < 1200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(100);
			Screens.idle();
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		IntentForResult request = shadowOf(screen()).getNextStartedActivityForResult();
		Intent next = request != null ? request.intent : shadowOf(screen()).getNextStartedActivity();
		shadowOf(screen()).clearNextStartedActivities();
		if (next != null && next.getComponent() != null) {
			if (request != null) {
				callers.push(controller);
			}
			start(next);
			follow();
		} else if (next == null && screen().isFinishing() && !callers.isEmpty()) {
			Activity finished = screen();
			controller = callers.pop();
			// The finished screen's own intent is the request that started it.
			shadowOf(screen()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			follow();
		} else {
			if (next != null) {
				outside = request;
				Intent chosen = next.getParcelableExtra(Intent.EXTRA_INTENT);
				Intent shown = chosen != null ? chosen : next;
				String text = shown.getStringExtra(Intent.EXTRA_TEXT) != null ? shown.getStringExtra(Intent.EXTRA_TEXT)
						: shown.getStringExtra(SearchManager.QUERY) != null ? shown.getStringExtra(SearchManager.QUERY)
						: shown.getDataString() != null ? shown.getDataString() : shown.getType() != null ? shown.getType() : "";
				System.out.println("  another app: " + shown.getAction() + " " + text);
			}
			show();
		}
	}

	private void start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		covered = ShadowDialog.getLatestDialog();
		controller = Robolectric.buildActivity(type, intent).setup();
	}

	private Activity screen() {
		return controller.get();
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog != covered ? dialog : null;
	}

	private void show() {
		System.out.println("== " + screen().getClass().getSimpleName());
		print(screen().getWindow().getDecorView());
		if (dialog() != null) {
			System.out.println("  -- dialog");
			print(dialog().getWindow().getDecorView());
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
