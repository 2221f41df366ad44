/*
 * Shows the images attached to one inspection detail in a pager, and adds new ones from the camera
 * or from the picture gallery. A capture or pick is recorded in two fields: the temporary source
 * file and the next free final name. onActivityResult then passes them to moveImageFromExternal,
 * which recompresses, rotates, optionally stamps and saves the image, inserts a MEDIA row and
 * opens FullScreenImage. onCreateView and onResume rebuild both pagers from the files on disk. A
 * second pager shows original images that a background thread fetches through SAX, guarded by the
 * shared synchronizing flag in Global.service.syncMonitor, with UI work posted back through a
 * Handler.
 */
package evremex.Android.Inspections;

import evremex.Android.Inspections.Common.Connectivity;
import evremex.Android.Inspections.Common.Utils;
import evremex.Android.Inspections.Common.ysiDialog;
import evremex.Android.Inspections.Common.ysiProgressDialog;

import DataClasses.InspDetail;

import XML.SAX;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fields mAppImage and mCameraStoredImage carry state from the moment an intent is launched
 * until onActivityResult. Both must still hold the names chosen at launch when the result arrives.
 */
public class TabCamera extends Fragment {

    private static final String TAG = "evremex.Android.Inspections.TabCamera";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume the camera launch.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1000;

    private ViewPager mPager;
    private ViewPager mOriginalImagesGalleryPager;
    private TextView lblNumberOfImages;
    private Button btnPicture;
    private Button btnLibrary;
    private Button btnSyncOriginalImages;
    private SyncOriginalImagesThread mSyncOriginalImagesThread;

    /**
     * Request codes that route onActivityResult. FULL_SCREEN_IMAGE is handled only when its result
     * code is 30.
     */
    private static final int FULL_SCREEN_IMAGE = 1;
    private static final int CAMERA = 2;
    private static final int RESULT_LOAD_IMG = 3;
    /**
     * hMy and hSingle are read from the fragment arguments in onCreate. They build the file names
     * in startCameraActivity and loadImagefromGallery, the extras for FullScreenImage, and the
     * hInspection value of the MEDIA row.
     */
    private int hMy;
    private int hSingle;
    private InspDetail mInspDetail;
    /**
     * Set to false when onCreate fails. onCreateView and onResume then skip all view setup and
     * refresh, so the view fields stay null.
     */
    private boolean mInitUI = true;
    private FragmentActivity mActivity = null;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the fragment. Runnables posted from SyncOriginalImagesThread run there.
     */
    private Handler mBroadcastMessageHandler = new Handler();

