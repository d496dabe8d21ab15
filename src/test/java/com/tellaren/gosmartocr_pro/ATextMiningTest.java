package com.tellaren.gosmartocr_pro;

import static com.tellaren.gosmartocr_pro.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Text mining, from the screen AHome opens, against the text-mining service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ATextMiningTest {

	static final String NEWS = "Alice Walker praised the wonderful new library in Berlin. "
			+ "Bob Stone criticised the terrible traffic in Berlin. "
			+ "The new library opened on Monday, and Alice Walker was delighted.";
	static final String PAGE = "<html><head><title>Town news</title><script>var hidden = 1;</script></head><body>"
			+ "<h1>Town news</h1><p>Alice Walker praised the wonderful new library in Berlin.</p>"
			+ "<p>Bob Stone criticised the terrible traffic in Berlin.</p>"
			+ "<p>The new library opened on Monday, and Alice Walker was delighted.</p></body></html>";

	private ActivityController<ATextMining> controller;
	private ATextMining mining;
	private HttpServer site;

	@Before
	public void openFromHome() throws Exception {
		ATextMining.allowOCR = false;
		ATextMining.allowInfoCollector = false;
		AHome home = Robolectric.buildActivity(AHome.class).setup().get();
		home.findViewById(R.id.textminingButton).performClick();
		controller = Robolectric.buildActivity(ATextMining.class, shadowOf(home).getNextStartedActivity()).setup();
		mining = controller.get();
	}

	@After
	public void stop() {
		System.clearProperty("textmining.service.url");
		if (site != null) {
			site.stop(0);
		}
	}

	/** Serves PAGE on this machine and returns its address. */
	private String servePage() throws Exception {
		site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		site.createContext("/news.html", exchange -> {
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.start();
		return "http://localhost:" + site.getAddress().getPort() + "/news.html";
	}

	/** Presses the button that opens a menu, then chooses the item, as the context menu does. */
	private void select(int button, int item) {
		mining.findViewById(button).performClick();
		mining.onContextItemSelected(new RoboMenuItem(item));
	}

	private boolean busy() {
		return dialog() instanceof ProgressDialog && dialog().isShowing();
	}

	/** Selects the item, then waits while the service is called. */
	private void choose(int button, int item) throws InterruptedException {
		select(button, item);
		waitFor(() -> !busy());
	}

	private void assertResult(String type, String... lines) {
		assertEquals("Text Mining Successful", dialogTitle());
		assertEquals("Text Mining Result", text(mining, R.id.TextMiningTitle));
		assertEquals(type, text(mining, R.id.TextMiningType));
		assertEquals(View.VISIBLE, mining.findViewById(R.id.useResult).getVisibility());
		for (String line : lines) {
			assertTrue(line + " in " + text(mining, R.id.TextView01), text(mining, R.id.TextView01).contains("\n" + line));
		}
	}

	@Test
	public void webPageExtraction() throws Exception {
		((EditText) mining.findViewById(R.id.entry)).setText(servePage());
		choose(R.id.performTM, Menu.FIRST);
		assertResult("Text Extraction", "Town news. Alice Walker praised the wonderful new library in Berlin. Bob Stone");
		assertTrue(!text(mining, R.id.TextView01).contains("hidden"));
		choose(R.id.performTM, Menu.FIRST + 1);
		assertResult("Concept Extraction", "alice walker", "town news");
		choose(R.id.performTM, Menu.FIRST + 2);
		assertResult("Entities Extraction", "Alice Walker", "Berlin", "Bob Stone");
		choose(R.id.performTM, Menu.FIRST + 3);
		assertResult("Keyword Extraction", "alice", "library", "berlin");
		choose(R.id.performTM, Menu.FIRST + 4);
		assertResult("Sentiments Extraction", "Alice Walker (positive)", "Bob Stone (negative)", "Berlin (neutral)");
	}

	@Test
	public void textMiningOptions() throws Exception {
		((EditText) mining.findViewById(R.id.richText)).setText(NEWS);
		select(R.id.performTM_RT, Menu.FIRST + 1);
		assertTrue(busy());
		waitFor(() -> !busy());
		assertResult("Concept Extraction", "alice walker");
		choose(R.id.performTM_RT, Menu.FIRST + 2);
		assertResult("Entities Extraction", "Alice Walker", "Berlin", "Bob Stone", "Monday");
		choose(R.id.performTM_RT, Menu.FIRST + 3);
		assertResult("Keyword Extraction", "library", "berlin");
		choose(R.id.performTM_RT, Menu.FIRST + 4);
		assertResult("Sentiments Extraction", "Alice Walker (positive)", "Bob Stone (negative)");
	}

	@Test
	public void tooShortInputAsksForItAndServiceDownShowsTheServerError() throws Exception {
		((EditText) mining.findViewById(R.id.entry)).setText("http://a");
		choose(R.id.performTM, Menu.FIRST + 3);
		assertEquals("Text Mining Failed", dialogTitle());
		assertEquals("Enter an URL to analyze", dialogMessage());
		pressYes();

		((EditText) mining.findViewById(R.id.richText)).setText("");
		choose(R.id.performTM_RT, Menu.FIRST + 3);
		assertEquals("Enter some text to analyze", dialogMessage());
		pressYes();

		((EditText) mining.findViewById(R.id.richText)).setText(NEWS);
		mining.AlchemyAPI_Key = "";
		choose(R.id.performTM_RT, Menu.FIRST + 3);
		assertTrue(text(mining, R.id.TextView01).startsWith("Error loading AlchemyAPI."));
		mining.AlchemyAPI_Key = "YOUR_ALCHEMYAPI_KEY";

		System.setProperty("textmining.service.url", "http://localhost:1/calls");
		choose(R.id.performTM_RT, Menu.FIRST + 3);
		assertEquals("Failed connecting to the server! Please try again later", dialogMessage());
	}

	@Test
	public void useResultCopiesOrSavesThroughTheInfoCollector() throws Exception {
		((EditText) mining.findViewById(R.id.richText)).setText(NEWS);
		choose(R.id.performTM_RT, Menu.FIRST + 2);
		ClipboardManager clipboard = (ClipboardManager) mining.getSystemService(Context.CLIPBOARD_SERVICE);
		choose(R.id.useResult, Menu.FIRST + 6);
		assertEquals(text(mining, R.id.TextView01), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		clipboard.clearPrimaryClip();
		choose(R.id.useResult, Menu.FIRST + 7);
		assertEquals(text(mining, R.id.TextView01), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(AWordEditor.class.getName(), shadowOf(mining).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingForOcrAsksToSaveFirst() {
		mining.findViewById(R.id.ocrButton).performClick();
		assertEquals("There is Text Mining Result", dialogTitle());
		pressYes();
		assertEquals(AWordEditor.class.getName(), shadowOf(mining).getNextStartedActivity().getComponent().getClassName());

		mining.findViewById(R.id.ocrButton).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(AProOCR.class.getName(), shadowOf(mining).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mining.isFinishing());
	}

	@Test
	public void ocrTextFillsTheChosenField() {
		Intent plain = new Intent().putExtra("ocrResult", "Printed words here");
		AProOCRResult result = Robolectric.buildActivity(AProOCRResult.class, plain).setup().get();
		result.findViewById(R.id.textminingButton).performClick();
		mining = Robolectric.buildActivity(ATextMining.class, shadowOf(result).getNextStartedActivity()).setup().get();
		assertEquals("Printed words here", text(mining, R.id.richText));

		Intent withUrl = new Intent().putExtra("ocrResult", "Read www.example.com now");
		result = Robolectric.buildActivity(AProOCRResult.class, withUrl).setup().get();
		result.findViewById(R.id.textminingButton).performClick();
		mining = Robolectric.buildActivity(ATextMining.class, shadowOf(result).getNextStartedActivity()).setup().get();
		assertEquals("Text contains URL", dialogTitle());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Read www.example.com now", text(mining, R.id.richText));
	}

	@Test
	public void menusAndRotationKeepTheScreenWorking() throws Exception {
		((EditText) mining.findViewById(R.id.entry)).setText("http://localhost/typed");
		((EditText) mining.findViewById(R.id.richText)).setText(NEWS);
		choose(R.id.performTM_RT, Menu.FIRST + 3);
		Configuration landscape = new Configuration(mining.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertTrue(mining == controller.get());
		assertEquals("http://localhost/typed", text(mining, R.id.entry));
		assertResult("Keyword Extraction", "library");
		choose(R.id.performTM_RT, Menu.FIRST + 2);
		assertResult("Entities Extraction", "Alice Walker");

		shadowOf(mining).clickMenuItem(Menu.FIRST + 9);
		assertEquals(ATextMining.class.getName(), shadowOf(mining).getNextStartedActivity().getComponent().getClassName());
		shadowOf(mining).clickMenuItem(Menu.FIRST + 8);
		Intent home = shadowOf(mining).getNextStartedActivity();
		assertEquals(AHome.class.getName(), home.getComponent().getClassName());
		assertTrue(mining.isFinishing());
	}
}
