package com.tellaren.gosmartocr_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static com.tellaren.gosmartocr_pro.Screens.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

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

	@Test
	public void infoCollectorSavesThePastedNoteAndHandsItToTextMining() throws Exception {
		AHome home = Robolectric.buildActivity(AHome.class).setup().get();
		home.findViewById(R.id.editorButton).performClick();
		AWordEditor editor = Robolectric.buildActivity(AWordEditor.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("OCR", "Alice met Bob in Berlin."));
		EditText note = (EditText) editor.findViewById(R.id.note);
		note.onTextContextMenuItem(android.R.id.paste);

		editor.findViewById(R.id.save).performClick();
		pressYes();
		assertEquals("Please enter a file name", ShadowToast.getTextOfLatestToast());

		editor.findViewById(R.id.save).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("meeting.txt");
		pressYes();
		File saved = new File(Environment.getExternalStorageDirectory(), "meeting.txt");
		assertEquals("Saved to " + saved.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals("Alice met Bob in Berlin.", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		editor.findViewById(R.id.textminingButton).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		ATextMining mining = Robolectric.buildActivity(ATextMining.class, next).setup().get();
		assertEquals("Alice met Bob in Berlin.", text(mining, R.id.richText));
	}
}
