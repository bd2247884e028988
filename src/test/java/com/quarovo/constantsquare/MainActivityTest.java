/*
 * Robolectric tests that drive MainActivity through its buttons, layout taps, toolbar menu,
 * gallery results and storage-permission answers. They then check the loaded bitmap, view sizes,
 * exported JPEG files, MediaStore inserts and started intents. setUp resets MainActivity's static
 * fields, grants storage, writes a width of 200 and a border of 20, and points external storage at
 * a temporary folder, so exports land in its Pictures folder. Helpers build red PNG pictures,
 * answer the ACTION_PICK the activity started, run menu items and read snackbar text. pick and
 * grant each consume the activity the code started, so they must follow the step that started it.
 */
package com.quarovo.constantsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * setUp grants both permissions, the permission tests deny both, and grant gives both back.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private File pictures;

    @Before
    public void setUp() {
        // These statics outlive a single activity and would carry over from one test to the next,
        // so every test starts with no picture, no rotation, no pending open and no reload flag.
        MainActivity.loadedBitmap = null;
        MainActivity.currentRot = 0;
        MainActivity.openThisWhenPermission = null;
        MainActivity.loadOnRestart = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A width of 200 less two borders of 20 leaves 160 pixels for the picture, the number most
        // assertions below are derived from. commit writes the values before the activity reads
        // them.
        prefs.edit().putString("pref_image_width", "200").putString("pref_border", "20").commit();
        // on a device the Pictures folder lies under external storage, the FileProvider's root
        ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.getRoot().toPath());
        // Exported files are looked for in this folder.
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The picture is solid red so it can be told apart from the background in exports, and PNG
     * keeps its pixels exact.
     */
    private Uri picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static MainActivity start() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // what the gallery does with the ACTION_PICK that the activity started
    private static void pick(MainActivity activity, int resultCode, Uri uri) {
        // This takes the next activity started for a result, so the assertions fail unless the
        // code really started a gallery pick.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The reply always carries the given URI as data, which is null in the cancelled case.
        shadowOf(activity).receiveResult(pick, resultCode, new Intent().setData(uri));
    }

    // the Open button, and the gallery answering with the picture
    private static void open(MainActivity activity, Uri picture) {
        activity.findViewById(R.id.open).performClick();
        pick(activity, Activity.RESULT_OK, picture);
    }

    private MainActivity startWithPicture(int width, int height) throws IOException {
        MainActivity activity = start();
        open(activity, picture(width, height));
        return activity;
    }

    // menu items run through the Toolbar's inflated menu, so the menu XML's onClick is what runs
    private static void menu(MainActivity activity, int id) {
        // Idling first runs any queued main-thread work before the menu is used; idling after lets
        // work posted by the item, such as a snackbar, run before the test checks it.
        shadowOf(activity.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(activity.getMainLooper()).idle();
    }

    private static String snackbar(MainActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
        // This is null when no snackbar has been shown.
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static int rotation(MainActivity activity) {
        // The rotation is read from the image view's rotation as a whole number of degrees.
        return (int) activity.findViewById(R.id.imageView).getRotation();
    }

    @Test
    public void startShowsToolbarMenuHintAndSquareFromSettings() {
        MainActivity activity = start();
        shadowOf(activity.getMainLooper()).idle();

        assertNotNull(activity.getSupportActionBar());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(3, toolbar.getMenu().size());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_save));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_share));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        ImageView image = (ImageView) activity.findViewById(R.id.imageView);
        // This is the 200 width and 20 border from setUp, unchanged.
        assertEquals(200, image.getLayoutParams().width);
        assertEquals(200, image.getLayoutParams().height);
        assertEquals(20, image.getPaddingLeft());
        assertNull(image.getDrawable());
    }

    @Test
    public void squareIsFittedToTheScreenWidth() {
        // With a width of 640 the test expects the square to fit the screen width, and the border
        // to shrink by the same ratio: padding = 64 * screen / 640.
        prefs.edit().putString("pref_image_width", "640").putString("pref_border", "64").commit();
        ImageView image = (ImageView) start().findViewById(R.id.imageView);
        int screen = app.getResources().getDisplayMetrics().widthPixels;

        assertEquals(screen, image.getLayoutParams().width);
        assertEquals(64 * screen / 640, image.getPaddingTop());
    }

    @Test
    public void openLoadsThePickedPictureScaledToWidthLessBorders() throws IOException {
        // Starting at 90 shows that loading a picture sets the rotation back to 0.
        MainActivity.currentRot = 90;
        MainActivity activity = startWithPicture(320, 160);

        // A 320 x 160 picture is scaled to the width 200 - 2 * 20 = 160, and its height to 160 *
        // 160 / 320 = 80.
        assertEquals(160, MainActivity.loadedBitmap.getWidth());
        assertEquals(80, MainActivity.loadedBitmap.getHeight());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView).getVisibility());
        assertEquals(0, rotation(activity));

        // a portrait picture is scaled by its height
        open(activity, picture(100, 400));
        // A 100 x 400 picture is scaled to a height of 160, and its width to 100 * 160 / 400 = 40.
        assertEquals(40, MainActivity.loadedBitmap.getWidth());
        assertEquals(160, MainActivity.loadedBitmap.getHeight());

        // a border of half the width leaves a one-pixel picture; a width of zero means the default
        prefs.edit().putString("pref_border", "100").commit();
        open(activity, picture(320, 160));
        // 200 - 2 * 100 leaves no room, yet the picture is still 1 pixel high.
        assertEquals(1, MainActivity.loadedBitmap.getHeight());
        prefs.edit().putString("pref_image_width", "0").commit();
        open(activity, picture(320, 160));
        // The expected 880 is 1080 less the two 100-pixel borders still set above.
        assertEquals(1080 - 200, MainActivity.loadedBitmap.getWidth());
    }

    @Test
    public void optimisedMemorySamplesDownBeforeScaling() throws IOException {
        prefs.edit().putBoolean("pref_optimise_memory_usage", true).commit();
        startWithPicture(1280, 640);

        // Down-sampling a 1280 x 640 picture ends at the same 160 x 80 as a full decode.
        assertEquals(160, MainActivity.loadedBitmap.getWidth());
        assertEquals(80, MainActivity.loadedBitmap.getHeight());
    }

    @Test
    public void cancelledPickChangesNothingAndUnreadablePictureShowsError() {
        MainActivity activity = start();
        activity.findViewById(R.id.open).performClick();
        // A cancelled pick comes back with null data.
        pick(activity, Activity.RESULT_CANCELED, null);
        assertNull(MainActivity.loadedBitmap);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A file that doesn't exist can't be decoded. The test expects an error dialog, no bitmap,
        // and the hint still visible.
        open(activity, Uri.fromFile(new File(folder.getRoot(), "missing.png")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_title), shadowOf(dialog).getTitle().toString());
        assertNull(MainActivity.loadedBitmap);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void tapAnywhereOpensTheGalleryOnlyWhileNoPictureIsLoaded() throws IOException {
        MainActivity activity = start();
        // With no picture loaded, a tap on the layout starts the gallery pick.
        activity.findViewById(R.id.layout).performClick();
        pick(activity, Activity.RESULT_OK, picture(50, 50));
        assertNotNull(MainActivity.loadedBitmap);

        activity.findViewById(R.id.layout).performClick();
        // Once a picture is loaded the same tap starts nothing, so no started activity is left to
        // take.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sharedPictureOpensInMainActivity() throws IOException {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture(320, 160));
        // The manifest must route ACTION_SEND for image/png to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        // The send intent goes straight to the activity, which loads EXTRA_STREAM at start with no
        // pick.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        assertEquals(160, MainActivity.loadedBitmap.getWidth());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void rotateTurnsTheLoadedPictureAQuarterATap() throws IOException {
        MainActivity empty = start();
        // With no picture loaded, rotate has no effect.
        empty.findViewById(R.id.rotate).performClick();
        assertEquals(0, rotation(empty));

        MainActivity activity = startWithPicture(50, 50);
        activity.findViewById(R.id.rotate).performClick();
        // Each tap adds 90 degrees, and the fourth tap wraps back to 0 rather than 360.
        assertEquals(90, rotation(activity));
        activity.findViewById(R.id.rotate).performClick();
        activity.findViewById(R.id.rotate).performClick();
        activity.findViewById(R.id.rotate).performClick();
        assertEquals(0, rotation(activity));
    }

    @Test
    public void settingsSetTheNumbersThatTheMainScreenUsesOnReturn() throws IOException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        open(main.get(), picture(320, 160));
        menu(main.get(), R.id.action_settings);

        // Settings is started as a plain activity, not for a result.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SettingsActivity.GeneralPreferenceFragment.class.getName(),
                intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment named by EXTRA_SHOW_FRAGMENT is the only one. setText writes to the default
        // preferences, which fires the fragment's listener and sets loadOnRestart.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof SettingsActivity.GeneralPreferenceFragment);
        ((EditTextPreference) fragment.findPreference("pref_image_width")).setText("300");
        ((EditTextPreference) fragment.findPreference("pref_border")).setText("30");
        assertEquals("300", prefs.getString("pref_image_width", null));

        // The restart reads the new numbers: width 300, border 30, and a 320 x 160 picture scaled
        // to 300 - 2 * 30 = 240 wide.
        main.pause().stop().restart().start().resume();
        ImageView image = (ImageView) main.get().findViewById(R.id.imageView);
        assertEquals(300, image.getLayoutParams().width);
        assertEquals(30, image.getPaddingLeft());
        assertEquals(240, MainActivity.loadedBitmap.getWidth());
    }

    @Test
    public void exportWritesTheTurnedPictureCentredOnTheBackground() throws IOException {
        MainActivity activity = startWithPicture(320, 160);
        activity.findViewById(R.id.rotate).performClick();
        menu(activity, R.id.action_save);

        // The first export is numbered 1.
        File file = new File(pictures, "1.jpg");
        Bitmap square = BitmapFactory.decodeFile(file.getPath());
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        int background = app.getResources().getColor(R.color.imageBackground);
        // The corner pixel lies outside the picture.
        assertColor(background, square.getPixel(5, 5));
        // turned, the 160 x 80 picture stands 80 wide and 160 high in the middle
        assertColor(Color.RED, square.getPixel(100, 30));
        // Centred in 200, an 80-wide picture leaves 60 on each side, so x 60..139 and y 20..179
        // are red. (30, 100) lies to the left of that band.
        assertColor(background, square.getPixel(30, 100));

        ShadowContentResolver.InsertStatement insert =
                shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString("_data"));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        assertEquals("Image exported", snackbar(activity));

        open(activity, picture(50, 50));
        menu(activity, R.id.action_save);
        // The next export takes the next number instead of overwriting 1.jpg.
        assertTrue(new File(pictures, "2.jpg").exists());
    }

    @Test
    public void exportAfterTheScreenIsRecreatedKeepsThePictureNumber() throws IOException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        open(main.get(), picture(50, 50));
        // recreate destroys and rebuilds the activity. The picture is kept in a static field and
        // the export counter in the "image_id" preference, so numbering goes on at 1.
        main.recreate();
        menu(main.get(), R.id.action_save);

        assertTrue(new File(pictures, "1.jpg").exists());
        assertEquals(1, prefs.getInt("image_id", 0));
    }

    private static void assertColor(int expected, int actual) {
        // JPEG is lossy, so each channel may differ by up to 23. The failure message gives the
        // actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void exportWithoutPictureAsksForOneAndWritesNothing() {
        MainActivity activity = start();
        menu(activity, R.id.action_save);

        assertEquals("Open a photo first :)", snackbar(activity));
        // The Pictures folder stays empty.
        assertEquals(0, pictures.list().length);
    }

    @Test
    public void exportClampsJpegQualityOutOfRange() throws IOException {
        // A quality of 0 and one of 500 both fall outside 0..100, yet each export still writes a
        // JPEG that decodes.
        prefs.edit().putString("pref_jpeg_quality", "0").commit();
        MainActivity activity = startWithPicture(50, 50);
        menu(activity, R.id.action_save);
        assertTrue(new File(pictures, "1.jpg").length() > 0);

        prefs.edit().putString("pref_jpeg_quality", "500").commit();
        menu(activity, R.id.action_save);
        assertNotNull(BitmapFactory.decodeFile(new File(pictures, "1.jpg").getPath()));
    }

    // the storage permission dialog that the activity opened, answered yes
    private void grant(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks for write permission first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission request shows up as a started activity. Clearing it means the next
        // started activity is what the code did after the grant, such as the share chooser.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(app).grantPermissions(STORAGE);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // This hands the answer to the activity's permission result callback with the request code
        // it used.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void openAndExportGoOnOnceStoragePermissionIsGranted() throws IOException {
        // With storage denied, a picked picture is not loaded until permission is granted; then it
        // loads at 160 wide.
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity activity = start();
        open(activity, picture(320, 160));
        assertNull(MainActivity.loadedBitmap);
        grant(activity);
        assertEquals(160, MainActivity.loadedBitmap.getWidth());

        // Storage is denied again so that export must ask too; the file appears only after the
        // grant.
        shadowOf(app).denyPermissions(STORAGE);
        menu(activity, R.id.action_save);
        assertFalse(new File(pictures, "1.jpg").exists());
        grant(activity);
        assertTrue(new File(pictures, "1.jpg").exists());
        assertEquals("Image exported", snackbar(activity));
    }

    // FileProvider keeps its roots in a static: the one test that shares
    @Test
    public void shareAsksForStorageThenOffersTheExportedFileThroughTheFileProvider() throws IOException {
        MainActivity activity = startWithPicture(320, 160);
        shadowOf(app).denyPermissions(STORAGE);
        menu(activity, R.id.action_share);
        // The denied share first starts the system permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        grant(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file goes out as a content URI from the app's FileProvider, with a read
        // grant. The exported file also exists in Pictures, so sharing exports first.
        assertEquals("content", uri.getScheme());
        assertEquals("com.quarovo.constantsquare.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/1.jpg"));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(pictures, "1.jpg").exists());
    }
}
