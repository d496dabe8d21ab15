/*
 * Stand-in for the crop library's CropImage activity, which no registry serves. It shows the image
 * at IMAGE_PATH with a crop rectangle (at first the whole image) whose edges, corners or inside
 * the user drags; Save writes the cropped image back to IMAGE_PATH and returns RESULT_OK with
 * IMAGE_PATH, Discard or Back return RESULT_CANCELED.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	/**
	 * SCALE, ASPECT_X and ASPECT_Y are only declared, and onCreate reads no extra but IMAGE_PATH.
	 * In this stub the crop rectangle therefore keeps no aspect ratio and the image is never
	 * scaled. The library's CropImage differs: it holds the rectangle to the aspectX:aspectY ratio
	 * when those extras are given.
	 */
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	private String imagePath;
	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imagePath = getIntent().getStringExtra(IMAGE_PATH);
		bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cropView = new CropView(this, bitmap);

		Button discard = new Button(this);
		discard.setText("Discard");
		discard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button save = new Button(this);
		save.setText("Save");
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCrop();
			}
		});

		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(discard, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons);
		setContentView(root);
	}

	private void saveCrop() {
		RectF crop = cropView.crop;
		int left = Math.round(crop.left), top = Math.round(crop.top);
		int width = Math.max(1, Math.round(crop.right) - left), height = Math.max(1, Math.round(crop.bottom) - top);
		Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
		try {
			FileOutputStream out = new FileOutputStream(imagePath);
			cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, imagePath));
		finish();
	}

	/** Shows the image fitted to the view; the crop rectangle is kept in image pixels. */
	static class CropView extends View {
		private static final float GRAB = 40;
		final RectF crop;
		private final Bitmap image;
		private final Paint frame = new Paint();
		private final Paint shade = new Paint();
		private boolean moveLeft, moveTop, moveRight, moveBottom, moveAll;
		private float lastX, lastY;

		CropView(Context context, Bitmap image) {
			super(context);
			this.image = image;
			crop = new RectF(0, 0, image.getWidth(), image.getHeight());
			frame.setColor(Color.YELLOW);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(4);
			shade.setColor(0x88000000);
		}

		private float scale() {
			if (getWidth() == 0 || getHeight() == 0) {
				return 1;
			}
			return Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float s = scale();
			RectF shown = new RectF(0, 0, image.getWidth() * s, image.getHeight() * s);
			canvas.drawBitmap(image, null, shown, null);
			RectF box = new RectF(crop.left * s, crop.top * s, crop.right * s, crop.bottom * s);
			canvas.drawRect(0, 0, shown.right, box.top, shade);
			canvas.drawRect(0, box.bottom, shown.right, shown.bottom, shade);
			canvas.drawRect(0, box.top, box.left, box.bottom, shade);
			canvas.drawRect(box.right, box.top, shown.right, box.bottom, shade);
			canvas.drawRect(box, frame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float s = scale();
			float x = event.getX() / s, y = event.getY() / s, grab = GRAB / s;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				moveLeft = Math.abs(x - crop.left) < grab;
				moveRight = !moveLeft && Math.abs(x - crop.right) < grab;
				moveTop = Math.abs(y - crop.top) < grab;
				moveBottom = !moveTop && Math.abs(y - crop.bottom) < grab;
				moveAll = !(moveLeft || moveRight || moveTop || moveBottom) && crop.contains(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = x - lastX, dy = y - lastY;
				if (moveAll) {
					dx = Math.max(-crop.left, Math.min(image.getWidth() - crop.right, dx));
					dy = Math.max(-crop.top, Math.min(image.getHeight() - crop.bottom, dy));
					crop.offset(dx, dy);
				}
				if (moveLeft) crop.left = Math.max(0, Math.min(crop.right - 1, crop.left + dx));
				if (moveRight) crop.right = Math.min(image.getWidth(), Math.max(crop.left + 1, crop.right + dx));
				if (moveTop) crop.top = Math.max(0, Math.min(crop.bottom - 1, crop.top + dy));
				if (moveBottom) crop.bottom = Math.min(image.getHeight(), Math.max(crop.top + 1, crop.bottom + dy));
				invalidate();
				break;
			default:
				break;
			}
			lastX = x;
			lastY = y;
			return true;
		}
	}
}
