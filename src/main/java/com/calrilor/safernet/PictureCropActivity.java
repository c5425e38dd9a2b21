/*
 * Lets the user take a photo or pick one from a gallery app, rotate and crop it, and hands the
 * crop back as a Base64 PNG string in Space.storage.tempStr. The options menu starts the camera or
 * the picker after runtime permission checks. Either result ends up in the single temp file
 * mFileTemp, then init decodes it downscaled, applies its EXIF rotation and shows it in the crop
 * view. Rotate edits srcBitmap and rewrites mFileTemp, so the file and the view stay in step. Save
 * requires mFileTemp to exist, then the crop view's async crop calls back into onCropped, which
 * finishes with RESULT_OK.
 */
package com.calrilor.safernet;

import android.Manifest;
import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureCropActivity extends SafernetBaseActivity {


    @Bind(R.id.img)
    CropImageView mPhotoView;

    @Bind(R.id.wr_zoom_level)
    View wrFooter;

    /**
     * Single working copy of the chosen image, made lazily by createTempFile; whether it exists on
     * disk is what Save and Rotate check before acting.
     */
    File mFileTemp;
    private Uri mImageUri = null;
    private ContentResolver mContentResolver;
    private float minScale = 1f;
    /**
     * Decoded, downscaled and EXIF-rotated bitmap now shown in the crop view; Rotate replaces it
     * with the rotated copy, and it is null before any image loads or after a failed decode.
     */
    private Bitmap srcBitmap = null;

    @Bind(R.id.toolbar_title)
    TextView mTitle;


    @Bind(R.id.ch_auto_zoom)
    CheckBox chAutoZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_crop);
        DepInjector.bind(this);
        mTitle.setGravity(Gravity.LEFT);
        mTitle.setText("Upload Picture");
        mContentResolver = getContentResolver();
        chAutoZoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPhotoView.setAutoZoomEnabled(isChecked);
            }
        });
        // The crop runs asynchronously: Save only starts it, and the result arrives here when it
        // completes, which leads to onCropped.
        mPhotoView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {

            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                onCropped(result);
            }
        });

        // Keeps the decoded bitmap out of the view's saved instance state bundle.
        mPhotoView.setSaveBitmapToInstanceState(false);

        // The zoom and rotate footer stays hidden until init shows it for a loaded image.
        wrFooter.setVisibility(View.GONE);
    }

    /**
     * Encodes the crop as lossless PNG (the quality 100 does not matter for PNG), then as Base64
     * with default flags, which wraps lines. The result intent carries no data, so the crop
     * reaches the caller only through Space.storage.tempStr. Any failure, such as a null bitmap,
     * keeps the screen open and shows a toast.
     */
    private void onCropped(CropImageView.CropResult result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            String base64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            Space.storage.tempStr = base64;
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            Utils.log("ERR", e);
            Toast.makeText(this, "Unable to crop the image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * createBitmap with the rotation matrix sizes the output to the rotated bounds, so an 800x600
     * source at -90 degrees becomes 600x800, with filtering on.
     */
    private Bitmap doRotateBitmap(Bitmap srcBitmap, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
    }

    @OnClick(R.id.btn_rotate90)
    void onBtnRotateClicked() {
        // There is nothing to rotate before an image has been loaded.
        if (mFileTemp == null) {
            return;
        }
        if (!mFileTemp.exists() || srcBitmap == null) {
            return;
        }
        // -90 is a quarter turn counterclockwise; srcBitmap is replaced, so taps accumulate and
        // four taps return to the start.
        Bitmap bmp = doRotateBitmap(srcBitmap, -90);
        srcBitmap = bmp;
        mPhotoView.setImageBitmap(bmp);
        FileOutputStream fileOutputStream = null;
        // Rewrites mFileTemp with the rotated pixels so the file matches what the view shows; a
        // write failure is only logged, and the view stays rotated.
        try {
            fileOutputStream = new FileOutputStream(mFileTemp);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            Utils.log("ERRR", e);
        } finally {
            if (fileOutputStream != null) {
                Utils.closeQuietly(fileOutputStream);
            }
        }
    }

    @OnClick(R.id.btn_ok)
    void onBtnSaveClicked() {
        // The temp file exists only once a camera or gallery result has been written to it, and
        // doPickPic deletes it when a new pick starts, so a cancelled pick also ends up here.
        boolean hasImage = (mFileTemp != null && mFileTemp.exists());
        if (!hasImage) {
            Toast.makeText(this, "Please select an image from gallery or camera", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "Cropping", Toast.LENGTH_LONG).show();
        try {
            File f = createCroppedTempFile();
            getImageUri(f.getPath());
            // Returns at once; the cropped result goes to the listener set in onCreate, and only
            // errors thrown while starting the crop are caught below.
            mPhotoView.getCroppedImageAsync();
        } catch (Exception e) {
            Utils.log("ERR", e);
            Toast.makeText(this, "Unable to crop the image", Toast.LENGTH_LONG).show();
        }

    }

    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked() {
        // Clears the crop view and fades the footer out over 400 ms; mFileTemp and srcBitmap are
        // left unchanged.
        mPhotoView.setImageBitmap(null);
        wrFooter.animate().setDuration(400).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        wrFooter.setVisibility(View.GONE);
                        // Restores full opacity once the footer is hidden; init sets its own
                        // starting alpha when it shows the footer again.
                        wrFooter.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload_picture_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The camera branch consumes the click by returning true; the gallery branch starts the
        // pick and then falls through to false.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.mnu_camera) {
            takePic();
            return true;
        } else if (id == R.id.mnu_gallery) {
            pickPic();
        }

        return false;
    }

    /**
     * Uses the shared external storage root when it is mounted, otherwise the app's private files
     * directory. The name is fixed, so every call in the same storage state gives the same path
     * and a new image overwrites the old one. Only a File object is made here; the file itself
     * appears when the camera or the gallery copy writes it.
     */
    private void createTempFile() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp-avatar.jpg");
        } else {
            mFileTemp = new File(getFilesDir(), "temp-avatar.jpg");
        }
    }

    /**
     * mFileTemp is not changed here. Any previous cropped file is deleted and an empty one
     * created.
     */
    private File createCroppedTempFile() throws IOException {
        Environment.getExternalStorageState();
        File croppedFile = new File(getCacheDir(), "temp-avatar-cropped.png");
        if (croppedFile.exists())
            croppedFile.delete();
        croppedFile.createNewFile();
        return croppedFile;
    }

    /**
     * Gives the camera a FileProvider content URI for mFileTemp through EXTRA_OUTPUT, so the
     * full-size photo is written into that file. The authority is the package name plus .provider
     * and must match the provider declared in the manifest.
     */
    private void doTakePic() {
        if (mFileTemp == null) {
            createTempFile();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri imageCaptureUri = FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    mFileTemp);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
            intent.putExtra("return-data", true);
            // The result returns to onActivityResult under REQ_CAM; ActivityNotFoundException
            // means no app can handle the capture intent.
            startActivityForResult(intent, REQ_CAM);
        } catch (ActivityNotFoundException e) {
            Utils.log("Can't take picture", e);
            Toast.makeText(this, "Can't take picture", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * REQ_CAM is also the request code for the camera-plus-storage permission request in takePic;
     * the storage request before a gallery pick uses the literal 111.
     */
    private static final int REQ_CAM = 100;
    private static final int REQ_CAM_AFTER_PERM = 103;
    private static final int REQ_GALLERY = 101;

    /**
     * Needs both camera and external-storage write permission. If either is missing, both are
     * requested together in that order, and onRequestPermissionsResult reads the answers by that
     * order.
     */
    private void takePic() {
        boolean hasPerm = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);

        if (!hasPerm) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CAM);
        } else {
            doTakePic();
        }
    }


    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; neither stream is closed here,
     * so the caller must close them.
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Fades the footer in from alpha 0 over 400 ms, then decodes on the calling thread. mImageUri
     * must already point at file, because getBitmap reads the pixels through the URI and the
     * orientation from the file.
     */
    private void init(File file) {
        wrFooter.setVisibility(View.VISIBLE);
        wrFooter.setAlpha(0);

        wrFooter.animate().setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                wrFooter.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1f)
                .start();
        // A failed decode gives null, which leaves the crop view empty and makes Rotate return
        // early.
        srcBitmap = getBitmap(mImageUri, file);
        mPhotoView.setImageBitmap(srcBitmap);
    }


    /**
     * Longest side, in pixels, that getBitmap aims for when it picks a power-of-two sample size.
     */
    private final int IMAGE_MAX_SIZE = 1024;

    /**
     * Decodes in two passes because the bounds-only decode uses up the first stream: pass one
     * reads only the width and height, pass two decodes with inSampleSize. Any exception,
     * including a missing file, returns null.
     */
    private Bitmap getBitmap(Uri uri, File file) {
        Bitmap bitmap = null;
        try {
            InputStream in = mContentResolver.openInputStream(uri);
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, boundsOptions);
            in.close();
            int scale = 1;
            if (boundsOptions.outHeight > IMAGE_MAX_SIZE || boundsOptions.outWidth > IMAGE_MAX_SIZE) {
                // Rounds log2(longest side / 1024) to the nearest integer and raises 2 to that
                // power. A 4000x3000 photo gives 1024/4000 = 0.256 and a log ratio of about 1.97,
                // rounded to 2, so scale is 4 and the bitmap is 1000x750. A 1100-pixel side rounds
                // to 0, so scale stays 1.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE /
                        (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            in = mContentResolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            in.close();
            // The rotation comes from the file's EXIF data, not from the URI stream.
            bitmap = fixOrientationBugOfProcessedBitmap(bitmap, file);
        } catch (Exception ex) {
            Utils.log("ERR", ex);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Rotates by the EXIF angle read from file's path, making a new bitmap only when that angle is
     * non-zero. On any exception, such as a null bmp with a non-zero angle, the result is null
     * rather than the unrotated input.
     */
    private Bitmap fixOrientationBugOfProcessedBitmap(Bitmap bmp, File file) {
        try {
            if (getCameraPhotoOrientation(this, Uri.parse(file.getPath())) != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(getCameraPhotoOrientation(this, Uri.parse(file.getPath())));
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
        } catch (Exception ex) {
            Utils.log("ERR", ex);
            bmp = null;
        }
        return bmp;
    }

    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90, ROTATE_180 and ROTATE_270 give 90, 180
     * and 270. Any other value, a missing tag or an unreadable file gives 0, since errors are only
     * printed. The URI's path is opened as a local file, so it must be a plain path or file URI;
     * the content resolver is notified of a change to it first.
     */
    public static int getCameraPhotoOrientation(@NonNull Context context, Uri imageUri) {
        int rotate = 0;
        try {

            context.getContentResolver().notifyChange(imageUri, null);

            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Checks storage write permission again before loading the photo; if it is missing, the
     * request uses REQ_CAM_AFTER_PERM and onCameraReturn then runs from the permission callback.
     */
    private void onCameraReturnWithCheckPerms() {
        boolean hasPerm = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        if (!hasPerm) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CAM_AFTER_PERM);
        } else {
            onCameraReturn();
        }
    }

    /**
     * Expects mFileTemp to be set, which onActivityResult ensures just before calling in.
     */
    private void onCameraReturn() {
        String imagePath = mFileTemp.getPath();
        mImageUri = getImageUri(imagePath);
        init(mFileTemp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        Utils.log("RESULT: " + requestCode + "," + resultCode);
        // Cancelled or failed results are ignored, and the view is left as it was.
        if (resultCode == RESULT_OK) {
            // The activity may have been recreated while the camera or gallery was open; the
            // temp file's path is the same on every call.
            if (mFileTemp == null) {
                createTempFile();
            }
            if (requestCode == REQ_CAM) {
                onCameraReturnWithCheckPerms();
            } else if (requestCode == REQ_GALLERY) {
                try {
                    Utils.log("URI: " + result.getData());
                    // The picked content is copied into mFileTemp so that the later steps (decode,
                    // EXIF read, rotate and the Save check) all work on a local file; any error is
                    // shown as its message in a toast.
                    InputStream inputStream = getContentResolver().openInputStream(result.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    String imagePath = mFileTemp.getPath();
                    mImageUri = getImageUri(imagePath);
                    init(mFileTemp);
                } catch (Exception e) {
                    Utils.log("ERR", e);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void onResult() {
    }

    public static Uri getImageUri(String path) {
        return Uri.fromFile(new File(path));
    }


    /**
     * Gallery picks need storage write permission, requested under code 111 and answered in
     * onRequestPermissionsResult.
     */
    private void pickPic() {
        boolean hasPerm = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        if (!hasPerm) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        } else {
            doPickPic();
        }
    }

    /**
     * Deletes the previous temp image before a new pick, so the old file is gone even if the
     * picker is cancelled; createTempFile then sets up the same fixed path again.
     */
    private void doPickPic() {
        if (mFileTemp != null && mFileTemp.exists()) {
            mFileTemp.delete();
            mFileTemp = null;
        }
        if (mFileTemp == null) {
            createTempFile();
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            startActivityForResult(intent, REQ_GALLERY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No image source available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_CAM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                doTakePic();
            } else {
                Toast.makeText(this, "Camera's permission is denied", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQ_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doTakePic();
            } else {
                Toast.makeText(this, "Gallery's permission is denied", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQ_CAM_AFTER_PERM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCameraReturn();
            } else {
                Toast.makeText(this, "Gallery's permission is denied", Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doPickPic();
            } else {
                Toast.makeText(this, "Storage's permission is denied", Toast.LENGTH_LONG).show();
            }
        }
    }
}