    /**
     * mCameraStoredImage is where the capture is written before processing. mAppImage is the
     * final, indexed destination chosen by the free-slot search.
     */
    File mCameraStoredImage = null;
    File mAppImage = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.tab_camera, container, false);
        // Skipped entirely when onCreate could not read the arguments.
        if (mInitUI) {
            // Remove leftover temporary camera images
            File[] files = (new File(Global.picturePath)).listFiles();
            for (File file : files) {
                // MI_ is the prefix that startCameraActivity and loadImagefromGallery give to
                // temporary capture names.
                if (file.getName().startsWith("MI_")) {
                    file.delete();
                }
            }

            mPager = (ViewPager) result.findViewById(R.id.pager);
            // The adapter gets only the image files that currently exist (see getImageFileList).
            mPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getImageFileList(), hMy, hSingle));
            lblNumberOfImages = (TextView) result.findViewById(R.id.lblNumberOfImages);
            lblNumberOfImages.setText(Integer.toString(mPager.getAdapter().getCount()));

            btnPicture = (Button) result.findViewById(R.id.btnPicture);
            btnPicture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Global.ImageCount is the number of image slots. With every slot filled, the
                    // camera is not started and the limit dialog is shown instead.
                    if (mPager.getAdapter().getCount() >= Global.ImageCount) {
                        showImagesLimitDialog();
                        return;
                    }
                    // Refreshing the location before the capture gives the overlay coordinates a
                    // chance to match where the shot was taken.
                    if (Global.locationProvider != null)
                        Global.locationProvider.refreshLocation();

                    launchNextScreen();
                }
            });

            btnLibrary = (Button) result.findViewById(R.id.btnLibrary);
            btnLibrary.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    loadImagefromGallery();
                }
            });
            // A finalized inspection is read-only here, so both ways of adding images are hidden.
            if (Global.viewFinalizedInspection) {
                btnPicture.setVisibility(View.GONE);
                btnLibrary.setVisibility(View.GONE);
            }

            mOriginalImagesGalleryPager = (ViewPager) result.findViewById(R.id.originalImagesGalleryPager);
            mOriginalImagesGalleryPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getOriginalImagesFileList(), hMy, hSingle));

            btnSyncOriginalImages = (Button) result.findViewById(R.id.btnSyncOriginalImages);
            btnSyncOriginalImages.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The sync uses the ids from mInspDetail, not the hMy/hSingle arguments.
                    syncOriginalImages(String.valueOf(mInspDetail.gethInspection()), String.valueOf(mInspDetail.gethMy()));
                }
            });
            if (Global.viewFinalizedInspection) {
                btnSyncOriginalImages.setVisibility(View.GONE);
            }
            // When the server version is below 5, the whole original-images row and its pager are
            // hidden.
            if(Global.webVersion < 5) {
                LinearLayout lLayout2 = (LinearLayout)result.findViewById(R.id.line2);
                lLayout2.setVisibility(View.GONE);
                mOriginalImagesGalleryPager.setVisibility(View.GONE);
            }

            PackageManager packageManager = getActivity().getPackageManager();
            // The picture button is disabled only when no rear camera exists and, on API 9 and
            // later, no front camera either. Below API 9 the front camera cannot be queried, so a
            // missing rear camera is enough.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // API level 9 allow to check front camera
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
                        btnPicture.setEnabled(false);
                } else {
                    btnPicture.setEnabled(false);
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Activity state: onCreate()");
        try {
            super.onCreate(savedInstanceState);
            mActivity = getActivity();
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                hMy = bundle.getInt("hMy");
                hSingle = bundle.getInt("hSingle");

                // InspDetail supplies the gethInspection/gethMy values used to build the file
                // names in the two list methods.
                mInspDetail = new InspDetail(hSingle);
            } else {
                throw new Exception("Invalid Inspection ID");
            }
        } catch (Exception e) {
            mInitUI = false;
            String msg = "Error loading Camera tab: " + e.getMessage();
            Utils.logException(msg, e);
            Log.e(TAG, msg);
            ysiDialog.Alert(getActivity(), msg, true);
        }
    }

    /**
     * Probes each slot index from 0 to Global.ImageCount - 1 for "<hInspection>_<hMy>_<i>.jpg" and
     * keeps the existing files in index order. Gaps are skipped; for example, files for slots 0
     * and 2 give a two-element list.
     */
    private List<String> getImageFileList() {
        List<String> images = new ArrayList<String>();

        for (int i = 0; i < Global.ImageCount; i++) {
            String file = String.valueOf(mInspDetail.gethInspection()) + "_" + String.valueOf(mInspDetail.gethMy()) + "_" + i  + ".jpg";

            File imageFile = new File(Global.picturePath + file);
            if (imageFile.exists()) {
                images.add(imageFile.getAbsolutePath());
            }
        }
        return images;
    }

    /**
     * Same slot probe as getImageFileList, but for names with the "_oi_" infix, which the
     * original-images pager shows.
     */
    private List<String> getOriginalImagesFileList() {
        List<String> images = new ArrayList<String>();

        for (int i = 0; i < Global.ImageCount; i++) {
            String file = String.valueOf(mInspDetail.gethInspection()) + "_oi_" + String.valueOf(mInspDetail.gethMy()) + "_" + i  + ".jpg";

            File imageFile = new File(Global.picturePath + file);
            if (imageFile.exists()) {
                images.add(imageFile.getAbsolutePath());
            }
        }
        return images;
    }

    /**
     * From API 23 the camera permission is checked at run time. If a rationale should be shown,
     * only an alert is displayed and nothing is requested, so the user must tap again. Otherwise
     * the request result comes back to onRequestPermissionsResult, which starts the camera.
     */
    private void launchNextScreen() {
        boolean cameraAllowed = false;

        // below Api 23 grant the Camera permission on install
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
                    ysiDialog.Alert(getActivity(), "Please, give permission to use the device Camera to capture images.", false);
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                }
            } else {
                cameraAllowed = true;
            }
        } else {
            cameraAllowed = true;
        }

        if(cameraAllowed) {
            startCameraActivity();
        }
    }

    private void startCameraActivity() {
        // Finds the first free slot. For example, if slots 0 and 1 exist, j goes 0 (exists), 1
        // (exists), 2 (free) and stops with mAppImage at slot 2. The loop stops at j =
        // Global.ImageCount at most.
        int j = -1;
        do {
            j++;
            String file = Global.picturePath + hMy + "_" + hSingle + "_" + j + ".jpg";
            mAppImage = new File(file);

        } while (mAppImage.exists() && j < Global.ImageCount);

        if( Build.VERSION.SDK_INT >= 24) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle ACTION_IMAGE_CAPTURE, nothing is launched and no message is
            // shown.
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Cleared first so that a failed createTempFile leaves it null and the camera is
                // not started.
                mCameraStoredImage = null;
                try {
                    File targetDirectory = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    mCameraStoredImage = File.createTempFile("MI_" + hMy + "_" + hSingle + "_" + j, ".jpg", targetDirectory);
                } catch (IOException e) {
                    String msg = "Error starting Camera activity: " + e.getMessage();
                    Utils.logException(msg, e);
                    Log.e(TAG, msg);
                    ysiDialog.Alert(getActivity(), msg, true);
                }

                // Continue only if the File was successfully created
                if (mCameraStoredImage != null) {
                    Uri mCapturedImageURI = FileProvider.getUriForFile(getActivity(), "evremex.Android.Inspections", mCameraStoredImage);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    startActivityForResult(cameraIntent, CAMERA);
                }
            }
        } else {
            // Below API 24 a plain file Uri in Global.picturePath is used. The intent is started
            // through the parent fragment, so the result is delivered to the parent's
            // onActivityResult.
            mCameraStoredImage = new File(Global.picturePath + "MI_" + hMy + "_" + hSingle + "_" + j + ".jpg");
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraStoredImage));
            getParentFragment().startActivityForResult(cameraIntent, CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                // Request for the Camera permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
        }
    }

    /**
     * Shows the slot-limit message. The OK handler is empty, so the button only dismisses the
     * dialog.
     */
    protected void showImagesLimitDialog() {
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.setMessage(getString(R.string.you_have_reached_the_limit_of_ten_images_please_delete_an_existing_image_to_add_another_));
        newFragment.setNeutralButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        newFragment.show(mActivity.getSupportFragmentManager(), "images_limit_dialog_fragment");
    }

    /**
     * Uses the same free-slot search as startCameraActivity to pick mAppImage, then opens the
     * system picker for external images through the parent fragment.
     */
    public void loadImagefromGallery() {
        if (mPager.getAdapter().getCount() >= Global.ImageCount) {
            showImagesLimitDialog();
            return;
        }
        int j = -1;
        do {
            j++;
            String file = Global.picturePath + hMy + "_" + hSingle + "_" + j + ".jpg";
            mAppImage = new File(file);

        } while (mAppImage.exists() && j < Global.ImageCount);

        // temporarily assign name to stored picture
        mCameraStoredImage = new File(Global.picturePath + "MI_" + hMy + "_" + hSingle + "_" + j + ".jpg");
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getParentFragment().startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
    }

    public void onResume() {
        // Both pagers are rebuilt on every resume so that images added or deleted in
        // FullScreenImage, or fetched by the sync, appear. An empty pager is hidden rather than
        // shown blank.
        super.onResume();
        try {
            if (Global.locationProvider != null)
                Global.locationProvider.refreshLocation();

            if (mInitUI) {
                mPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getImageFileList(), hMy, hSingle));

                if (mPager.getAdapter().getCount() == 0) {
                    mPager.setVisibility(View.GONE);
                } else {
                    mPager.setVisibility(View.VISIBLE);
                }
                lblNumberOfImages.setText(Integer.toString(mPager.getAdapter().getCount()));

                mOriginalImagesGalleryPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getOriginalImagesFileList(), hMy, hSingle));

                if (mOriginalImagesGalleryPager.getAdapter().getCount() == 0) {
                    mOriginalImagesGalleryPager.setVisibility(View.GONE);
                } else {
                    mOriginalImagesGalleryPager.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            String msg = "Error resuming the Camera tab: " + e.getMessage();
            Utils.logException(msg, e);
            Log.e(TAG, msg);
            ysiDialog.Alert(getActivity(), msg, true);
        }
    }

    /**
     * Gallery result: the DATA column gives the picked file's path, which is copied without the
     * overlay and left in place. Camera result: data is not read because the picture went to the
     * EXTRA_OUTPUT file, which is stamped and then deleted. Both open FullScreenImage on the new
     * image. Any exception becomes an alert.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d(TAG, "state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);

            if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Only the DATA column is requested. The first row gives the filesystem path of
                // the chosen image.
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();

                String picturePath = cursor.getString(columnIndex);
                File sourceImage = new File(picturePath);
                moveImageFromExternal(sourceImage, mAppImage, false);

                Intent intent = new Intent(getActivity(), FullScreenImage.class);
                intent.putExtra("hInspection", hMy);
                intent.putExtra("hSingle", hSingle);
                intent.putExtra("imgSource", "camerascreen");
                intent.putExtra("imageName", mAppImage.getPath());
                // imagePrefix is the slot name without its index and extension, the same pattern
                // used to pick mAppImage.
                intent.putExtra("imagePrefix", Global.picturePath + hMy + "_" + hSingle + "_");
                getParentFragment().startActivityForResult(intent, FULL_SCREEN_IMAGE);
            } else if (requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
                moveImageFromExternal(mCameraStoredImage, mAppImage, true);

                Intent intent = new Intent(getActivity(), FullScreenImage.class);
                intent.putExtra("hInspection", hMy);
                intent.putExtra("hSingle", hSingle);
                intent.putExtra("imgSource", "camerascreen");
                intent.putExtra("imageName", mAppImage.getPath());
                intent.putExtra("imagePrefix", Global.picturePath + hMy + "_" + hSingle + "_");
                getParentFragment().startActivityForResult(intent, FULL_SCREEN_IMAGE);
            } else if (requestCode == FULL_SCREEN_IMAGE && resultCode == 30) {
                // on Delete update the Rating
                TabScreenFragment parent = (TabScreenFragment) getParentFragment();
                parent.updateRating();
            }
        } catch (Exception e) {
            String msg = "Unable to process result: " + e.getMessage();
            Utils.logException(msg, e);
            Log.e(TAG, msg);
            ysiDialog.Alert(getActivity(), msg, true);
        }
    }

    /**
     * Copies sourceFile into destinationFile as a JPEG at the quality that brings it to at most
     * about 1,000,000 bytes. It applies the EXIF rotation and, when drawJpegImage is set, a text overlay,
     * then records the file in the MEDIA table. drawJpegImage is true only for camera shots, so
     * gallery sources are never deleted.
     */
    @SuppressLint("NewApi")
    private void moveImageFromExternal(File sourceFile, File destinationFile, boolean drawJpegImage) throws Exception {
        ExifInterface exif = new ExifInterface(sourceFile.getAbsolutePath());
        // Only the three plain rotation values are mapped. Any other orientation, including
        // undefined or mirrored values, gets no rotation.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,  ExifInterface.ORIENTATION_UNDEFINED);
        int rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;

            default:
                rotate = 0;
                break;
        }

        // Get view area size
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills bfo.outWidth/outHeight and returns
        // null. The second call decodes the full pixels with the same options.
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), bfo);

        bfo.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), bfo);

        File compressedImageFile = null;
        File tmpFile = null;
        int quality = 90;
        try
        {
            // The temp file has a fixed name in Global.picturePath, so each call overwrites the
            // previous one.
            tmpFile = new File(Global.picturePath + "temp.tmp");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);

            // max byte needed to compress
            int maxSize = 1000000;
            // Quality starts at 90 and drops by 10 until the JPEG is at most 1,000,000 bytes. For
            // example, 1.4 MB at 90 and 1.1 MB at 80, then 0.9 MB at 70, stops at quality 70.
            while (bos.toByteArray().length > maxSize) {
                bos.reset();
                quality = quality - 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            }

            FileOutputStream out = null;
            try {
                //write the compressed bitmap at the destination specified by filename.
                out = new FileOutputStream(tmpFile);
                out.write(bos.toByteArray());
            }
            catch (Exception e) {
                throw e;
            }
            finally {
                if (out != null)
                    out.close();
            }

            // The bitmap is decoded again from the compressed temp file so the rest of the steps
            // work on the reduced image. The final save uses the same quality to keep that reduction.
            bitmap.recycle();
            compressedImageFile = tmpFile;
            // The same bfo is reused, and inJustDecodeBounds is false by now, so full pixels are
            // decoded.
            bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), bfo);
        } catch (Throwable t) {
            throw t;
        }

        if (rotate > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // createBitmap returns a new rotated bitmap. With the filter flag set, the rotated
            // pixels are smoothed.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // The date is taken once, so the stamped time and DateMediaCreated in the MEDIA row match.
        Date date = Calendar.getInstance().getTime();
        String latitude = "";
        String longitude = "";
        // Only camera shots are stamped. For gallery images latitude and longitude stay empty
        // strings and are stored empty in the MEDIA row.
        if (drawJpegImage) {
            String gpsInfo = "";
            if (Global.locationProvider != null) {
                if (Global.locationProvider.getLocation() != null) {
                    // Locale.US keeps a dot as the decimal separator, with six decimals, for
                    // example 12.345678.
                    latitude = String.format(Locale.US, "%.6f", Global.locationProvider.getLocation().getLatitude());
                    longitude = String.format(Locale.US, "%.6f", Global.locationProvider.getLocation().getLongitude());
                    gpsInfo = latitude + ", " + longitude;
                }
            }
            // Date and time use the device's own formats, so the stamp follows the user's locale
            // settings.
            DateFormat df = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
            DateFormat tf = android.text.format.DateFormat.getTimeFormat(mActivity.getApplicationContext());
            String datetime = df.format(date) + " " + tf.format(date);

            //create a bitmap to the size of the image
            int height = bitmap.getHeight();

            // A Canvas needs a mutable bitmap, and bitmaps decoded by BitmapFactory with default
            // options are immutable. The image is therefore copied into a new bitmap of the same
            // size before drawing.
            Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), height, bitmap.getConfig());
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            bitmap.recycle();
            bitmap = b;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLUE);
            // The text size is a fixed 16 pixels, whatever the image resolution.
            paint.setTextSize(16);
            paint.setTextAlign(Paint.Align.LEFT);

            // overlay text drawn on the image
            String overlayText = datetime + " " + gpsInfo;

            Rect bounds = new Rect();
            // The measured text bounds place both the backing rectangle and the text, offset by
            // one text height from the left and bottom edges.
            paint.getTextBounds(overlayText, 0, overlayText.length(), bounds);

            // draw shadow
            Paint shadowPaint = new Paint();
            shadowPaint.setColor(Color.WHITE);
            shadowPaint.setAlpha(75);
            shadowPaint.setAntiAlias(true);
            // With text height h = 12, image height H = 1000 and bounds.right = 300, the rectangle
            // is (10, 976) to (314, 992) and the text baseline is at (12, 988). Alpha 75 makes the
            // white backing translucent.
            canvas.drawRoundRect(new RectF(bounds.height() - 2, bitmap.getHeight() - (2 * bounds.height()), bounds.height() + bounds.right + 2, bitmap.getHeight() - bounds.height() + 4), 4, 4, shadowPaint);

            // draw text near the bottom-left corner of the Canvas
            canvas.drawText(overlayText, bounds.height(), bitmap.getHeight() - bounds.height(), paint);
        }

        // Save bitmap to the new file
        OutputStream fOut = new FileOutputStream(destinationFile);
        // The final save reuses the quality found by the size loop, so the output stays near the
        // reduced size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
        fOut.flush();
        fOut.close();

        SimpleDateFormat csdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String out1 = csdf.format(date);
        // Records only the file name, not its path, with hMy as hInspection and the date in
        // yyyy-MM-dd HH:mm:ss.
        Global.ds.ExecuteNonQuery("INSERT INTO " + DataStoreHelper.DatabaseTable.MEDIA.getName() + "(hInspection , FileName, Latitude, Longitude, DateMediaCreated) VALUES(" + hMy + ", '" + destinationFile.getName() + "', '" + latitude + "', '" + longitude + "', '" + out1 + "') ");

        // delete temp file
        compressedImageFile.delete();

        // cleanup the source image
        if (drawJpegImage) {
            // By this point the destination file and its MEDIA row already exist. A failed delete
            // still throws, which onActivityResult reports as an alert.
            boolean deleted = sourceFile.delete();
            if (!deleted) {
                throw new Exception("Fail delete file: " + sourceFile.getPath());
            }
        }
    }

    /**
     * Runs the network calls off the UI thread. It first fetches the list of media ids, then
     * requests each image, passing its position in the list as the index. Every UI action is
     * posted through mBroadcastMessageHandler.
     */
    public class SyncOriginalImagesThread extends Thread {

        private String hInspection;
        private String hDetail;
        private List<String> mImagesIds;

        public SyncOriginalImagesThread(final String hInspection, final String hDetail) {
            this.hInspection = hInspection;
            this.hDetail = hDetail;
        }

        @Override
        public void run() {
            boolean error = false;
            try {
                mImagesIds = SAX.GetOriginalImagesIds(hInspection, hDetail, false);
            } catch (final Exception e) {
                error = true;
                mBroadcastMessageHandler.post(new Runnable() {
                    public void run() {
                        String msg = "Loading original images for inspection #" + hInspection + " detail #" + hDetail + " error: " + e.getMessage();
                        Utils.logException(msg, e);
                        displayAlert(msg);
                    }
                });
            }

            if (!error) {
                // A failure on one image posts an alert and the loop moves on to the next id. Null
                // or empty ids are skipped, but their position still uses up an index.
                for (int i = 0; i < mImagesIds.size(); i++) {
                    final String mediaId = mImagesIds.get(i);
                    if (mediaId != null && !mediaId.isEmpty()) {
                        try {
                            SAX.GetOriginalImage(mediaId, hInspection, hDetail, String.valueOf(i));
                        } catch (final Exception e) {
                            mBroadcastMessageHandler.post(new Runnable() {
                                public void run() {
                                    String msg = "Loading original images for inspection #" + hInspection + " detail #" + hDetail + " media #" + mediaId + " error: " + e.getMessage();
                                    Utils.logException(msg, e);
                                    displayAlert(msg);
                                }
                            });
                        }
                    }
                }
            }

            // Posted whether or not errors occurred. It releases the synchronizing flag taken in
            // syncOriginalImages, reloads the original-images pager and closes the progress dialog
            // opened before the thread started.
            mBroadcastMessageHandler.post(new Runnable() {
                public void run() {
                    Global.service.syncMonitor.setIsSynchronizing(false);
                    setOriginalImagesGalleryAdapter();
                    ysiProgressDialog.dismiss(mActivity);
                }
            });
        }
    }

    /*
     * Sync the "original images" for current inspection
     */
    private void syncOriginalImages(String hInspection, String hDetail) {
        // setIsSynchronizing(true) fails while another sync holds the flag. After it succeeds, the
        // flag is cleared again on the no-connection path.
        if (Global.service.syncMonitor.setIsSynchronizing(true)) {
            Connectivity conn = new Connectivity(getActivity().getApplicationContext());
            if (conn.isConnected()) {
                // The progress dialog opened here is dismissed by the thread's final posted
                // runnable.
                ysiProgressDialog.show(mActivity, getString(R.string.loading_original_images), 0);
                mSyncOriginalImagesThread = new SyncOriginalImagesThread(hInspection, hDetail);
                mSyncOriginalImagesThread.start();
            } else {
                Global.service.syncMonitor.setIsSynchronizing(false);
                Toast.makeText(getActivity(), R.string.internet_connection_is_not_available, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same rebuild and hide-when-empty step as the second half of onResume. It runs on the
     * Handler's thread after a sync.
     */
    private void setOriginalImagesGalleryAdapter() {
        mOriginalImagesGalleryPager.setAdapter(new ImageAdapter(getChildFragmentManager(), getOriginalImagesFileList(), hMy, hSingle));
        if (mOriginalImagesGalleryPager.getAdapter().getCount() == 0) {
            mOriginalImagesGalleryPager.setVisibility(View.GONE);
        } else {
            mOriginalImagesGalleryPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes false as the third argument, unlike the error paths elsewhere in the class, which
     * pass true.
     */
    private void displayAlert(String msg) {
        ysiDialog.Alert(getActivity(), msg, false);
    }
}
