/*
 * Sends either a web page address or typed text to a remote text-analysis service and lists the
 * items it returns on this screen. Other screens hand in OCR or collected text through the static
 * fields before the screen starts, and onCreate copies that text into the input fields. Each
 * button writes the shared context field (1, 2 or 3) before opening a context menu, and both
 * onCreateContextMenu and onContextItemSelected read that field to choose the menu and the action.
 * A chosen extraction runs on a worker thread under a progress dialog and comes back through
 * showReply to ShowDocInTextView. ShowDocInTextView fills the result view and sets context to 3,
 * so Copy and Save are offered next. onConfigurationChanged rebuilds the same layout and wiring in
 * place.
 */
package com.tellaren.gosmartocr_pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaren.gosmartocr_pro.alchemy.AlchemyAPI;
import com.tellaren.gosmartocr_pro.alchemy.AlchemyAPI_NamedEntityParams;
import com.google.ads.AdView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ATextMining extends Activity {
	
	/**
	 * Static, so text set by another screen through the setters is still there when this activity
	 * is created; onCreate reads textFromOCR only when allowOCR is true and calls contains on it,
	 * so it must not be null then.
	 */
	public static String textFromOCR = "";
	public static String textFromInfoCollector = "";
	/**
	 * allowInfoCollector decides whether onCreate copies textFromInfoCollector into the text
	 * field; allowOCR decides the same for textFromOCR.
	 */
	public static boolean allowInfoCollector = false;
	public static boolean allowOCR = false;
	/**
	 * Menu.FIRST is 1, so these ids are 9 and 10, above the 1 to 8 used by the context-menu items
	 * below, and the option ids never match a context item id.
	 */
	private static final int HOME_ID = Menu.FIRST+8;
	private static final int REFRESH_ID = Menu.FIRST+9;
	/**
	 * Key that showDialog, dismissDialog and onCreateDialog share for the progress dialog.
	 */
	private static final int DIALOG_PROGRESS = 12;
	/**
	 * The web page menu and the text menu reuse the same ids, so onContextItemSelected tells their
	 * choices apart by the context field, not by the id.
	 */
	private static final int OPTIONS_TEXT_ID = Menu.FIRST;
	private static final int OPTIONS_CONCEPTS_ID = Menu.FIRST+1;
	private static final int OPTIONS_ENTITIES_ID = Menu.FIRST+2;
	private static final int OPTIONS_KEYWORDS_ID = Menu.FIRST+3;
	private static final int OPTIONS_SENTIMENTS_ID = Menu.FIRST+4;
	private static final int OPTIONS_RELATIONS_ID = Menu.FIRST+5;
	private static final int OPTIONS_COPY_ID = Menu.FIRST+6;
	private static final int OPTIONS_SAVE_ID = Menu.FIRST+7;

	/**
	 * 1 means the web page menu, 2 the text menu and 3 the result menu; it starts at 0, for which
	 * onCreateContextMenu adds no items.
	 */
	private int context;
	ProgressDialog dialog;
	public EditText edittext;
	public EditText richText;
	public TextView textview;
	public TextView miningType;
	public TextView miningTitle;
	Button useResult;
	/**
	 * Read each time a call starts; if GetInstanceFromString rejects it with
	 * IllegalArgumentException, the error text goes into the result view and no request is made.
	 */
	public String AlchemyAPI_Key = "YOUR_ALCHEMYAPI_KEY";

	/**
	 * The URL prompt in onCreate shows only while this is true; onPause sets it false, so the
	 * prompt appears again only after it is set true once more.
	 */
	public static boolean firstCheck;
	
	private AdView adView;
	
	public static String getTextFromInfoCollector() {
		return textFromInfoCollector;
	}

	/**
	 * These static setters are how other screens pass text in before starting this activity.
	 */
	public static void setTextFromInfoCollector(String textFromInfoCollector) {
		ATextMining.textFromInfoCollector = textFromInfoCollector;
	}

	public static String getTextFromOCR() {
		return textFromOCR;
	}

	public static void setTextFromOCR(String textFromOCR) {
		ATextMining.textFromOCR = textFromOCR;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alchemy);
				
		edittext = (EditText)findViewById(R.id.entry);
		textview = (TextView)findViewById(R.id.TextView01);
		// A long press on the result view opens whichever menu the context field names at that
		// moment, which is the Copy/Save menu once a result has been shown.
		registerForContextMenu(textview);
		
		edittext.setText("http://www.cnn.com/2010/WORLD/meast/12/07/egypt.shark.attack/index.html?hpt=Sbin");
		edittext.setSingleLine(true);
		textview.setText("");
		// Without a movement method the TextView can't scroll, and a long result would be cut off.
		textview.setMovementMethod(new ScrollingMovementMethod());
		
		richText = (EditText)findViewById(R.id.richText);
		miningType = (TextView)findViewById(R.id.TextMiningType);
		miningTitle = (TextView)findViewById(R.id.TextMiningTitle);
		
		// The collector text is set first, so OCR text applied below replaces it in the text
		// field.
		if(allowInfoCollector){
			richText.setText(textFromInfoCollector);
		}
		
		if(allowOCR){
			final String checking = textFromOCR;
			// Any one of the three substrings counts as a URL, so OCR text such as "see
			// example.com" triggers the prompt. When firstCheck is false, text with a URL is put
			// in neither field.
			if(checking.contains("http://") || checking.contains(".com") || checking.contains("www.")){
				if(firstCheck){
					// "URL" puts the whole OCR text in the URL field and "Text" puts it in the
					// text field; Cancel leaves both fields as they are.
					new AlertDialog.Builder(this)
			         .setIcon(android.R.drawable.ic_dialog_alert)
			         .setTitle("Text contains URL")
			         .setMessage("The OCRed Text contains URL. Please choose one option for performing text mining")
			         
			         .setPositiveButton("URL", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								edittext.setText(checking);
							}
						})
			         .setNeutralButton("Text", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								richText.setText(checking);
							}
						})
			         .setNegativeButton("Cancel", null)
			         .show();
				}
			}else{
				richText.setText(checking);
			}
		}
		
		Button ocrButton = (Button)findViewById(R.id.ocrButton);
		ocrButton.setOnClickListener(new View.OnClickListener(){
			
	
			public void onClick(View arg0) {
				// The save prompt appears before going to the OCR screen whether or not the result
				// view holds any text.
				if(textview!=null){
					askUserToSaveMiningResult(AProOCR.class);
				}
			}
		});
		
	    Button textminingButton = (Button)findViewById(R.id.textminingButton);
		textminingButton.setOnClickListener(new View.OnClickListener(){
	
			public void onClick(View arg0) {
				
			}
			
		});
		
		Button performTM = (Button)findViewById(R.id.performTM);
		registerForContextMenu(performTM);
		// context must be written before openContextMenu, because onCreateContextMenu reads it to
		// build the menu; without this, the menu type from the last click would be built.
		performTM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context = 1;
				openContextMenu(v);
			}
		});

		Button performTM_RT = (Button)findViewById(R.id.performTM_RT);
		registerForContextMenu(performTM_RT);
		// Same as above, but selects the menu for the typed text.
		performTM_RT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context = 2;
				openContextMenu(v);
			}
		});
		
		useResult = (Button)findViewById(R.id.useResult);
		registerForContextMenu(useResult);
		// Selects the Copy/Save menu for the current result.
		useResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context = 3;
				openContextMenu(v);
			}
		});
		

		
	}
	private void SendAlchemyCall(String action)
	{
		// The call goes out only when the device is online and the URL passes its check; each
		// check shows its own dialog, and the flag tells this call's check alone.
		inputMissing = false;
		// Every early return here happens before showDialog, so no progress dialog is opened for a
		// call that doesn't go out.
		if(!checkInternetConnection()){
			return;
		}
		CheckURL(edittext.getText().toString());
		if(inputMissing){
			return;
		}
		AlchemyAPI api;
		try
		{
			// A rejected key is reported straight in the result view, not in a dialog.
			api = AlchemyAPI.GetInstanceFromString(AlchemyAPI_Key);
		}
		catch (IllegalArgumentException e)
		{
			textview.setText("Error loading AlchemyAPI.  Check that you have a valid AlchemyAPI key set in the AlchemyAPI_Key variable.  Keys available at alchemyapi.com.");
			return;
		}
		
	
		// Read on the UI thread within the same call as CheckURL, so it is the same string that
		// was checked.
		String url = edittext.getText().toString();

		// The service is called on a worker thread while the progress dialog shows, as the OCR
		// screen does, so the screen doesn't freeze; the reply is shown on the UI thread.
		showDialog(DIALOG_PROGRESS);
		// api, url and action are captured by the worker, so the network request doesn't depend on
		// later edits to the fields.
		new Thread(new Runnable() { public void run() {
		try
		{
			Document doc;
			
		    // An action with no matching branch leaves doc unassigned and the progress dialog up;
		    // the menus offer none.
		    if ("concept".equals(action))
			{
				doc = api.URLGetRankedConcepts(url);
				// false means each item is listed without a sentiment value; only the sentiment
				// branch passes true.
				showReply(doc, false, "Concept Extraction", null);
			}
		    else if ("entity".equals(action))
			{
				doc = api.URLGetRankedNamedEntities(url);
				showReply(doc, false, "Entities Extraction", null);
			}
		    else if ("keyword".equals(action))
			{
				doc = api.URLGetRankedKeywords(url);
				showReply(doc, false, "Keyword Extraction", null);
			}
		    else if ("text".equals(action))
			{
				doc = api.URLGetText(url);
				showReply(doc, false, "Text Extraction", null);
			}
		    else if ("sentiment".equals(action))
			{
				// Sentiment is obtained from the named-entity call with sentiment turned on, so
				// the reply holds both text and sentiment elements, which ShowDocInTextView pairs
				// by index.
				AlchemyAPI_NamedEntityParams nep = new AlchemyAPI_NamedEntityParams();
				nep.setSentiment(true);
				doc = api.URLGetRankedNamedEntities(url, nep);
				showReply(doc, true, "Sentiments Extraction", null);
			}
		    else if ("relation".equals(action))
			{
				doc = api.URLGetRelations(url);
				showReply(doc, false, "Relation Extraction", null);
			}
		    else if ("language".equals(action))
			{
				doc = api.URLGetLanguage(url);
				showReply(doc, false, "Language Extraction", null);
			}

		}
		catch (Throwable e)
		{
			// Any Throwable, Errors included, is passed with a null document; showReply rethrows
			// it on the UI thread so that it ends in the server error dialog.
			showReply(null, false, null, e);
		}
		}}).start();
	}


	private void SendAlchemyCallForText(String action)
	{
		inputMissing = false;
		if(!checkInternetConnection()){
			return;
		}
		// Text under 5 characters sets inputMissing and stops the call here.
		CheckText(richText.getText().toString());
		if(inputMissing){
			return;
		}
		
		AlchemyAPI api;
		try
		{
			api = AlchemyAPI.GetInstanceFromString(AlchemyAPI_Key);
		}
		catch (IllegalArgumentException e)
		{
			textview.setText("Error loading AlchemyAPI.  Check that you have a valid AlchemyAPI key set in the AlchemyAPI_Key variable.  Keys available at alchemyapi.com.");
			return;
		}

		// Read on the UI thread in the same call as CheckText, so it matches the checked text.
		String text = richText.getText().toString();

		// The service is called on a worker thread while the progress dialog shows, as the OCR
		// screen does, so the screen doesn't freeze; the reply is shown on the UI thread.
		showDialog(DIALOG_PROGRESS);
		new Thread(new Runnable() { public void run() {
		try
		{
			Document doc;
			// This variant has no "text" branch, so "text" passed here shows no result; the text
			// menu doesn't offer it.
			if ("concept".equals(action))
			{
				doc = api.TextGetRankedConcepts(text);
				showReply(doc, false, "Concept Extraction", null);
			}
			else if ("entity".equals(action))
			{
				doc = api.TextGetRankedNamedEntities(text);
				showReply(doc, false, "Entities Extraction", null);
			}
			else if ("keyword".equals(action))
			{
				doc = api.TextGetRankedKeywords(text);
				showReply(doc, false, "Keyword Extraction", null);
			}
			else if ("sentiment".equals(action))
			{
				AlchemyAPI_NamedEntityParams nep = new AlchemyAPI_NamedEntityParams();
				nep.setSentiment(true);
				doc = api.TextGetRankedNamedEntities(text, nep);
				showReply(doc, true, "Sentiments Extraction", null);
			}
			else if ("relation".equals(action))
			{
				doc = api.TextGetRelations(text);
				showReply(doc, false, "Relation Extraction", null);
			}
			else if ("language".equals(action))
			{
				doc = api.TextGetLanguage(text);
				showReply(doc, false, "Language Extraction", null);
			}
		}
		catch (Throwable e)
		{
			showReply(null, false, null, e);
		}
		}}).start();
	}
	/**
	 * Called from the worker thread with the service's reply, or with what the call threw: on the
	 * UI thread, closes the progress dialog, then shows the reply and its extraction type, or the
	 * server error when the call failed or its reply can't be read.
	 */
	private void showReply(final Document doc, final boolean showSentiment, final String type, final Throwable failure)
	{
		// Views and dialogs may be touched only on the UI thread, and the worker calls this method
		// from its own thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is dismissed first, so it closes on success and on failure alike.
				dismissDialog(DIALOG_PROGRESS);
				try
				{
					if (failure != null)
					{
						// Rethrowing lets a failed call and a reply that can't be read, for
						// example a NullPointerException inside ShowDocInTextView, share the one
						// catch below; miningType changes only when display succeeds.
						throw failure;
					}
					ShowDocInTextView(doc, showSentiment);
					miningType.setText(type);
				}
				catch (Throwable e)
				{
					showServerConnectionErrorMessage();
				}
			}
		});
	}
	/**
	 * Marks the result menu as current and makes the result button visible,
	 * even when doc is null, then shows the success dialog once the result is read. Setting context
	 * to 3 means a long press on the registered result view then offers Copy and Save.
	 */
	private void ShowDocInTextView(Document doc, boolean showSentiment)
	{
		context = 3;
		miningTitle.setText("Text Mining Result");
		useResult.setVisibility(View.VISIBLE);
		// The previous result is cleared, because the loops below only append.
		textview.setText("");
		if (doc != null)
		{
			Element root = doc.getDocumentElement();
			
			// getElementsByTagName matches every "text" element at any depth under the root, in
			// document order.
			NodeList items = root.getElementsByTagName("text");
			if (showSentiment)
			{
				NodeList sentiments = root.getElementsByTagName("sentiment");
				for (int i = 0; i < items.getLength(); i++)
				{
					Node concept = items.item(i);
					
					// Takes the value of the element's first child node; an element with no
					// children makes item(0) null, and the NullPointerException ends in the server
					// error dialog.
					String item_ = concept.getChildNodes().item(0).getNodeValue();
					textview.append("\n" + item_);
					
					// The i-th text is paired with the i-th sentiment. With 3 texts and 2
					// sentiments, the third text is shown without parentheses.
					if (i < sentiments.getLength())
					{
						Node sentiment = sentiments.item(i);
						// item(1) is the second child node, and whitespace text nodes count too,
						// so which node this picks depends on how the reply is laid out.
						Node sentimentType = sentiment.getChildNodes().item(1);
						Node value = sentimentType.getChildNodes().item(0);
						textview.append(" (" + value.getNodeValue() + ")");
					}
				}
			}
			else
			{
				for (int i = 0; i < items.getLength(); i++)
				{
					Node concept = items.item(i);
					String item_ = concept.getChildNodes().item(0).getNodeValue();
					textview.append("\n" + item_);
				}
			}
		}
		// The success dialog appears even when doc is null and nothing was listed.
		showTextMiningResultMessage();
	}
	/**
	 * Shown when a call failed or its reply couldn't be read; OK only closes the dialog.
	 */
	private void showServerConnectionErrorMessage(){
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Error!")
        .setMessage("Failed connecting to the server! Please try again later")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
        .show();
	}
	/**
	 * Shown by checkInternetConnection when no usable network is found.
	 */
	private void showConnectionErrorMessage(){
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Network Connection Error!")
        .setMessage("Please check your internet connection and try again")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
        .show();
	}
	/**
	 * Shown by ShowDocInTextView after the result view has been filled.
	 */
	private void showTextMiningResultMessage(){
		new AlertDialog.Builder(this)
        .setIcon(R.drawable.success_icon)
        .setTitle("Text Mining Successful")
        .setMessage("Please scroll down to see the Result")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
        .show();
	}
	/**
	 * Used by the input checks to report why a call didn't go out.
	 */
	public void showTextMiningFailedResult(String msg){
		new AlertDialog.Builder(this)
        .setIcon(R.drawable.fail_icon)
        .setTitle("Text Mining Failed")
        .setMessage(msg)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			// Clears inputMissing when the user presses OK; each call clears it again before its
			// checks, so a dialog closed with Back leaves no flag behind.
			public void onClick(DialogInterface dialog, int which) {
				inputMissing = false;
				
			}
		})
        .show();
	}
	private boolean checkInternetConnection(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getActiveNetworkInfo returns null, so the first test fails and
		// the error dialog appears; a network that exists but isn't connected fails the same way.
		if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()){
			return true;
		}else{
			showConnectionErrorMessage();
			return false;
		}
	}
	/**
	 * An html value under 5 characters only shows the dialog, while a url under 10 characters
	 * shows the dialog and also throws IllegalArgumentException to the caller.
	 */
	private void CheckHTML(String html, String url) {
		if (html == null || html.length() < 5) {
			showTextMiningFailedResult("Enter a HTML document to analyze.");
		}

		if (url == null || url.length() < 10) {
			showTextMiningFailedResult("Enter an URL to analyze");
			throw new IllegalArgumentException("Enter an URL to analyze.");
		}
	}

	// Set when this call's input check reported an error, so the call doesn't go out
	private boolean inputMissing = false;
	/**
	 * Texts shorter than 5 characters, such as "abcd" (4), are reported as missing, and the call
	 * doesn't go out.
	 */
	private void CheckText(String text) {
		if (text == null || text.length() < 5){
			showTextMiningFailedResult("Enter some text to analyze");
			inputMissing = true;
		}
	}

	/**
	 * URLs shorter than 10 characters are reported as missing; the flag stops the call.
	 */
	private void CheckURL(String url) {
		if (url == null || url.length() < 10) {
			showTextMiningFailedResult("Enter an URL to analyze");
			inputMissing = true;
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The three blocks are separate ifs on one field, so exactly one menu, or none, is built.
		// The web page menu has five items; the text menu has the same items minus "Extract
		// Important Text".
		if (context == 1) {
			menu.setHeaderTitle("Web Page Extraction");
			menu.add(0, OPTIONS_TEXT_ID, 0, "Extract Important Text");
			menu.add(0, OPTIONS_CONCEPTS_ID, 0, "Extract Concepts");
			menu.add(0, OPTIONS_ENTITIES_ID, 0, "Extract Entities");
			menu.add(0, OPTIONS_KEYWORDS_ID, 0, "Extract keywords");
			menu.add(0, OPTIONS_SENTIMENTS_ID, 0, "Extract Sentiments");
		}

		if (context == 2) {
			menu.setHeaderTitle("Text Mining Options");
			menu.add(0, OPTIONS_CONCEPTS_ID, 0, "Extract Concepts");
			menu.add(0, OPTIONS_ENTITIES_ID, 0, "Extract Entities");
			menu.add(0, OPTIONS_KEYWORDS_ID, 0, "Extract keywords");
			menu.add(0, OPTIONS_SENTIMENTS_ID, 0, "Extract Sentiments");
		}
		
		if (context == 3) {
			menu.setHeaderTitle("Use Text Mining Result");
			menu.add(0, OPTIONS_COPY_ID, 0, "Copy Result");
			menu.add(0, OPTIONS_SAVE_ID, 0, "Save Text Mining Result ");
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Branching on context first gives one id two meanings: OPTIONS_CONCEPTS_ID (2) sends the
		// URL call under context 1 and the text call under context 2.
		boolean result = true;
		if (context == 1) {
			switch (item.getItemId()) {
			case OPTIONS_TEXT_ID:
				SendAlchemyCall("text");
				return result;
			case OPTIONS_CONCEPTS_ID:
				SendAlchemyCall("concept");
				return result;
			case OPTIONS_ENTITIES_ID:
				SendAlchemyCall("entity");
				return result;
			case OPTIONS_KEYWORDS_ID:
				SendAlchemyCall("keyword");
				return result;
			case OPTIONS_SENTIMENTS_ID:
				SendAlchemyCall("sentiment");
				return result;
			case OPTIONS_RELATIONS_ID:
				SendAlchemyCall("relation");
				return result;
			default:
				break;
			}
		}

		if (context == 2) {
			switch (item.getItemId()) {
			case OPTIONS_CONCEPTS_ID:
				SendAlchemyCallForText("concept");
				return result;
			case OPTIONS_ENTITIES_ID:
				SendAlchemyCallForText("entity");
				return result;
			case OPTIONS_KEYWORDS_ID:
				SendAlchemyCallForText("keyword");
				return result;
			case OPTIONS_SENTIMENTS_ID:
				SendAlchemyCallForText("sentiment");
				return result;
			case OPTIONS_RELATIONS_ID:
				SendAlchemyCallForText("relation");
				return result;
			default:
				break;
			}
		}

		if (context != 1 || context != 2) {
			switch (item.getItemId()) {
			
			// Copies whatever the result view shows; the toast appears only when the clipboard
			// reports that it holds text.
			case OPTIONS_COPY_ID:
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		        clipboard.setText(textview.getText());
		        if (clipboard.hasText()){
		        	Toast toast = Toast.makeText(this, "Text Mining Result copied!", Toast.LENGTH_LONG);
		        	toast.setGravity(Gravity.BOTTOM, 0, 0);
		        	toast.show();
		        }
				return result;
			// Copies like Copy Result, then opens the word editor without finishing, so Back comes
			// back to this screen.
			case OPTIONS_SAVE_ID:
				ClipboardManager clipboard2 = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		        clipboard2.setText(textview.getText());
		        if (clipboard2.hasText()){
		        	Toast toast = Toast.makeText(this, "Text Mining Result copied! Please paste it in the Info Collector", Toast.LENGTH_LONG);
		        	toast.setGravity(Gravity.BOTTOM, 0, 0);
		        	toast.show();
		        }
		        Intent i = new Intent(ATextMining.this, AWordEditor.class);
					startActivity(i);
				return result;
			default:
				break;
			}
		}

		// Ids not handled above go to the default handling.
		result = super.onContextItemSelected(item);
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The legacy dialog API calls this only on the first showDialog for an id, then reuses the
		// same dialog until it is dismissed or removed.
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			dialog = createProgressDialog();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private Dialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		// Not cancelable, so Back can't close it while the worker runs; only dismissDialog in
		// showReply closes it.
		dialog.setCancelable(false);
		dialog.setMessage("Analyzing Data...");
		return dialog;
	}
	/**
	 * Home and Refresh appear in the options menu, separate from the context menus.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		menu.add(0, HOME_ID, 0, "Home").setIcon(R.drawable.ic_menu_home);
		menu.add(0, REFRESH_ID, 0, "Resfresh").setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		// CLEAR_TOP removes any activities above an existing home screen in the task; finish then
		// closes this one.
		case HOME_ID:
			Intent i = new Intent(ATextMining.this, AHome.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	ATextMining.this.finish();
			break;
		case REFRESH_ID:
			// Starts a fresh instance and finishes this one. This instance is paused before the
			// new onCreate runs, so firstCheck is already false and the URL prompt doesn't show
			// again; the static OCR and collector text are applied again.
			Intent intent = new Intent(ATextMining.this, ATextMining.class);
			startActivity(intent);
			ATextMining.this.finish();
			break;
		}
		// Handled ids still go on to the default handler, and its return value is what this method
		// returns.
		return super.onOptionsItemSelected(item);
	}	
	@Override
	protected void onPause() {
		// Clearing the flag here means the URL prompt shows only on the first display after the
		// flag is set.
		firstCheck = false;
		super.onPause();
	}

	/**
	 * Yes copies the result, opens the word editor and keeps this activity; No opens class_ and
	 * finishes this activity.
	 */
	private void askUserToSaveMiningResult(final Class<?> class_){
		new AlertDialog.Builder(this).setTitle("There is Text Mining Result")
		.setMessage("Do you want to save it through the info collector before you leave this page?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		        clipboard.setText(textview.getText());
		        if (clipboard.hasText()){
		        	makeToast();
		        }
		        Intent i = new Intent(ATextMining.this, AWordEditor.class);
					startActivity(i);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ATextMining.this, class_);
				startActivity(i);
				ATextMining.this.finish();
			}
		}).show();
	}
	/**
	 * Tells the user to paste the copied result into the collector and save it.
	 */
	private void makeToast(){
		Toast toast = Toast.makeText(this, "Text Mining Result copied!\nPlease paste it in the Info Collector and save as file", Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.BOTTOM, 0, 0);
    	toast.show();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// setContentView replaces the whole view tree, so every view reference, context-menu
		// registration and click listener is bound again. The URL field is reset to its default,
		// and the result text is cleared; then the old tree's state brings back the typed URL and
		// text, the result and its titles, and the result button is shown as it was.
		Bundle state = getWindow().saveHierarchyState();
		// Read before setContentView, because after it the field still points to a button that is
		// no longer in the window.
		int useResultVisibility = useResult.getVisibility();
		setContentView(R.layout.alchemy);
		edittext = (EditText)findViewById(R.id.entry);
		textview = (TextView)findViewById(R.id.TextView01);
		registerForContextMenu(textview);
		
		edittext.setText("http://www.cnn.com/2010/WORLD/meast/12/07/egypt.shark.attack/index.html?hpt=Sbin");
		textview.setText("");
		textview.setMovementMethod(new ScrollingMovementMethod());
		
		richText = (EditText)findViewById(R.id.richText);
		miningType = (TextView)findViewById(R.id.TextMiningType);
		miningTitle = (TextView)findViewById(R.id.TextMiningTitle);
		
		if(allowInfoCollector){
			richText.setText(textFromInfoCollector);
		}
		
		if(allowOCR){
			final String checking = textFromOCR;
			if(checking.contains("http://") || checking.contains(".com") || checking.contains("www.")){
				// A configuration change handled here doesn't pause the activity, so firstCheck
				// keeps its value and the URL prompt can show again after a rotation.
				if(firstCheck){
					new AlertDialog.Builder(this)
			         .setIcon(android.R.drawable.ic_dialog_alert)
			         .setTitle("Text contains URL")
			         .setMessage("The OCRed Text contains URL. Please choose one option for performing text mining")
			         
			         .setPositiveButton("URL", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								edittext.setText(checking);
							}
						})
			         .setNeutralButton("Text", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								richText.setText(checking);
							}
						})
			         .setNegativeButton("Cancel", null)
			         .show();
				}
			}else{
				richText.setText(checking);
			}
		}
		
		Button ocrButton = (Button)findViewById(R.id.ocrButton);
		ocrButton.setOnClickListener(new View.OnClickListener(){
			
	
			public void onClick(View arg0) {
				if(textview!=null){
					askUserToSaveMiningResult(AProOCR.class);
				}
			}
		});
		
	    Button textminingButton = (Button)findViewById(R.id.textminingButton);
		textminingButton.setOnClickListener(new View.OnClickListener(){
	
			public void onClick(View arg0) {
				
			}
			
		});
		
		Button performTM = (Button)findViewById(R.id.performTM);
		registerForContextMenu(performTM);
		performTM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context = 1;
				openContextMenu(v);
			}
		});

		Button performTM_RT = (Button)findViewById(R.id.performTM_RT);
		registerForContextMenu(performTM_RT);
		performTM_RT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context = 2;
				openContextMenu(v);
			}
		});
		
		useResult = (Button)findViewById(R.id.useResult);
		registerForContextMenu(useResult);
		useResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context = 3;
				openContextMenu(v);
			}
		});
		useResult.setVisibility(useResultVisibility);
		getWindow().restoreHierarchyState(state);
	}

}
