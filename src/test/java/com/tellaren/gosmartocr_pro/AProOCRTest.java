package com.tellaren.gosmartocr_pro;

import static com.tellaren.gosmartocr_pro.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** OCR, from the screen AHome opens, against the OCR service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AProOCRTest {

	@After
	public void restoreService() {
		System.clearProperty("ocr.service.url");
	}

	private AProOCR ocr;

	private AProOCR openFromHome() {
		AHome home = Robolectric.buildActivity(AHome.class).setup().get();
		home.findViewById(R.id.ocrButton).performClick();
		ocr = Robolectric.buildActivity(AProOCR.class, shadowOf(home).getNextStartedActivity()).setup().get();
		return ocr;
	}

	private void pickFromGallery(File image, int cropAnswer) {
		ocr.findViewById(R.id.openGallery).performClick();
		IntentForResult pick = shadowOf(ocr).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(ocr).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals("Do you want to crop the image loaded?", dialogMessage());
		press(cropAnswer);
	}

	/** The crop activity that the screen started, saved with its whole-image rectangle. */
	private String cropAndSave() {
		IntentForResult request = shadowOf(ocr).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), request.intent.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, request.intent).setup().get();
		click(crop, "Save");
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(ocr).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		return request.intent.getStringExtra(CropImage.IMAGE_PATH);
	}

	private boolean imageShown() {
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) ocr.findViewById(R.id.selectedImage)).getDrawable();
		return shown != null && shown.getBitmap() != null;
	}

	/** Presses OCR and returns the result screen it opens. */
	private AProOCRResult performOcr() throws Exception {
		shadowOf(ocr).clearNextStartedActivities();
		ocr.findViewById(R.id.performOCR).performClick();
		waitFor(() -> shadowOf(ocr).peekNextStartedActivity() != null);
		Intent result = shadowOf(ocr).getNextStartedActivity();
		return Robolectric.buildActivity(AProOCRResult.class, result).setup().get();
	}

	private static int[] size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	@Test
	public void galleryImageWithoutCropIsShownAndRecognised() throws Exception {
		openFromHome();
		pickFromGallery(input("english.png"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(imageShown());
		assertEquals("Selected: english.png", text(ocr, R.id.imageName));
		assertEquals("Printed words here", text(performOcr(), R.id.ocrResult_view));
	}

	@Test
	public void galleryImageCroppedIsShownWithItsName() throws Exception {
		openFromHome();
		File image = input("english.png");
		pickFromGallery(image, DialogInterface.BUTTON_POSITIVE);
		assertEquals(image.getPath(), cropAndSave());
		assertTrue(imageShown());
		assertEquals("Selected: english.png", text(ocr, R.id.imageName));
	}

	@Test
	public void sharedImageGoesToCroppingThenShows() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(input("english.png")));
		ocr = Robolectric.buildActivity(AProOCR.class, send).setup().get();
		cropAndSave();
		assertTrue(imageShown());
		assertEquals("Printed words here", text(performOcr(), R.id.ocrResult_view));
	}

	@Test
	public void sharedImageFromAProviderWithoutItsPathUsesTheUriPath() {
		ShadowContentResolver.registerProviderInternal("photos", new InternalStorageContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return new MatrixCursor(new String[] { "_display_name" });
			}
		});
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/7"));
		ocr = Robolectric.buildActivity(AProOCR.class, send).setup().get();
		assertEquals("/7", shadowOf(ocr).getNextStartedActivityForResult().intent.getStringExtra(CropImage.IMAGE_PATH));
	}

	/** The camera writes where EXTRA_OUTPUT points; the photo is cropped, shown, and rotation turns the uploaded file. */
	private void takePhoto(String expectedPath) throws Exception {
		ocr.findViewById(R.id.useCamera).performClick();
		IntentForResult capture = shadowOf(ocr).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream camera = ocr.getContentResolver().openOutputStream(output)) {
			camera.write(Files.readAllBytes(input("english.png").toPath()));
		}
		shadowOf(ocr).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(expectedPath, cropAndSave());
		assertTrue(imageShown());

		ocr.findViewById(R.id.rotateCW).performClick();
		assertEquals(160, size(expectedPath)[0]);
		assertEquals(700, size(expectedPath)[1]);
		ocr.findViewById(R.id.rotateCCW).performClick();
		assertEquals("Printed words here", text(performOcr(), R.id.ocrResult_view));
	}

	@Test
	public void cameraPhotoOnExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openFromHome();
		takePhoto(new File(Environment.getExternalStorageDirectory(), AProOCR.TEMP_PHOTO_FILE_NAME).getPath());
	}

	@Test
	public void cameraPhotoThroughTheProviderWithoutExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		openFromHome();
		takePhoto(new File(ocr.getFilesDir(), AProOCR.TEMP_PHOTO_FILE_NAME).getPath());
	}

	private void pickFile(File file) {
		ocr.findViewById(R.id.loadPDF).performClick();
		IntentForResult chooser = shadowOf(ocr).getNextStartedActivityForResult();
		Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
		shadowOf(ocr).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void pdfThroughTheFileChooserIsRecognised() throws Exception {
		openFromHome();
		File pdf = input("document.pdf");
		pickFile(pdf);
		assertEquals("Selected: " + pdf.getPath(), text(ocr, R.id.imageName));
		assertTrue(imageShown());
		assertEquals("Portable Document", text(performOcr(), R.id.ocrResult_view));
	}

	@Test
	public void nonPdfIsRefusedAndRotationNeedsAnImage() throws Exception {
		openFromHome();
		pickFile(input("notes.txt"));
		assertEquals("Wrong file selected! Please select pdf file only.", ShadowToast.getTextOfLatestToast());
		ocr.findViewById(R.id.rotateCW).performClick();
		assertEquals("No Image Loaded!", dialogTitle());
		ocr.findViewById(R.id.performOCR).performClick();
		assertEquals("No Image Loaded!", dialogTitle());
		pickFile(input("document.pdf"));
		ocr.findViewById(R.id.rotateCCW).performClick();
		assertEquals("No Image Loaded!", dialogTitle());
	}

	@Test
	public void galleryRotationTurnsShownImageAndUploadedFile() throws Exception {
		openFromHome();
		File image = input("english.png");
		pickFromGallery(image, DialogInterface.BUTTON_NEGATIVE);
		ocr.findViewById(R.id.useCamera).performClick();
		ocr.findViewById(R.id.rotateCCW).performClick();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) ocr.findViewById(R.id.selectedImage)).getDrawable();
		assertEquals(160, shown.getBitmap().getWidth());
		assertEquals(700, size(image.getPath())[0]);
		assertEquals(160, size(new File(ocr.getFilesDir(), AProOCR.TEMP_PHOTO_FILE_NAME).getPath())[0]);
		assertTrue(!"Printed words here".equals(text(performOcr(), R.id.ocrResult_view)));
	}

	@Test
	public void chosenLanguageIsRememberedAndSent() throws Exception {
		openFromHome();
		ocr.findViewById(R.id.settings).performClick();
		shadowOf(dialog()).clickOnItem(12);
		assertEquals("Language = German", ShadowToast.getTextOfLatestToast());
		pickFromGallery(input("german.png"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Die große Straße", text(performOcr(), R.id.ocrResult_view));

		openFromHome().findViewById(R.id.settings).performClick();
		assertEquals(12, dialog().getListView().getCheckedItemPosition());
		pressYes();
		pickFromGallery(input("german.png"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Die große Straße", text(performOcr(), R.id.ocrResult_view));
	}

	@Test
	public void serviceDownShowsTheAlert() throws Exception {
		System.setProperty("ocr.service.url", "http://localhost:1/ocr");
		openFromHome();
		pickFromGallery(input("english.png"), DialogInterface.BUTTON_NEGATIVE);
		shadowOf(ocr).clearNextStartedActivities();
		ocr.findViewById(R.id.performOCR).performClick();
		waitFor(() -> "Error!".equals(dialogTitle()));
		assertEquals("Failed connecting to the server. Please try again later", dialogMessage());
		assertNull(shadowOf(ocr).getNextStartedActivity());
	}

	@Test
	public void emptyResultShowsTipsWhoseOkClosesTheResult() throws Exception {
		openFromHome();
		pickFromGallery(input("blank.png"), DialogInterface.BUTTON_NEGATIVE);
		AProOCRResult result = performOcr();
		assertEquals("OCR Result: Tips & Tricks", dialogTitle());
		pressYes();
		assertTrue(result.isFinishing());
	}

	@Test
	public void resultScreenActions() throws Exception {
		Intent show = new Intent().putExtra("ocrResult", "Visit www.example.com today");
		AProOCRResult result = Robolectric.buildActivity(AProOCRResult.class, show).setup().get();
		ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);

		result.findViewById(R.id.copyOCRText).performClick();
		assertEquals("Visit www.example.com today", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		result.findViewById(R.id.shareOCRText).performClick();
		Intent chooser = shadowOf(result).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Visit www.example.com today", share.getStringExtra(Intent.EXTRA_TEXT));

		result.findViewById(R.id.searchOCRText).performClick();
		Intent search = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("Visit www.example.com today", search.getStringExtra("query"));

		result.findViewById(R.id.editorButton).performClick();
		assertEquals(AWordEditor.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

		result.findViewById(R.id.textminingButton).performClick();
		ATextMining mining = Robolectric.buildActivity(ATextMining.class, shadowOf(result).getNextStartedActivity()).setup().get();
		assertEquals("Text contains URL", dialogTitle());
		pressYes();
		assertEquals("Visit www.example.com today", text(mining, R.id.entry));

		result.findViewById(R.id.ocrButton).performClick();
		assertEquals(AProOCR.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());
	}

	@Test
	public void homeAndRefreshMenus() {
		openFromHome();
		shadowOf(ocr).clickMenuItem(android.view.Menu.FIRST + 1);
		assertEquals(AProOCR.class.getName(), shadowOf(ocr).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ocr.isFinishing());
		shadowOf(openFromHome()).clickMenuItem(android.view.Menu.FIRST);
		assertEquals(AHome.class.getName(), shadowOf(ocr).getNextStartedActivity().getComponent().getClassName());

		AProOCRResult result = Robolectric.buildActivity(AProOCRResult.class, new Intent().putExtra("ocrResult", "x")).setup().get();
		shadowOf(result).clickMenuItem(android.view.Menu.FIRST);
		Intent home = shadowOf(result).getNextStartedActivity();
		assertEquals(AHome.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(result.isFinishing());
	}
}
