package com.valvano.smartframe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvano.smartframe.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.FakeMediaProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The host's part in the job tests: what Android itself would do for the app (run the main
 * looper while the app's threads and the stand-ins answer, start MainService from the intents
 * the app sends, give the device an id, accept the user agreement once).
 */
public final class TestHost {
    /**
     * A single MainService per test application. It is rebuilt when Robolectric hands a new test a
     * new application.
     */
    private static ServiceController<MainService> service;
    private static Application serviceApp;

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** This phone's ANDROID_ID: each test class uses its own, so the cloud keeps them apart. */
    public static void deviceId(String id) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    public static void agreed() {
        // commit rather than apply, so the flag is stored before the next activity reads it.
        app().getSharedPreferences("Agree", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
    }

    /** Runs the main looper, delivering started services, until the condition holds. */
    public static void until(String what, BooleanSupplier condition) {
        // The limit is wall time, because the app's threads and the cloud answer in real time, not
        // on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The short sleep lets background threads post their results before the looper
                // runs again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and hands every intent the app sent with startService to MainService. */
    public static void idle() {
        // The looper runs first, so any startService its tasks make is picked up below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A command may post work that starts yet another service, so the queue is drained until
        // it is empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // A service built for an earlier test's application is replaced, never reused.
            if (service == null || serviceApp != app()) {
                if (service != null) {
                    // the previous test's app is gone: its service must not answer the app's
                    // singletons (AShareClient's callbacks) any more
                    service.destroy();
                }
                // Built from the first intent and created once. Later intents only reach
                // onStartCommand.
                service = Robolectric.buildService(MainService.class, intent).create();
                serviceApp = app();
            }
            // Flags 0 and start id 1 for every command.
            service.withIntent(intent).startCommand(0, 1);
            // The command's own posts run before the next queued intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running MainService, or null when the app has not started it. */
    public static MainService service() {
        // A controller left over from an earlier test counts as no service.
        return service == null || serviceApp != app() ? null : service.get();
    }

    /**
     * The permission controller answering the activity's last requestPermissions: each
     * permission as it stands (grant them first with shadowOf(app()).grantPermissions).
     */
    public static void answerPermissions(Activity activity) {
        // requestPermissions shows up as a started activity whose extras carry the names, and it
        // must be the next one queued.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each result follows the current grant, so a test picks the outcome by granting or
            // denying beforehand.
            results[i] = app().checkSelfPermission(names[i]);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /**
     * The intent as the started activity receives it: Android parcels it across, so its extras
     * arrive as copies (Robolectric hands over the sender's own objects).
     */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewound so that reading starts at the first byte written.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // The copy is fully read before the parcel is recycled.
            parcel.recycle();
        }
    }

    /**
     * A file another app (the camera) saved: its row in a MediaStore collection
     * (MediaStore.Images/Video.Media.EXTERNAL_CONTENT_URI) under relativePath ("DCIM/Camera/")
     * and its bytes. Returns the row's uri; path(uri) is the file's path.
     */
    public static Uri addMedia(Uri collection, String relativePath, String name, String mimeType, byte[] data) throws IOException {
        // Rebuilt when the application changes, so each test registers its own provider under
        // MediaStore's authority.
        if (media == null || mediaApp != app()) {
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            media = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
            mediaApp = app();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // Only the row is inserted here. The file itself is written next, at the row's DATA path.
        Uri uri = app().getContentResolver().insert(collection, values);
        // The row's directory may not exist yet, so it is made first.
        try (OutputStream out = new FileOutputStream(mkParent(new File(path(uri))))) {
            out.write(data);
        }
        return uri;
    }

    private static MediaStoreProvider media;
    private static Application mediaApp;

    /** The DATA column (the file's path) of a MediaStore row. */
    public static String path(Uri mediaRow) {
        try (Cursor c = app().getContentResolver().query(mediaRow, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static File mkParent(File file) {
        // mkdirs returns false when the directories already exist; the result is not needed.
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * The phone's MediaStore: Robolectric's FakeMediaProvider, except that a collection lists
     * only its own kind of file (the fake keeps all files in one table and lists them all).
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every call goes to this fake; only query narrows the rows.
         */
        private final FakeMediaProvider files = new FakeMediaProvider();

        @Override
        public boolean onCreate() {
            files.attachInfo(getContext(), null);
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Three segments name a collection, with the kind in the middle. Example:
            // external/images/media gives images. Any other uri passes through unchanged.
            String kind = uri.getPathSegments().size() == 3 ? uri.getPathSegments().get(1) : null;
            if ("images".equals(kind) || "video".equals(kind) || "audio".equals(kind)) {
                // images maps to the image/ prefix, while video and audio are their own prefixes.
                // Example: images gives mime_type LIKE 'image/%'.
                String own = MediaStore.MediaColumns.MIME_TYPE + " LIKE '" + ("images".equals(kind) ? "image" : kind) + "/%'";
                // The caller's selection is kept but put in parentheses, so an OR inside it cannot
                // escape the added condition.
                selection = selection == null ? own : "(" + selection + ") AND " + own;
            }
            return files.query(uri, projection, selection, args, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return files.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return files.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return files.delete(uri, selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return files.update(uri, values, selection, args);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return files.openFile(uri, mode);
        }
    }

    /** Posts a form to the cloud stand-in, as another client of the cloud would; returns its answer. */
    public static String cloud(String action, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1/index.php?g=home&m=Bll&a=" + action).openConnection();
            // setDoOutput turns the request into a POST with the form as its body.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // The \A delimiter reads the whole answer as one token. An empty body gives an empty
            // string.
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return in.hasNext() ? in.next() : "";
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The frame bound to this phone (its device id) by another client of the cloud. */
    public static void bindInCloud(String device, String frameId, String pwd) {
        // Any answer other than result 100 fails the test at once.
        assertEquals("{\"result\":100}", cloud("bindFrame", "frameID=" + frameId + "&pwd=" + pwd + "&device_id=" + device));
    }

    /** Starts the activity the app last asked for with startActivity, checking its type, with the intent as delivered. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the app started some other activity. A null intent, meaning nothing was
        // started, throws.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The parcelled copy is used, so changes the started activity makes to its extras do not
        // reach the sender.
        ActivityController<T> started = Robolectric.buildActivity(type, delivered(intent)).setup();
        // Lets the new activity's posted work, and any service it starts, run before the caller
        // looks.
        idle();
        return started;
    }

    public static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    /** The texts of the visible TextViews in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides all its children too, so none of their texts count.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // TextView subclasses such as buttons and edit texts count as well.
        if (view instanceof TextView) {
            texts.add(text(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A w x h JPEG tinted in one colour channel (16 red, 8 green, 0 blue): noisy it is large (120 KB at 640 x 480), plain a few KB. */
    public static byte[] jpeg(int w, int h, int channel, boolean noise) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seeded with the channel, so each tint's noise, and therefore the file size, is the same
        // on every run.
        Random random = new Random(channel);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Noise keeps every byte below 0x80, then sets bit 7 in the tint channel. Example:
                // channel 16 gives red 0x80-0xFF with green and blue 0x00-0x7F. Plain pictures are
                // 0xC0 in that channel only.
                image.setRGB(x, y, noise ? random.nextInt() & 0x7F7F7F | 0x80 << channel : 0xC0 << channel);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }
}
