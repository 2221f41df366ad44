package evremex.Android.Inspections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draws one signature with the finger (extras "title" and "fileName", a name under
 * Global.picturePath; "tenantId" names the signing tenant of a multi-tenant inspection). Save
 * writes it as a PNG and returns 1, Clear deletes the file and returns 2, back leaves it as it was.
 */
public class SignatureEdit extends AppCompatActivity {

	private static final String TAG = "evremex.Android.Inspections.SignatureEdit";
	private static final int SAVED = 1;
	private static final int CLEARED = 2;

	private SignatureView mSignature;
	private String mFileName;

	/** The drawing surface: each touch from down to up adds one stroke in black on white. */
	public static class SignatureView extends View {
		private final Path mPath = new Path();
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public SignatureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			// 4 dp is converted to pixels. Example: at density 2.0 the stroke is 8 px.
			mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			setBackgroundColor(Color.WHITE);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// ACTION_DOWN starts a new subpath, so separate strokes are not joined. MOVE and UP
			// extend it, and other actions only redraw.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				mPath.moveTo(event.getX(), event.getY());
			else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)
				mPath.lineTo(event.getX(), event.getY());
			invalidate();
			// Returning true claims the gesture, so the MOVE and UP events of the same touch
			// arrive here.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(mPath, mPaint);
		}

		/** The signature as shown: the strokes on the white background. */
		public Bitmap getBitmap() {
			// At least 1×1, because createBitmap throws for a zero width or height, which a view
			// has before layout.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			// draw() includes the white background, so the PNG is not transparent behind the
			// strokes.
			draw(new Canvas(bitmap));
			return bitmap;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_edit);

		mFileName = getIntent().getStringExtra("fileName");
		((TextView) findViewById(R.id.lblSignatureTitle)).setText(getIntent().getStringExtra("title"));
		mSignature = findViewById(R.id.signatureView);

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result of delete() is ignored. A missing file still returns CLEARED.
				new File(Global.picturePath + mFileName).delete();
				setResult(CLEARED);
				finish();
			}
		});
	}

	/** Writes the pad as a PNG and returns SAVED. */
	private void save() {
		try {
			// An existing signature under this name is overwritten.
			FileOutputStream out = new FileOutputStream(Global.picturePath + mFileName);
			try {
				mSignature.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// The stream is closed even if compress throws.
				out.close();
			}
			setResult(SAVED);
			finish();
		} catch (Exception ex) {
			String error = "Unable to save the signature: " + ex.getMessage();
			Common.Utils.logException(error, ex);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(this, error, false);
		}
	}
}
