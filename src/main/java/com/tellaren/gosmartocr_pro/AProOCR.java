/*
 * Lets the user load an image from the gallery, the camera or a share intent, or a PDF through a
 * file chooser, then crop or rotate it, pick an OCR language and upload the file to an OCR
 * service. Each source is started with startActivityForResult, and onActivityResult dispatches on
 * the request code: gallery picks ask whether to crop, while camera and shared images go straight
 * to CropImage. Crop results are decoded into a downsampled bitmap and shown. Three fields hold
 * the shared state: fileName is the path that gets uploaded, bitmap is the image on screen and
 * pdfFile switches between image and PDF mode. The language choice is stored in the activity's
 * preferences and read back in onCreate, and the upload runs on a worker thread that posts its
 * result back to the UI thread.
 */
package com.tellaren.gosmartocr_pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaren.gosmartocr_pro.ocrpro.OCRServiceAPI;
import com.ipaulpro.afilechooser.utils.FileUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AProOCR extends Activity implements View.OnClickListener {
	
	public static final String TAG = "AProOCR";
	/**
	 * HTTP status that getResponseCode must equal for the OCR text to be shown; any other code
	 * gives the generic connection error.
	 */
	private final int RESPONSE_OK = 200;
	/**
	 * onActivityResult tells the sources apart by these request codes, so the ones it tests (1, 2,
	 * 3 and 100) must stay distinct.
	 */
	private static final int REQUEST_FROM_CAMERA = 2;
	
	private TextView picNameText;
	/**
	 * Gallery result path, from the resolved media path or else the raw URI path; it is handed to
	 * the crop question.
	 */
	String filePath;
	/**
	 * Downsampled image on screen; null means no image is loaded, which the rotate and OCR buttons
	 * check before acting.
	 */
	Bitmap bitmap;

	/**
	 * Key handed to OCRServiceAPI on each upload.
	 */
	private String apiKey = "YOUR_OCR_API_KEY";
	/**
	 * Language code sent with each upload; LoadPreferences replaces this start value with the
	 * stored one when there is one.
	 */
	private String langCode = "en";
	/**
	 * Path of the file the upload reads. Every load path sets it, and each rotation repoints it at
	 * the temp file.
	 */
	private String fileName;
	/**
	 * Position in the language list that the dialog shows as checked; it must match the array
	 * order in the settings dialog.
	 */
	private int setLanguageChecked;
	ImageView imgView;
	
	private static final int HOME_ID = Menu.FIRST;
	private static final int REFRESH_ID = Menu.FIRST +1;
	/**
	 * Request code for the file chooser used for PDFs.
	 */
	private static final int SELECT_FILE = 100;
	
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	public static final String TEMP_PHOTO_FILE_NAME = "Smart_OCR_Image.jpg";
	protected static final String PHOTO_TAKEN = "photo_taken";
	/**
	 * Temp image file set by onStartOCR: the camera writes here and rotations overwrite it.
	 */
	private File mFileTemp;
	protected String _path;
	/**
	 * Saved with the instance state; when it is set, onRestoreInstanceState re-shows the bitmap.
	 */
	private boolean _taken = false;
	private static final int SELECT_PICTURE = 1;
	
	/**
	 * True after a PDF is picked: OCR may then run with no bitmap, while rotations are refused.
	 */
	boolean pdfFile = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pro_ocr);
		imgView = (ImageView) findViewById(R.id.selectedImage);
		picNameText = (TextView) findViewById(R.id.imageName);
		// Runs first so that langCode and the checked position are restored before any dialog or
		// upload uses them.
		LoadPreferences();
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only a single shared image with an image MIME type is handled; other launches just show
		// the empty screen.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
		    if (type.startsWith("image/")) {
		        handleSendImage(intent); // Handle single image being sent
		    }
		}
		
		// Wires the buttons and picks the temp file location; a crop started just above returns
		// later through onActivityResult.
		onStartOCR();

	}
	
	/**
	 * Resolves the shared stream URI to a path and sends it straight to the cropper, without the
	 * crop question that gallery picks get.
	 */
	void handleSendImage(Intent intent) {
	    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null) {
	    	fileName = getRealPathFromURI(imageUri);
	    	startCropImage(fileName);
	    }
	}
	
    /**
     * Must run before the camera is used, because takePicture and the camera result both read
     * mFileTemp, which is chosen here.
     */
    void onStartOCR(){
		String state = Environment.getExternalStorageState();
		
        /*
         * Gets the external storage state to check if writing on it is possible
         */
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			
			// External storage is used when it is mounted; otherwise the file lives in the app's
			// private files directory.
			mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
		}
		else {
			/*
			 * The external storage is not OK for use and read/write operation, thus the temporary
			 * will be stored in the internalstorage of thr app
			 */
			mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}
		
		/*
		 * Defines the listener for when the Open Gallery button is clicked
		 */
		ImageButton openGallery = (ImageButton) findViewById(R.id.openGallery);
		openGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// A picked image is not taken; the flag is kept with the screen's saved state.
				_taken = false;
				openGallery();
			}
		});
		
		ImageButton loadPDF = (ImageButton) findViewById(R.id.loadPDF);
		loadPDF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				showChooser();
			}
		});
		
		ImageButton useCamera = (ImageButton) findViewById(R.id.useCamera);
		useCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// A camera image is marked taken; the flag is kept with the screen's saved state.
				_taken = true;
				takePicture();
			}
		});
		
		/*
		 * Rotate image to the left by 90 degree
		 */
		ImageButton rotateCCW = (ImageButton) findViewById(R.id.rotateCCW);
		rotateCCW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Rotation needs image mode with a loaded bitmap; otherwise the "No Image Loaded"
				// dialog is shown.
				if(!(pdfFile || bitmap == null)){
					
					Matrix mat = new Matrix();  
					mat.postRotate(-90);  
					// Builds a rotated, filtered copy, which swaps the dimensions: an 800x600
					// bitmap becomes 600x800.
					Bitmap bmpRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);   
					imgView.setImageBitmap(bmpRotate);
					bitmap = bmpRotate;
					
					try{
						
	            		// file that receives the rotated image: the temp file, for a gallery pick
	            		// as for a camera photo, so a chosen file itself is left as it was. The
	            		// OCR request reads fileName, so it points there and the upload follows
	            		// the rotation shown on screen.
	            		File imageFileName = getTempFile();
	            		fileName = imageFileName.getPath();
	
	                	// Writes a quality-100 JPEG into the temp file. A write failure is only
	                	// printed, and the screen keeps the rotated bitmap either way.
	                	FileOutputStream out = new FileOutputStream(imageFileName);
	                	
	                	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);              
	                                     
	                	out.flush();
	                	out.close();
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
				}else{
					showErrorMessage();
				}
			}
		});
		
		/*
		 * Rotate image to the Right by 90 degree
		 */
		ImageButton rotateCW = (ImageButton) findViewById(R.id.rotateCW);
		rotateCW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Same guard as the left rotation: no PDF mode and a non-null bitmap.
				if(!pdfFile && bitmap != null){
					
					Matrix mat = new Matrix();  
					mat.postRotate(90);  
					// A +90 rotation is clockwise; like the left turn, it swaps width and height.
					Bitmap bmpRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);   
					imgView.setImageBitmap(bmpRotate);
					
					bitmap = bmpRotate;
					
					try{
						
	            		// As with the left rotation, the image is rotated into the temp file,
	            		// which the OCR request then reads.
	            		File imageFileName = getTempFile();
	            		fileName = imageFileName.getPath();
	
	                	FileOutputStream out = new FileOutputStream(imageFileName);
	                	
	                	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);              
	                                     
	                	out.flush();
	                	out.close();
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
				}else{
					showErrorMessage();
				}
			}
		});
		/*
		 * Define the button listener for the setting button when it was clicked
		 * will and alert dialog will pop out for user to select language
		 */
		ImageButton setting = (ImageButton) findViewById(R.id.settings);
		setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The order matters: the index is stored as languageID, and LoadPreferences'
				// default 9 relies on "English" being at position 9.
				final CharSequence[] language = {"Arabic", "Bulgarian","Catalan", "Czech", "Chinese(Simplified)", "Chinese(Traditional)", "Croatian", "Danish", "Dutch",
				                          "English", "Finnish", "French", "German", "Greek", "Hebrew", "Hindi", "Hungarian", "Indonesian", "Italian",
				                          "Japanese", "Korean", "Latvian", "Lithuanian", "Norwegian", "Polish", "Portuguese", "Romanian", "Russian",
				                          "Slovak", "Slovenian", "Spanish", "Serbian", "Swedish",
				                          "Tagalog", "Thai", "Turkish", "Ukrainian", "Vietnamese"};
				 
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(AProOCR.this);
				alt_bld.setIcon(R.drawable.icon);
				alt_bld.setTitle("Select Language");
				alt_bld.setSingleChoiceItems(language, setLanguageChecked, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        
				    	// Each branch matches the tapped entry against the same literal used to
				    	// build the array, then sets the service code, the checked position and
				    	// the stored position.
				    	if (language[item] == "Arabic") {
				    		langCode = "ar";
				    		setLanguageChecked = 0;
				    		SavePreferences("languageID", 0);
				    	}else if (language[item] == "Bulgarian") {
				    		langCode = "bg";
				    		setLanguageChecked = 1;
				    		SavePreferences("languageID", 1);
				    	}else if(language[item] == "Catalan") {
				    		langCode = "ca";
				    		setLanguageChecked = 2;
				    		SavePreferences("languageID", 2);
				    	}else if(language[item] == "Czech") {
				    		langCode = "cs";
				    		setLanguageChecked = 3;
				    		SavePreferences("languageID", 3);
				    	}else if(language[item] == "Chinese(Simplified)") {
				    		langCode = "zh-CN";
				    		setLanguageChecked = 4;
				    		SavePreferences("languageID", 4);
				    	}else if(language[item] == "Chinese(Traditional)") {
				    		langCode = "zh-TW";
				    		setLanguageChecked = 5;
				    		SavePreferences("languageID", 5);
				    	}else if(language[item] == "Croatian") {
				    		langCode = "hr";
				    		setLanguageChecked = 6;
				    		SavePreferences("languageID", 6);
				    	}else if(language[item] == "Danish") {
				    		langCode = "da";
				    		setLanguageChecked = 7;
				    		SavePreferences("languageID", 7);
				    	}else if(language[item] == "Dutch") {
				    		langCode = "nl";
				    		setLanguageChecked = 8;
				    		SavePreferences("languageID", 8);
				    	}else if(language[item] == "English") {
				    		langCode = "en";
				    		setLanguageChecked = 9;
				    		SavePreferences("languageID", 9);
				    	}else if(language[item] == "Finnish") {
				    		langCode = "fi";
				    		setLanguageChecked = 10;
				    		SavePreferences("languageID", 10);
				    	}else if(language[item] == "French") {
				    		langCode = "fr";
				    		setLanguageChecked = 11;
				    		SavePreferences("languageID", 11);
				    	}else if(language[item] == "German") {
				    		langCode = "de";
				    		setLanguageChecked = 12;
				    		SavePreferences("languageID", 12);
				    	}else if(language[item] == "Greek") {
				    		langCode = "el";
				    		setLanguageChecked = 13;
				    		SavePreferences("languageID", 13);
				    	}else if(language[item] == "Hebrew") {
				    		langCode = "iw";
				    		setLanguageChecked = 14;
				    		SavePreferences("languageID", 14);
				    	}else if(language[item] == "Hindi") {
				    		langCode = "hi";
				    		setLanguageChecked = 15;
				    		SavePreferences("languageID", 15);
				    	}else if(language[item] == "Hungarian") {
				    		langCode = "hu";
				    		setLanguageChecked = 16;
				    		SavePreferences("languageID", 16);
				    	}else if(language[item] == "Indonesian") {
				    		langCode = "id";
				    		setLanguageChecked = 17;
				    		SavePreferences("languageID", 17);
				    	}else if(language[item] == "Italian") {
				    		langCode = "it";
				    		setLanguageChecked = 18;
				    		SavePreferences("languageID", 18);
				    	}else if(language[item] == "Japanese") {
				    		langCode = "ja";
				    		setLanguageChecked = 19;
				    		SavePreferences("languageID", 19);
				    	}else if(language[item] == "Korean") {
				    		langCode = "ko";
				    		setLanguageChecked = 20;
				    		SavePreferences("languageID", 20);
				    	}else if(language[item] == "Latvian") {
				    		langCode = "lv";
				    		setLanguageChecked = 21;
				    		SavePreferences("languageID", 21);
				    	}else if(language[item] == "Lithuanian") {
				    		langCode = "lt";
				    		setLanguageChecked = 22;
				    		SavePreferences("languageID", 22);
				    	}else if(language[item] == "Norwegian") {
				    		langCode = "no";
				    		setLanguageChecked = 23;
				    		SavePreferences("languageID", 23);
				    	}else if(language[item] == "Polish") {
				    		langCode = "pl";
				    		setLanguageChecked = 24;
				    		SavePreferences("languageID", 24);
				    	}else if(language[item] == "Portuguese") {
				    		langCode = "pt";
				    		setLanguageChecked = 25;
				    		SavePreferences("languageID", 25);
				    	}else if(language[item] == "Romanian") {
				    		langCode = "ro";
				    		setLanguageChecked = 26;
				    		SavePreferences("languageID", 26);
				    	}else if(language[item] == "Russian") {
				    		langCode = "ru";
				    		setLanguageChecked = 27;
				    		SavePreferences("languageID", 27);
				    	}else if(language[item] == "Slovak") {
				    		langCode = "sk";
				    		setLanguageChecked = 28;
				    		SavePreferences("languageID", 28);
				    	}else if(language[item] == "Slovenian") {
				    		langCode = "sl";
				    		setLanguageChecked = 29;
				    		SavePreferences("languageID", 29);
				    	}else if(language[item] == "Spanish") {
				    		langCode = "es";
				    		setLanguageChecked = 30;
				    		SavePreferences("languageID", 30);
				    	}else if(language[item] == "Serbian") {
				    		langCode = "sr";
				    		setLanguageChecked = 31;
				    		SavePreferences("languageID", 31);
				    	}else if(language[item] == "Swedish") {
				    		langCode = "sv";
				    		setLanguageChecked = 32;
				    		SavePreferences("languageID", 32);
				    	}else if(language[item] == "Tagalog") {
				    		langCode = "tl";
				    		setLanguageChecked = 33;
				    		SavePreferences("languageID", 33);
				    	}else if(language[item] == "Thai") {
				    		langCode = "th";
				    		setLanguageChecked = 34;
				    		SavePreferences("languageID", 34);
				    	}else if(language[item] == "Turkish") {
				    		langCode = "tr";
				    		setLanguageChecked = 35;
				    		SavePreferences("languageID", 35);
				    	}else if(language[item] == "Ukrainian") {
				    		langCode = "uk";
				    		setLanguageChecked = 36;
				    		SavePreferences("languageID", 36);
				    	}else if(language[item] == "Vietnamese") {
				    		langCode = "vi";
				    		setLanguageChecked = 37;
				    		SavePreferences("languageID", 37);
				    	}
				    	// The code is stored next to its position so that LoadPreferences can
				    	// restore both; both live in this activity's private preferences.
				    	getPreferences(MODE_PRIVATE).edit().putString("langCode", langCode).commit();
				    	
				    	// Every tap takes effect at once; the "Done" button only closes the
				    	// dialog.
				    	Toast.makeText(getApplicationContext(), "Language = "+language[item], Toast.LENGTH_SHORT).show();
				    }
				}).setPositiveButton("Done", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				       
				    }
				});
				    
				AlertDialog alert = alt_bld.create();
				alert.show();
			 
			}
		});
		
		
		ImageButton performOCR = (ImageButton) findViewById(R.id.performOCR);
		// The OCR button uses the activity itself as listener, so a tap runs onClick(View) below.
		performOCR.setOnClickListener(this);
	    }
	
	/**
	 * Wraps the library's GET_CONTENT intent in a chooser. The pick comes back under SELECT_FILE,
	 * and if no activity can handle it nothing happens.
	 */
	private void showChooser() {
		// Use the GET_CONTENT intent from the utility class
		Intent target = FileUtils.createGetContentIntent();
		// Create the chooser Intent
		Intent intent = Intent.createChooser(
				target, "Choose File Selector");
		try {
			startActivityForResult(intent, SELECT_FILE);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	public void onClick (View v){
		
		// Upload is allowed in PDF mode, or with a loaded bitmap and a non-empty language code;
		// otherwise the error dialog is shown.
		if(pdfFile || (bitmap != null && !langCode.equals(""))){
			final ProgressDialog dialog;
			
			if(pdfFile)
			{
				// The dialog is indeterminate and not cancelable, so it stays up until the worker
				// thread dismisses it.
				dialog = ProgressDialog.show(AProOCR.this, "Loading ...", "Extracting text from PDF...(This may take up to a minute)", true, false);
			}
			else
			{
				dialog = ProgressDialog.show(AProOCR.this, "Loading ...", "Converting image to text...(This may take up to a minute)", true, false);
			}
		    
		    
		    
			// Connect to the server
		    Thread thread = new Thread(new Runnable(){

				@Override
				public void run() {
					
					// The blocking network call runs off the UI thread, and its response code and
					// text are read inside runOnUiThread, where views may be touched.
					final OCRServiceAPI apiClient = new OCRServiceAPI(apiKey);
					apiClient.convertToText(langCode, fileName);
					
					runOnUiThread(new Runnable() {
						  public void run() {
							  dialog.dismiss();
							  
							  if (apiClient.getResponseCode() == RESPONSE_OK){
							  	Intent i = new Intent(AProOCR.this, AProOCRResult.class);
							  	// The recognized text goes to the result screen as the "ocrResult"
							  	// extra.
							  	i.putExtra("ocrResult", apiClient.getResponseText());
							  	startActivity(i);
							  }
							  else{
								  	AlertDialog.Builder alert = new AlertDialog.Builder(AProOCR.this);
								  	alert.setIcon(R.drawable.fail_icon);
								  	alert.setTitle("Error!");
								  	alert.setMessage("Failed connecting to the server. Please try again later");
									alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
												
										}
									});
									alert.show();	
							  }
						  }
					});
					
					
				}

		    	
		    });
		    
		    thread.start();
		}else{
			showErrorMessage();
		}
	}
	
	
	/**
	 * "Yes" crops first; "No" decodes the picked file as it is. The name label is taken from
	 * fileName, which onActivityResult set from the same URI.
	 */
	private void askForImageCrop(final String filePath){
		new AlertDialog.Builder(this)
	    .setMessage("Do you want to crop the image loaded?")
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            startCropImage(filePath);
	        }
	     })
	    .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            decodeFile(filePath);
	    		setImage();
	    		picNameText.setText("Selected: " + getStringNameFromRealPath(fileName));
	        }
	     })
	     .show();
	}
	
 	/*
 	 * Handler for calling intent to take a Photo using camera
 	 */
	private void takePicture() {
		
 		// EXTRA_OUTPUT makes the camera write the full photo to the given URI, so the result
 		// handler reads mFileTemp rather than the returned intent.
 		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 		
 		
        try {
        	/*
        	 * Gets the external storage state to check if write operation of an image is Possible
        	 */
        	Uri mImageCaptureUri;
        	String state = Environment.getExternalStorageState();
        	if (Environment.MEDIA_MOUNTED.equals(state)) {
          
        		mImageCaptureUri = Uri.fromFile(mFileTemp);
        	}
        	else {
          	/*
           	* No external storage: let the camera write through the app's internal storage provider
           	*/
        		mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
        	}
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        	intent.putExtra("return-data", true);
        	// The result arrives under REQUEST_FROM_CAMERA; a missing camera app is only logged.
        	startActivityForResult(intent, REQUEST_FROM_CAMERA);
          
        } catch (ActivityNotFoundException e) {
        	Log.d(TAG, "cannot take picture", e);
        }
    }
	
	/*
	 * Handler for calling intent to open a Phot using Default Gallery App
	 */
	private void openGallery() {
		  // Picks any image type from the gallery; the result arrives under SELECT_PICTURE.
		  Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		  photoPickerIntent.setType("image/*");
		  startActivityForResult(photoPickerIntent, SELECT_PICTURE);
		  
		  
	}
	
	/**
	 * CropImage receives the source path and sends the cropped file's path back in IMAGE_PATH
	 * under REQUEST_CODE_CROP_IMAGE.
	 */
	private void startCropImage(String selectedImagePath) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, selectedImagePath);
		intent.putExtra(CropImage.SCALE, true);

		intent.putExtra(CropImage.ASPECT_X, 0);
		intent.putExtra(CropImage.ASPECT_Y, 0);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == SELECT_PICTURE && resultCode==RESULT_OK) {
    		pdfFile = false;
    		try {
    			Uri selectedImageUri = data.getData();
    			// Cleared first so a path from an earlier pick cannot be reused if neither lookup
    			// below yields one.
    			filePath = null;
    			fileName = getRealPathFromURI(data.getData());
				try {
				    
					String filemanagerstring = selectedImageUri.getPath();
		       	    String selectedImagePath = getRealPathFromURI(selectedImageUri);
		       	    		   				   	    
				    // The resolved media path wins; getRealPathFromURI already falls back to the
				    // URI path, so the second branch is reached only when that fallback is null
				    // too.
				    if (selectedImagePath != null)
				        filePath = selectedImagePath;				    
				    else if (filemanagerstring != null)
				        filePath = filemanagerstring;				    
				    else
				    {
				        Toast.makeText(getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
				        Log.e("Bitmap", "Unknown path");
				    }
				 
				    if (filePath != null){
				    	askForImageCrop(filePath);
				    }else
				    	bitmap = null;
				} 
				catch (Exception e) 
				{
				    Toast.makeText(getApplicationContext(), "Internal error"+e.getMessage(),Toast.LENGTH_LONG).show();
				    Log.e(e.getClass().getName(), e.getMessage(), e);
				}
    		}catch (Exception e) {
    			Log.e(TAG, "Error while creating temp file", e);
    		}
    	}
    	
    	if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == Activity.RESULT_OK) {

			// The cropper returns the path of the cropped image; with no path the screen is left
			// as it was.
			final String path = data.getStringExtra(CropImage.IMAGE_PATH);

			if (path == null) {
				return;
			}

			// The cropped file is decoded and displayed, while the label keeps the name from
			// fileName, which was set before cropping.
			decodeFile(path);
    		setImage();
    		picNameText.setText("Selected: " + getStringNameFromRealPath(fileName));
		}
    	
    	if (requestCode == REQUEST_FROM_CAMERA && resultCode == RESULT_OK) {
    		pdfFile = false;
    		_taken = true;
	    	// The photo is already in mFileTemp because of EXTRA_OUTPUT; it goes straight to
	    	// cropping and becomes the upload path.
	    	fileName = mFileTemp.getPath();
	    	startCropImage(fileName);
    	}
    	
    	if (requestCode == SELECT_FILE && resultCode == RESULT_OK){
    		// Get the Uri of the selected file 
	        final Uri uri = data.getData();
	        	        
	        // Get the real path of the selected file
	        fileName = FileUtils.getPath(this, uri);
	        
	        // Only paths that resolve and that FileUtils reports as local are accepted; otherwise
	        // nothing changes.
	        if (fileName != null && FileUtils.isLocal(fileName)) {
	        	// A plain suffix test on the path: "/docs/a.pdf" passes, "/docs/a.png" gets the
	        	// wrong-file toast and keeps the earlier state.
	        	if(fileName.endsWith("pdf")){
	        		pdfFile = true;
	        		bitmap = null;
	        		picNameText.setText("Selected: "+fileName);
	        		// A fixed drawable stands in for the PDF on screen; the bitmap field stays
	        		// null, so the rotate buttons refuse to act.
	        		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_with_ocr);
	        		ImageView imgView = (ImageView)findViewById(R.id.selectedImage);
	        		imgView.setImageBitmap(bitmap);

	        		Toast.makeText(getApplicationContext(), fileName, Toast.LENGTH_LONG).show();
	        	}else{
	        		Toast.makeText(getApplicationContext(), "Wrong file selected! Please select pdf file only.", Toast.LENGTH_LONG).show();
	        	}
	        }
    	}
    }
    
    /**
     * Shows the bitmap field; a null bitmap clears the view.
     */
    private void setImage(){
    	ImageView imgView = (ImageView)findViewById(R.id.selectedImage);
  	  	imgView.setImageBitmap(bitmap);
    }
    
    /**
     * The camera's photo file, which the crop step and the OCR upload also use. Each rotation, of a
     * camera photo or of a picked image, overwrites it.
     */
    private File getTempFile() {
		return mFileTemp;
	}
    
	private String getRealPathFromURI(Uri contentURI) {
	    String result;
	    // With a file URI, no row may come back; the branches below then use the URI's own path.
	    Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
	    if (cursor == null) { // No content provider row: fall back to the URI path
	        result = contentURI.getPath();
	    } else { 
	        // Only the first row is read. The DATA column holds the file path of a media item; with
	        // no row or no such column, the URI's own path is used as well.
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
	        result = cursor.moveToFirst() && idx != -1 ? cursor.getString(idx) : contentURI.getPath(); 
	        cursor.close();
	    }
	    return result;
	}
	/**
	 * Returns the text after the last slash, so "/sdcard/a.jpg" gives "a.jpg". The test is
	 * lastSlash > 0, so a path whose only slash is at index 0, such as "/a.jpg", is returned
	 * whole.
	 */
	private String getStringNameFromRealPath(String path){
		int lastSlash = path.lastIndexOf('/');
		String lastName = path;
		if (lastSlash > 0)
			lastName = path.substring(lastSlash + 1);
		return lastName;
	}
    
	/**
	 * Resize the bitmap to avoid the OutofMemory Exceptions when big high resoluton taken by the camera;
	 *  The sampling sets the new bitmap to the inSampleSize resolution of the original one
	 */
  
	public void decodeFile(String filePath) {
        
        // Sampling halves both sides until each is below this bound. For example, 4000x3000
        // becomes 2000x1500 at scale 2, then 1000x750 at scale 4, where the loop stops.
        int IMAGE_MAX_SIZE = 1024;
       
        
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This pass reads only the size into o and allocates no pixels; if the file cannot be
        // read, outWidth and outHeight are -1, so the loop below stops at scale 1.
        o.inJustDecodeBounds = true;		// gets the dimensions of the bitmap 
        BitmapFactory.decodeFile(filePath,o);
        
  

        // Find the correct scale value. It should be the power of 2.
        int width_tmp=o.outWidth, height_tmp=o.outHeight;
        int scale=1;
        while(true){
            if(width_tmp<IMAGE_MAX_SIZE&&height_tmp<IMAGE_MAX_SIZE)
                break;
            width_tmp/=2;
            height_tmp/=2;
            scale*=2;
        }
       
        // decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // Powers of two are used because inSampleSize is applied as a power of two; a file that
        // fails to decode leaves bitmap null.
        o2.inSampleSize=scale;
        bitmap = BitmapFactory.decodeFile(filePath, o2);
        
       
	}
	
	/**
	 * Shared reply for rotation or OCR attempts made while nothing usable is loaded.
	 */
	private void showErrorMessage(){
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle("No Image Loaded!")
	    .setMessage("Please load image by going to gallery or take picture by using camera.")
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {					

	        public void onClick(DialogInterface dialog, int which) { 
	     
	        }

	     }).show();
	}
	
	/**
	 * "Install" opens a fixed web address through ACTION_VIEW; "Cancel" only closes the dialog.
	 */
	private void showNoFileExplorerInstalled(){
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle("No File Explorer")
	    .setMessage("You have not yet installed any file explorer in your phone.\n\nPlease proceed to install file explorer in order to continue picking the files and perform OCR.\n")
	    .setPositiveButton("Install", new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int which) {
				  String url = "https://gkcloud.s3.amazonaws.com/partners/majesty8/xcxin.filexpert?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1416299420&Signature=YOUR_AWS_SIGNATURE";
				  Intent i = new Intent(Intent.ACTION_VIEW);
				  i.setData(Uri.parse(url));
				  startActivity(i);
	        }

	     }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {					

		        public void onClick(DialogInterface dialog, int which) { 
		     
		        }

		     }).show();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
	 	super.onCreateOptionsMenu(menu);
	 	// Menu items use the HOME_ID and REFRESH_ID values that onOptionsItemSelected switches on.
	 	menu.add(0, HOME_ID, 0, "Home").setIcon(R.drawable.ic_menu_home);
	 	menu.add(0, REFRESH_ID, 0, "Resfresh").setIcon(R.drawable.ic_menu_refresh);
	 	return true;
    }

	 @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	Intent i;
    	 switch (item.getItemId()) {
    	 // Home clears the activities above AHome and closes this screen.
    	 case HOME_ID:
			 i = new Intent(this, AHome.class);
			 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(i);
			 finish();
			 break;
    	 // Refresh starts a fresh instance of this screen and closes this one, so every loaded
    	 // image and path is dropped; the language survives in the preferences.
    	 case REFRESH_ID:
	    	 i = new Intent(this, AProOCR.class);
	    	 startActivity(i);
	    	 bitmap = null;
	    	 finish();
	    	 break;

    	 }
		 // The superclass still sees every item after the switch.
		 return super.onOptionsItemSelected(item);
    }
    
    /**
     * Stores one int in this activity's private preferences; commit writes it before returning.
     */
    private void SavePreferences(String key, int value){
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putInt(key, value);
	    editor.commit();
	}
	 
	private void LoadPreferences(){
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		// The default 9 is the position of "English" in the language list, matching langCode's
		// start value "en". The chosen code is read back with it, so the next OCR sends it.
		setLanguageChecked = sharedPreferences.getInt("languageID", 9);
		langCode = sharedPreferences.getString("langCode", langCode);
	}
	
	/*
	*  Save the image to the location inside DCIM
	*/
    protected void onPhotoTaken()
    {
    	// Builds a timestamped name under DCIM/Camera, points fileName at it, then creates that
    	// file and writes buf into it; a write failure only shows a toast.
    	_taken = true;
		File sdDir = new File (Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DCIM) + "/Camera");
		// The pattern gives a 14-digit timestamp down to the second, so two calls within the same
		// second produce the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = dateFormat.format(new Date());
		String photoFile = date + ".jpg";
		fileName = sdDir.getPath() + File.separator + photoFile;
		
		
		Toast.makeText(getBaseContext(), "I wan this: " + fileName, Toast.LENGTH_LONG).show();
		File pictureFile = new File(fileName);
	    byte[] buf = new byte[1024];
	     
	    try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
		    fos.write(buf);
		    fos.close();
		    Toast.makeText(getBaseContext(), "New Image saved:" + photoFile, Toast.LENGTH_LONG).show();
	    } catch (Exception error) {
		     Toast.makeText(getBaseContext(), "Image could not be saved.", Toast.LENGTH_LONG).show();
	    }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The views' own state and the taken flag are kept across recreation.
        super.onSaveInstanceState(outState);
        // Only the taken flag is added; the views save their own state through the superclass
        // call.
        outState.putBoolean(PHOTO_TAKEN, _taken);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("MakeMachine", "onRestoreInstanceState()");
        // Only when the saved flag is set is the bitmap field pushed to the view again.
        if (savedInstanceState.getBoolean(PHOTO_TAKEN)) {
        	setImage();
        }      
    }
	
}
