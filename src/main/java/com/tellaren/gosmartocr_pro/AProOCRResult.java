/*
 * Shows the OCR text passed in through the launching intent's "ocrResult" extra and offers actions
 * on it: run OCR again, hand it to text mining, open the word editor, web search, share or copy.
 * ocrText is read once in onCreate, and every click listener acts on that same string. Several
 * actions first put the text on the clipboard through saveTextIntoClipboard. The text mining
 * action also sets static fields on ATextMining before starting it. An empty result opens a tips
 * dialog whose OK button closes the screen.
 */
package com.tellaren.gosmartocr_pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class AProOCRResult extends Activity{
	
	/**
	 * Both ids are offsets from Menu.FIRST, so the values added in onCreateOptionsMenu match the
	 * cases in onOptionsItemSelected.
	 */
	private static final int HOME_ID = Menu.FIRST;
	private static final int REFRESH_ID = Menu.FIRST + 1;
	TextView resultText;
	String ocrText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pro_ocr_result);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extra must be present, because equals is called on it a few lines below.
		ocrText = bundle.getString("ocrResult");
		
		resultText = (TextView) findViewById(R.id.ocrResult_view);
		resultText.setText(ocrText);
		
		// The text view is already filled before this check, so the dialog appears over the
		// (empty) result view.
		if (ocrText.equals("")){
			errorMessage();
		}
		
		Button ocrButton = (Button) findViewById(R.id.ocrButton);
		
		ocrButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(AProOCRResult.this, AProOCR.class);
				startActivity(i);
				// Finishing here drops this result screen, so going back from the new OCR screen
				// does not return to the old result.
				finish();
			}
		});
		
		Button textminingButton = (Button) findViewById(R.id.textminingButton);
		
		textminingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				saveTextIntoClipboard();
				
				// The text and flags reach ATextMining through its static fields, not intent
				// extras, so they must be set before startActivity.
				ATextMining.allowOCR = true;
				ATextMining.allowInfoCollector = false;
				ATextMining.firstCheck = true;
				ATextMining.setTextFromOCR(ocrText);
				Intent i = new Intent(AProOCRResult.this, ATextMining.class);
				startActivity(i);
			}
		});
		
		Button editorButton = (Button) findViewById(R.id.editorButton);
		
		editorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(AProOCRResult.this, AWordEditor.class);
				startActivity(i);
				// The editor intent carries no text; the clipboard copy made here is the only
				// place the text is prepared for it.
				saveTextIntoClipboard();
			}
		});
		
		
		ImageButton searchText = (ImageButton) findViewById(R.id.searchOCRText);
		
		searchText.setOnClickListener(new View.OnClickListener() { 
    		public void onClick(View v) { 
    			// ACTION_WEB_SEARCH with SearchManager.QUERY lets whichever app handles web search
    			// run the OCR text as its query.
    			Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
    			intent.putExtra(SearchManager.QUERY, ocrText);
    			startActivity(intent); 
    		}                 
    	}); 
		
		ImageButton shareText = (ImageButton) findViewById(R.id.shareOCRText);
		
		shareText.setOnClickListener(new View.OnClickListener() { 
    		public void onClick(View v) {
    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
    			shareIntent.setType("text/plain");
    			shareIntent.putExtra(Intent.EXTRA_TEXT, ocrText);
    			// createChooser shows the app picker on every share, titled "Share via".
    			startActivity(Intent.createChooser(shareIntent, "Share via"));
    		}                 
    	}); 
		
		
		ImageButton copyText = (ImageButton) findViewById(R.id.copyOCRText);
		
		copyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				saveTextIntoClipboard();
			}
		});
	}
	
	private void errorMessage() {
		new AlertDialog.Builder(this).setTitle("OCR Result: Tips & Tricks")
		.setMessage("An empty result has returned. Please try to OCR again until you get the result." +
				"\n\nReason of getting empty result:" +
						"\n\n1. The alignment of text in the picture is more than 10 degrees." +
						"\n2. The picture is relatively blur." +
						"\n3. Too many OCR traffics are running at the same time in the cloud.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick (DialogInterface dialog, int which) { 
				finish();
			}
		}).show();

	}
	
	/**
	 * Uses android.text.ClipboardManager. The toast appears only when hasText reports text on the
	 * clipboard after setText.
	 */
	private void saveTextIntoClipboard() {
        // Get the clipboard service
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        // Set the clipboard's text data to the input
        clipboard.setText(ocrText);

        // Text should be on the clipboard
        if (clipboard.hasText()) {
            Toast toast = Toast.makeText(this, "Text copied! Please paste them into Info Collector.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, HOME_ID, 0, "Home").setIcon(R.drawable.ic_menu_home);
		menu.add(0, REFRESH_ID, 0, "Resfresh").setIcon(R.drawable.ic_menu_refresh);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case HOME_ID:
	    	Intent i = new Intent(this, AHome.class); 
			// With CLEAR_TOP, an AHome already in the back stack is brought forward and the
			// activities above it are removed.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i); 
			finish();
			break;
		
	    }

		// Every item, including HOME after it is handled, still goes to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
