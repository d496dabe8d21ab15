package com.tellaren.gosmartocr_pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The launcher. The Home menu of every other screen returns here.
 */
public class AHome extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		openOnClick(R.id.ocrButton, AProOCR.class);
		openOnClick(R.id.textminingButton, ATextMining.class);
		openOnClick(R.id.editorButton, AWordEditor.class);
	}

	private void openOnClick(int buttonId, final Class<?> screen) {
		Button button = (Button) findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AHome.this, screen));
			}
		});
	}
}
