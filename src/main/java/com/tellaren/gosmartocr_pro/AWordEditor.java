package com.tellaren.gosmartocr_pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Info Collector: the other screens copy their text to the clipboard and open it, the user
 * pastes into the note, then saves it as a file or hands it to text mining.
 */
public class AWordEditor extends Activity {

	private static final int HOME_ID = Menu.FIRST;
	EditText note;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
		note = (EditText) findViewById(R.id.note);

		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askForFileName();
			}
		});

		Button textminingButton = (Button) findViewById(R.id.textminingButton);
		textminingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ATextMining.allowInfoCollector = true;
				ATextMining.allowOCR = false;
				ATextMining.setTextFromInfoCollector(note.getText().toString());
				startActivity(new Intent(AWordEditor.this, ATextMining.class));
			}
		});
	}

	private void askForFileName() {
		final EditText name = new EditText(this);
		name.setSingleLine(true);
		name.setHint("File name");
		new AlertDialog.Builder(this)
		.setTitle("Save as file")
		.setMessage("File name:")
		.setView(name)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveNote(name.getText().toString().trim());
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
	}

	private void saveNote(String name) {
		if (name.length() == 0) {
			Toast.makeText(this, "Please enter a file name", Toast.LENGTH_LONG).show();
			return;
		}
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(note.getText().toString().getBytes("UTF-8"));
			out.close();
			Toast.makeText(this, "Saved to " + file.getPath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, "Could not save " + file.getPath(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, HOME_ID, 0, "Home").setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == HOME_ID) {
			Intent i = new Intent(this, AHome.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
