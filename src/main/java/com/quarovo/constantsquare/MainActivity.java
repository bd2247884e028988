/*
 * Lets the user pick or receive one image, shows it scaled inside a square view with a border from
 * the settings, turns it by quarter turns, and exports it as a square JPEG that is saved to the
 * pictures folder or shared. Loading runs through loadPictureToImageView, which checks the storage
 * permission, decodes and scales the image into the static loadedBitmap and then shows it. Saving
 * and sharing both compose a square bitmap from loadedBitmap and the view's rotation and write it
 * to a numbered file. Static fields keep the picked URI, the bitmap and the rotation across
 * recreation of the activity, and two flags record whether a pending permission request should end
 * in a load, a save or a share.
 */
package com.quarovo.constantsquare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell which call a
     * result belongs to.
     */
    private static final int PICK_IMAGE_CODE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 2;

    /**
     * Scaled image used by every method here; null means nothing is loaded, which makes rotate,
     * save and share do nothing and makes a tap open the picker.
     */
    public static Bitmap loadedBitmap = null;
    /**
     * When true, onCreate and onRestart reload openThisWhenPermission from its URI instead of only
     * showing loadedBitmap again; onRestart clears it after reloading.
     */
    public static boolean loadOnRestart = false;

    private static final float DEFAULTROTATE = 90;
    private static final float NOROTATION = 0;
    private static final float FULLTURN = 360;


    /**
     * Together with shareWhenPermission, picks what onRequestPermissionsResult does after a grant:
     * with neither set it loads, with only this one set it saves, and with shareWhenPermission set
     * it shares.
     */
    private boolean saveWhenPermission = false;
    private boolean shareWhenPermission = false;
    /**
     * Number for the next exported file name: the stored counter plus one, set on each permitted
     * load and written back to preferences only after a file is saved.
     */
    private static int image_id;

    /**
     * Last URI passed to loadPictureToImageView, kept even while loading waits for permission, so
     * the load can be retried after a grant or a recreation.
     */
    public static Uri openThisWhenPermission = null;
    /**
     * Rotation of the view in degrees, which rotate_onClick keeps to 0, 90, 180 or 270; it is
     * reset to 0 when a new image is picked.
     */
    public static float currentRot = NOROTATION;

    /**
     * Title and description for the MediaStore entry, filled in from the last path segment of the
     * most recently decoded URI.
     */
    private String title_ = "title";
    private String description_ = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Handle intents
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // An image shared from another app is loaded directly; otherwise a remembered URI means
        // the activity was recreated, and with neither only the empty square is sized.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                loadPictureToImageView(imageUri);
            }
        } else if (openThisWhenPermission != null) {
            // if there is image when restarts due permission request
            if (loadOnRestart)
                loadPictureToImageView(openThisWhenPermission);
            else
                showLoadedBitmap();
        } else {
            setPadding();
        }


    }

    // adds padding from settings
    private void setPadding() {

        // get display size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int maxWidth = metrics.widthPixels;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // get settings
        int borderWidth = parseIntWithDefault(prefs.getString("pref_border", "0"), 0);
        // The view is the square shrunk to fit the screen width, and the border shrinks by the
        // same ratio: a 1080 square with border 54 on a 720-pixel-wide screen gives a 720 view
        // with 36 padding on each side.
        int desiredWidth = getDesiredWidth(prefs);

        // get imageView
        ImageView image = (ImageView) findViewById(R.id.imageView);

        // edge fitted to screen width
        int edge = Math.min(desiredWidth, maxWidth);

        // calculate padding both sides
        int padding = borderWidth * edge / desiredWidth;

        // set imageView size
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.height = edge;
        lp.width = edge;

        // set padding
        image.setPadding(padding, padding, padding, padding);

    }

    // the square's width from settings
    private static int getDesiredWidth(SharedPreferences prefs) {
        // Missing or non-numeric values fall back to 1080 through parseIntWithDefault.
        int desiredWidth = parseIntWithDefault(prefs.getString("pref_image_width", "1080"), 1080);
        // Zero would divide by zero in the padding calculation, and a negative value would give a
        // negative view size.
        if (desiredWidth <= 0)
            desiredWidth = 1080;
        return desiredWidth;
    }

    /**
     * Returns defaultValue when the string isn't a valid int, including a number outside the int
     * range; a null string also gives the default, because Integer.parseInt throws
     * NumberFormatException for null.
     */
    public static int parseIntWithDefault(String string, int defaultValue) {
        int i;
        try {
            i = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            i = defaultValue;
        }
        return i;
    }

    /**
     * Decodes the image as RGB_565, two bytes per pixel with no alpha, and scales it so its longer
     * side equals desiredSize while keeping the aspect ratio. Returns null when decoding fails or
     * on a read, permission or memory error; for those three errors it first shows a dialog and
     * clears the view.
     */
    private Bitmap getScaledPicture(Uri imageUri, int desiredSize, boolean optimiseMemory) {
        Bitmap newBitmap;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (optimiseMemory) {
                // Subsampling first decodes a smaller bitmap to save memory; the scaling below
                // still produces the exact target size.
                options.inSampleSize = getSampleSize(imageUri, desiredSize);
            }

            Bitmap bitmap;
            try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(imageStream, new Rect(), options);
            }

            // A null bitmap means the stream could not be decoded, and that case returns null
            // without a dialog. After scaling, the source is recycled only when createScaledBitmap
            // returned a different object, since it can hand back the same one when the size
            // already matches.
            if (bitmap != null) {
                // title and description for mediastore
                String path = imageUri.getPath();
                // A path ending in /photos/cat.jpg, for example, gives the title cat.jpg.
                title_ = path.substring(path.lastIndexOf("/")+1);
                description_ = title_ + getString(R.string.image_description);

                // scale down
                if (options.outWidth > options.outHeight) {
                    // outWidth and outHeight hold the decoded, possibly subsampled size, whose
                    // ratio matches the source: a 4000 by 3000 image scaled to 1000 becomes 1000
                    // by 750, and Math.max keeps a very thin side from rounding to zero pixels. A
                    // square image takes the else branch and comes out desiredSize on both sides.
                    newBitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            desiredSize,
                            Math.max(1, desiredSize * options.outHeight / options.outWidth),
                            true); // smoother

                } else {
                    newBitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            Math.max(1, desiredSize * options.outWidth / options.outHeight),
                            desiredSize,
                            true); // smoother
                }

                // recycle old bitmap
                if (newBitmap != bitmap)
                    bitmap.recycle();
            } else {
                return null;
            }


        } catch (IOException e) {
            // Read and permission failures share one message; each error path clears the view and
            // shows the hint text again.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.error_open_file))
                    .setTitle(getString(R.string.error_title))
                    .show();
            hideOldBitmap();
            return null;
        } catch (SecurityException e) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.error_open_file))
                    .setTitle(getString(R.string.error_title))
                    .show();
            hideOldBitmap();
            return null;
        } catch (OutOfMemoryError e) {
            // Catching OutOfMemoryError lets a too-large image end in a dialog rather than an
            // uncaught error; the memory setting is what turns on subsampling.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getString(R.string.error_memory_title))
                    .setMessage(getString(R.string.error_memory))
                    .setPositiveButton(getString(R.string.error_memory_ok), null)
                    .show();
            hideOldBitmap();
            return null;
        }

        return newBitmap;
    }

    /**
     * Computes inSampleSize from a bounds-only decode: the longer side divided by desiredSize,
     * rounded down, so 4000 by 3000 with a size of 1000 gives 4. The decoder treats values of 1 or
     * less as 1 and rounds others down to a power of two, so a 500-pixel image gives 0 and decodes
     * at full size.
     */
    private int getSampleSize(Uri imageUri, int desiredSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
            // bounds-only decoding returns no bitmap, only the sizes in options
            BitmapFactory.decodeStream(imageStream, new Rect(), options);
        } catch (IOException e) {
            return 1;
        }
        // The sizes stay zero or -1 when the stream is not an image; the guard then falls back to
        // no subsampling and also avoids dividing by zero.
        if (options.outWidth > 0 && options.outHeight > 0 && desiredSize > 0)
            return Math.max(options.outHeight, options.outWidth) / desiredSize;
        else
            return 1;
    }

    /**
     * Empties the image view and shows the hint text; loadedBitmap itself is left unchanged here.
     */
    private void hideOldBitmap() {
        ((ImageView)findViewById(R.id.imageView)).setImageDrawable(null);
        findViewById(R.id.textView).setVisibility(View.VISIBLE);
    }

    /**
     * Shows loadedBitmap with the saved rotation, resizes the view and hides the hint; does
     * nothing when no bitmap is loaded.
     */
    private void showLoadedBitmap() {
        if (loadedBitmap != null) {
            ((ImageView) findViewById(R.id.imageView)).setImageBitmap(loadedBitmap);
            // Rotation survives reloads and recreates because currentRot is static; only a fresh
            // pick resets it.
            findViewById(R.id.imageView).setRotation(currentRot);
            setPadding();
            findViewById(R.id.textView).setVisibility(View.INVISIBLE);
        }
    }

    private void loadPictureToImageView(Uri imageUri) {

        // Stored before the permission check so that onRequestPermissionsResult and a recreated
        // activity can find the URI again.
        openThisWhenPermission = imageUri;

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // image id
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            image_id = sharedPref.getInt("image_id", 0) + 1; // need + 1, when new image created

            // get settings
            int desiredWidth = getDesiredWidth(sharedPref);
            // The bitmap is sized to the square minus a border on each side, so width 1080 with
            // border 54 gives 972; getBitmapWithBorders later centres it on a full 1080 square,
            // which leaves the 54-pixel border.
            int borderWidth = parseIntWithDefault(sharedPref.getString("pref_border", "0"), 0);
            boolean optimiseMemory = sharedPref.getBoolean("pref_optimise_memory_usage", false);

            // set padding
            setPadding();

            // image width without border, at least one pixel, since a bitmap can't be smaller
            loadedBitmap = getScaledPicture(imageUri, Math.max(1, desiredWidth - borderWidth * 2), optimiseMemory);

            // success
            if (loadedBitmap != null) {
                // When scaling fails, loadedBitmap becomes null, so rotate, save and share do
                // nothing until another image loads.
                showLoadedBitmap();
            }

        } else {
            // Both flags are cleared so that the grant result leads back here to load, instead of
            // saving or sharing.
            saveWhenPermission = false;
            shareWhenPermission = false;
            requestPermission();
        }
    }

    /**
     * Asks for external storage write permission; the answer comes back in
     * onRequestPermissionsResult under the matching request code.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_CODE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Opens the settings screen directly on its general fragment, with the header list hidden.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                    SettingsActivity.GeneralPreferenceFragment.class.getName() );
            intent.putExtra( PreferenceActivity.EXTRA_NO_HEADERS, true );
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds a quarter turn and wraps at a full turn, so 270 becomes 0; only the view turns, and the
     * export reads the rotation back from the view.
     */
    public void rotate_onClick(View view) {
        if (loadedBitmap != null) {
        // get old rotation, add 90
            ImageView image = (ImageView) findViewById(R.id.imageView);
            currentRot = (currentRot + DEFAULTROTATE) % FULLTURN;

            image.setRotation(currentRot);
        }
    }

    public void open_onClick(View view) {
        // use other app to get image
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image's URI comes back in onActivityResult under PICK_IMAGE_CODE.
        startActivityForResult(pickImageIntent, PICK_IMAGE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch (requestCode) {
            case PICK_IMAGE_CODE: // picked image
                // A cancelled pick changes nothing; a new pick starts unrotated.
                if (resultCode == RESULT_OK) {
                    currentRot = NOROTATION;
                    Uri imageUri = imageReturnedIntent.getData();
                    loadPictureToImageView(imageUri);
                }
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_CODE: {
                // A denied or empty result does nothing, which leaves the remembered URI and the
                // flags for the next attempt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!saveWhenPermission && !shareWhenPermission) { // if activity destroyed, load picture
                        loadPictureToImageView(openThisWhenPermission);
                    } else if (saveWhenPermission && !shareWhenPermission) { // if activity not destroyed, save when permission granted
                        saveOpenedPicture_onClick(null);
                    } else { // share
                        shareOpenedPicture_onClick(null);
                    }
                }
            }
        }
    }

    /**
     * Composes the export: a desiredWidth square filled with the background colour, with
     * loadedBitmap drawn in its centre at the view's rotation; callers must check loadedBitmap
     * first. The matrix turns the image about its own centre, then moves it so that centre lands
     * on the square's centre. A 972 by 729 bitmap in a 1080 square sits at 54, 175, and after a
     * 90-degree turn it is still centred.
     */
    private Bitmap getBitmapWithBorders() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int borderWidth = parseIntWithDefault(prefs.getString("pref_border", "0"), 0);
        int desiredWidth = getDesiredWidth(prefs);

         // image includes borders
        Bitmap bitmap = Bitmap.createBitmap(desiredWidth, desiredWidth, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // background color
        Paint paint = new Paint();
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.imageBackground, null));
        canvas.drawRect(0, 0, desiredWidth, desiredWidth, paint);

        // center picture with rotation

        // get image top left corner to center from biggest edge
        int centerXleft = (desiredWidth - loadedBitmap.getWidth()) / 2; // left
        int centerYtop = (desiredWidth - loadedBitmap.getHeight()) / 2; // top

        // get rotation of imageView
        float savedRot = findViewById(R.id.imageView).getRotation();

        // rotate
        Matrix matrix = new Matrix();
        matrix.postRotate(
                savedRot,
                (float) loadedBitmap.getWidth() / 2,
                (float) loadedBitmap.getHeight() / 2
        );

        // set corner to center
        matrix.postTranslate(centerXleft, centerYtop);

        Paint pImg = new Paint();
        // draw image
        canvas.drawBitmap(
                loadedBitmap,
                matrix,
                pImg);

        return bitmap;
    }

    // returns file for share
    private File saveOpenedPicture() {

        // Shows a message and returns null when nothing is loaded.
        if (loadedBitmap == null) {
            Snackbar.make(findViewById(R.id.layout), "Open a photo first :)", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            return null;
        }

        // Without write permission the save waits: the flag makes onRequestPermissionsResult
        // repeat the save, or the share if the caller set shareWhenPermission, and this call
        // returns null.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            saveWhenPermission = true;
            requestPermission();
            return null;
        }

        // get directory
        File newFile_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // get jpegquality from settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Quality falls back to 85 when it can't be parsed, and is clamped to 1 through 100,
        // inside the range compress accepts.
        int jpegQuality = parseIntWithDefault(prefs.getString("pref_jpeg_quality", "85"), 85);
        if (jpegQuality > 100) {
            jpegQuality = 100;
        } else if (jpegQuality < 1) {
            jpegQuality = 1;
        }

        // get new Bitmap
        Bitmap newBitmap = getBitmapWithBorders();

        // save file
        File newFile_file;
        try {
            // Files are named after image_id, so a stored 41 gives 42.jpg; the counter is saved
            // only after the write succeeds.
            newFile_file = new File(newFile_path, String.valueOf(image_id) + ".jpg");
            OutputStream out = new FileOutputStream(newFile_file);
            // The inner finally closes the stream even when writing throws, and the outer catch
            // then reports the failure.
            try {
                newBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                out.flush();
            } finally {
                out.close();
            }

            // save image number to preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("image_id", image_id);
            // commit writes synchronously, so the new number is stored before the method goes on.
            editor.commit();

            // The composed bitmap is recycled on both outcomes, while loadedBitmap stays for later
            // saves.
            newBitmap.recycle();
        } catch (IOException e) {
            newBitmap.recycle();
            Snackbar.make(findViewById(R.id.layout), "Export failed", Snackbar.LENGTH_SHORT).show();
            return null;
        }

        // store object to MediaStore
        ContentValues values = new ContentValues();
        // Registers the written file with MediaStore, using the last decoded image's title and the
        // folder the file went to.
        values.put(MediaStore.Images.Media.TITLE, title_);
        values.put(MediaStore.Images.Media.DESCRIPTION, description_);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The bucket is the folder: its id is the hash of the lowercased folder path.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, newFile_path.toString().toLowerCase(Locale.ENGLISH).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, newFile_path.getName().toLowerCase(Locale.ENGLISH));
        // The _data column holds the file's absolute path.
        values.put("_data", newFile_file.getAbsolutePath());
        ContentResolver cr = getApplicationContext().getContentResolver();
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        return newFile_file;
    }


    /**
     * Sends the file to an app the user picks: the file becomes a content URI through the app's
     * FileProvider, whose authority is the package name plus .provider, and the read-grant flag
     * lets the receiving app open it.
     */
    private void createInstagramIntent(String type, File file){

        Uri uri;

        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        share.setType(type);


        uri = FileProvider.getUriForFile(MainActivity.this,
                getApplicationContext().getPackageName() + ".provider", file);

        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);



        // Broadcast the Intent.
        startActivity(Intent.createChooser(share, "Share to"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reloads the remembered image once when asked to, then clears the flag so later restarts
        // keep what is already shown.
        if (openThisWhenPermission != null && loadOnRestart) {
                loadPictureToImageView(openThisWhenPermission);
                loadOnRestart = false;
        }
    }

    // share button
    public void shareOpenedPicture_onClick(MenuItem item) {

        // The flag stays set so that a permission request started during the save resumes as a
        // share; loading and exporting clear it before they can ask.
        shareWhenPermission = true;

        // A failed or deferred save returns null, so sharing starts only once a file exists.
        File file = saveOpenedPicture();
        if (file != null) {
            createInstagramIntent("image/*", file);
        }
    }

    // save button
    public void saveOpenedPicture_onClick(MenuItem item) {

        // Cleared first so that a permission request raised by this save resumes as a save, not a
        // share.
        shareWhenPermission = false;
        File file = saveOpenedPicture();

        if (file != null) {
            // call media scanner
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // A file URI for the broadcast, which asks the media scanner to index the new picture.
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            getApplicationContext().sendBroadcast(mediaScanIntent);

            Snackbar.make(findViewById(R.id.layout), "Image exported", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * A tap on the layout opens the picker only while nothing is loaded.
     */
    public void tap_anywhere_onClick(View view) {
        if (loadedBitmap == null) {
            open_onClick(view);
        }
    }

}
