package com.tellaren.gosmartocr_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AHomeTest {

	@Test
	public void launcherOpensHomeAndItsButtonsOpenTheScreens() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.tellaren.gosmartocr_pro");
		assertEquals(AHome.class.getName(), launch.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(AHome.class, launch).setup().get();

		int[] buttons = { R.id.ocrButton, R.id.textminingButton, R.id.editorButton };
		Class<?>[] screens = { AProOCR.class, ATextMining.class, AWordEditor.class };
		int[] views = { R.id.selectedImage, R.id.TextView01, R.id.note };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
			assertNotNull(screen.findViewById(views[i]));
		}
	}
}
