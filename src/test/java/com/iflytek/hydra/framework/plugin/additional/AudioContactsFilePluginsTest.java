/*
 * Starts HydraActivity under Robolectric, finds its WebView, and talks to plugins through the
 * croodsBridge interface the way a page would. exec sends a message with a fresh callback id, and
 * run drains the main looper while recording every script the WebView evaluates. await then picks
 * a callback's answers out of those scripts by id, and keeps waiting for answers that come from
 * worker threads. Permission requests and activity results go through HydraProxyActivity;
 * answerPermission and answerActivity play them out as the user and the system would. Test files
 * are written under the emulated external storage.
 */
package com.iflytek.hydra.framework.plugin.additional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.iflytek.hydra.framework.CroodsBridge;
import com.iflytek.hydra.framework.HydraActivity;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.plugin.additional.audio.SysCode;
import com.iflytek.hydra.framework.plugin.additional.audio.listener.PlayListener;
import com.iflytek.hydra.framework.plugin.additional.audio.listener.RecordListener;
import com.iflytek.mobilex.aacRecorder.AACAudioManager;
import com.iflytek.mobilex.audioPlayer.AudioPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** AudioPlugin, ContactsPlugin and FilePlugin, called as a page calls them in the container. */
@RunWith(RobolectricTestRunner.class)
public class AudioContactsFilePluginsTest {
    /**
     * Every script evaluated in the WebView, in order; await searches this list for a callback's
     * answers.
     */
    private final List<String> js = new ArrayList<>();
    private WebView web;
    /**
     * Numbers the callback ids; it only grows within a test, so no two calls share an id.
     */
    private int seq;
    private File sdcard;

    /**
     * FileProvider keeps the roots it first read for good, but each test has folders of its own:
     * they are read again in each test, and left unread for the tests that come after.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, so it is reached by reflection and read with
        // get(null).
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void open() {
        // Granted before the activity starts; in these tests only RECORD_AUDIO and READ_CONTACTS
        // go through answerPermission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdcard = Environment.getExternalStorageDirectory();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HydraActivity.class)
                .putExtra(HydraActivity.EXTRA_URL, "http://127.0.0.1:1/index.html");
        HydraActivity activity = Robolectric.buildActivity(HydraActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the first child of the content view, so a
        // change in the activity's layout nesting breaks this lookup.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Drains the tasks the activity posted while starting, so each test begins with an idle
        // looper.
        run();
    }

    /** Runs the main looper's due tasks, keeping each script the engine evaluates. */
    private void run() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The shadow keeps only the last evaluated script, so it is read before and after each
        // single task. The comparison is by reference, so any new string object counts as a new
        // script, even when its text repeats.
        while (!looper.isIdle()) {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            looper.runOneTask();
            String now = shadowOf(web).getLastEvaluatedJavascript();
            if (now != last) {
                js.add(now);
            }
        }
    }

    private String exec(String service, String action, String params) {
        // If seq is 2, the next id is hydra.callbacks.c3. The parameters are pasted in as raw
        // text, so callers must pass a JSON object.
        String id = "hydra.callbacks.c" + (++seq);
        ((CroodsBridge) shadowOf(web).getJavascriptInterface("croodsBridge")).exec("iflytek:{\"service\":\"" + service
                + "\",\"action\":\"" + action + "\",\"callbackId\":\"" + id + "\",\"parameters\":" + params + "}");
        // Runs the tasks the call posted, so answers given on the main thread are already in js
        // when this returns.
        run();
        return id;
    }

    /** The count-th answer to a call, waiting for those that come from other threads. */
    private JSONObject await(String id, int count) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, so about ten seconds plus looper work before
        // the error is thrown.
        for (int i = 0; i < 1000; i++) {
            run();
            List<JSONObject> answers = new ArrayList<>();
            for (String s : js) {
                // An answer script is "try{" + id + "(", then the JSON answer, then 17 more
                // characters. For hydra.callbacks.c1 (18 characters) the JSON starts at index 23.
                // The "(" after the id keeps c1 from matching the answers of c10.
                if (s.startsWith("try{" + id + "(")) {
                    answers.add(new JSONObject(s.substring(id.length() + 5, s.length() - 17)));
                }
            }
            // Answers are counted again from the start of js each round, so count 2 means the
            // second answer to this id, whatever other scripts lie between.
            if (answers.size() >= count) {
                return answers.get(count - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer " + count + " to " + id + " in " + js);
    }

    private JSONObject call(String service, String action, String params) throws Exception {
        return await(exec(service, action, params), 1);
    }

    /**
     * Moves Robolectric's clock so that delayed main-looper tasks, such as timed listener answers,
     * fall due, then runs them.
     */
    private void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        run();
    }

    /** Answers the permission request a plugin made through the proxy, as the user does. */
    private void answerPermission(String permission, int requestCode, boolean granted) {
        // The grant is made before the result is delivered, so from then on the app sees the
        // permission as held.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The proxy is started with the permissions in an extra; only the first one is checked and
        // answered.
        assertEquals(permission, request.getStringArrayExtra(HydraProxyActivity.EXTRA_PERMISSIONS)[0]);
        // 0 and -1 are PackageManager's granted and denied values; requestCode must be the one the
        // plugin used for its request.
        Robolectric.buildActivity(HydraProxyActivity.class, request).setup().get()
                .onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{granted ? 0 : -1});
        run();
    }

    /** Answers the activity a plugin started for a result through the proxy; returns what it started. */
    private Intent answerActivity(int resultCode, Intent data) {
        // The plugin first starts the proxy in the application, and the proxy then starts the real
        // target; that target is taken from the proxy's own shadow and handed the result.
        HydraProxyActivity proxy = Robolectric.buildActivity(HydraProxyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Intent started = shadowOf(proxy).getNextStartedActivity();
        shadowOf(proxy).receiveResult(started, resultCode, data);
        run();
        return started;
    }

    @Test
    public void recordsAacAndPlaysItBack() throws Exception {
        // the microphone: a 440 Hz tone, 16-bit mono at 16 kHz, coming in real time
        final long[] samples = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                // Each pair of bytes is one signed 16-bit sample, low byte first; sample n is
                // 8000·sin(2π·440·n/16000).
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 16000));
                    b[offset + i] = (byte) s;
                    b[offset + i + 1] = (byte) (s >> 8);
                }
                // samples[0] holds the running count of samples produced; the one-element array
                // lets this anonymous class write to it.
                samples[0] = n;
                try {
                    // At 16,000 two-byte samples a second, 32 bytes make a millisecond, so a
                    // 3200-byte read sleeps 100 ms and the source keeps real-time pace.
                    Thread.sleep(size / 32);
                } catch (InterruptedException ignore) {
                }
                return size;
            }
        });
        // Before anything plays or records, playListener and stopRecord are each refused with a
        // code of their own.
        assertEquals(70013, call("AudioPlugin", "playListener", "{}").getInt("code"));
        assertEquals(70008, call("AudioPlugin", "stopRecord", "{}").getInt("code"));
        // startRecord first asks for RECORD_AUDIO with request code 201, and its answer comes only
        // after the grant.
        String start = exec("AudioPlugin", "startRecord", "{}");
        answerPermission(Manifest.permission.RECORD_AUDIO, 201, true);
        assertEquals(10000, await(start, 1).getInt("code"));
        // While recording runs, a second startRecord and a startPlay are each refused with their
        // own code.
        assertEquals(70003, call("AudioPlugin", "startRecord", "{}").getInt("code"));
        assertEquals(70010, call("AudioPlugin", "startPlay", "{\"filePath\":\"/x.aac\"}").getInt("code"));

        // After a second of real recording, the clock moves 500 ms so the listener's next answer
        // falls due. That second answer must carry a volume above 50 and a voiceLen of at least
        // 1000 from the tone read so far.
        String listen = exec("AudioPlugin", "recordListener", "{}");
        Thread.sleep(1000);
        advance(500);
        JSONObject heard = await(listen, 2).getJSONObject("result");
        assertTrue(heard.toString(), heard.getInt("volume") > 50);
        assertTrue(heard.getLong("voiceLen") >= 1000);
        // Another second of recording before the stop; the stop answer carries the path of the
        // .aac file.
        Thread.sleep(1000);
        JSONObject stopped = call("AudioPlugin", "stopRecord", "{}");
        assertEquals(10000, stopped.getInt("code"));
        File file = new File(stopped.getJSONObject("result").getString("filePath"));
        assertTrue(file.getPath().endsWith(".aac"));

        // ADTS frames of AAC-LC at 16 kHz (sampling index 8), mono, back to back to the end
        byte[] aac = Files.readAllBytes(file.toPath());
        int frames = 0;
        int p = 0;
        while (p < aac.length) {
            // Each ADTS header opens with the 12-bit sync word 0xFFF, then MPEG-4, layer 0 and no
            // CRC, which together make 0xFFF1.
            assertEquals(0xFFF1, ((aac[p] & 0xFF) << 8) | (aac[p + 1] & 0xFF));
            // Byte 2 holds profile bits 01 (AAC-LC) and sampling index 8, which means 16 kHz:
            // (1<<6)|(8<<2) is 96.
            assertEquals((1 << 6) | (8 << 2), aac[p + 2] & 0xFF);
            // The top two bits of byte 3 finish the channel configuration, which is 1 for mono.
            assertEquals(1 << 6, aac[p + 3] & 0xC0);
            // The 13-bit frame length spans the low two bits of byte 3, all of byte 4 and the top
            // three bits of byte 5. It includes the 7-byte header, so each frame must be longer
            // than 7.
            int length = ((aac[p + 3] & 3) << 11) | ((aac[p + 4] & 0xFF) << 3) | ((aac[p + 5] & 0xFF) >> 5);
            assertTrue(length > 7);
            p += length;
            frames++;
        }
        // The walk must land exactly on the file's end, so no trailing partial frame is accepted.
        assertEquals(aac.length, p);
        // every sample the microphone gave is there, but for about the read the stop cut short
        assertTrue(frames + " frames of " + samples[0] + " samples", frames * 1024 > samples[0] - 8000);
        // Each frame holds 1024 samples, and the allowed shortfall of 8000 samples is half a
        // second at 16 kHz. For example, 20 frames give 20·1024·1000/16000 = 1280 ms.
        int duration = frames * 1024 * 1000 / 16000;
        assertTrue("" + duration, duration > 1000);

        // the speaker: MediaPlayer knows the file's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The registered media info lets the shadow MediaPlayer prepare the recorded file and
        // report this duration, while /gone.aac is set to throw on load.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/gone.aac"), new IOException("gone"));
        // A call with no filePath and a path that fails to load each get their own code.
        assertEquals(20004, call("AudioPlugin", "startPlay", "{}").getInt("code"));
        assertEquals(30001, call("AudioPlugin", "startPlay", "{\"filePath\":\"/gone.aac\"}").getInt("code"));
        String params = new JSONObject().put("filePath", file.getPath()).toString();
        JSONObject played = call("AudioPlugin", "startPlay", params);
        assertEquals(duration, played.getJSONObject("result").getInt("duration"));
        // While playback runs, a second startPlay and a startRecord are both refused.
        assertEquals(70011, call("AudioPlugin", "startPlay", params).getInt("code"));
        assertEquals(70032, call("AudioPlugin", "startRecord", "{}").getInt("code"));
        listen = exec("AudioPlugin", "playListener", "{}");
        // The first listener answer reports position 0; after 500 ms of clock time, the second
        // reports 500, because the shadow player's position follows the clock.
        assertEquals(0, await(listen, 1).getJSONObject("result").getInt("currentPosition"));
        Thread.sleep(100);
        advance(500);
        assertEquals(500, await(listen, 2).getJSONObject("result").getInt("currentPosition"));
        assertEquals(10000, call("AudioPlugin", "stopPlay", "{}").getInt("code"));
        // Once stopped, a second stopPlay is refused as it was before anything played.
        assertEquals(70015, call("AudioPlugin", "stopPlay", "{}").getInt("code"));

        // played to its end, the player is free again
        assertEquals(10000, call("AudioPlugin", "startPlay", params).getInt("code"));
        // Moving the clock past the duration lets playback complete; after that, stopPlay is
        // refused the same way, so completion released the player.
        advance(duration + 100);
        assertEquals(70015, call("AudioPlugin", "stopPlay", "{}").getInt("code"));
    }

    @Test
    public void listenersStoppedBeforeTheyStartOrAsTheyAnswer() throws Exception {
        // Stopping a RecordListener that never started must return without error.
        new RecordListener((type, code, info, keep) -> { }, AACAudioManager.getInstance(SysCode.DEFAULT_VOICE_DIR)).stopListenering();
        // playback stopped just as the listener reads the position for its answer
        final List<Integer> answers = new CopyOnWriteArrayList<>();
        // The one-element array lets the player built into the listener refer to that same
        // listener.
        final PlayListener[] listener = new PlayListener[1];
        // The answer callback records its fourth argument, and the test waits up to a second for
        // an answer whose fourth argument is 1.
        listener[0] = new PlayListener((type, code, info, keep) -> answers.add(keep), new AudioPlayer() {
            @Override
            public int getCurrentState() {
                // Every state query returns 2.
                return 2;
            }

            @Override
            public synchronized int getCurrentPosition() {
                // Stops the listener from inside the position read, so the stop lands in the
                // middle of an answer.
                listener[0].stopListenering();
                return 0;
            }
        });
        listener[0].startListenering();
        for (int i = 0; i < 100 && !answers.contains(1); i++) {
            Thread.sleep(10);
        }
        assertTrue(answers.contains(1));
    }

    /** The contacts provider of the device, with one contact. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so each added row must have as many values
            // as the projection has columns: two for the contact lookup and one for the phone
            // lookup.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the URI of contact 7 yields a row; any other contact URI, such as 8, gives an
            // empty cursor.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("7").build())) {
                cursor.addRow(new Object[]{"7", "Zhang San"});
            } else if (selection != null && "7".equals(args[0])) {
                cursor.addRow(new Object[]{"13800000000"});
                cursor.addRow(new Object[]{"0731-88880000"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void picksAContact() throws Exception {
        // Registers the provider under the contacts authority, so the plugin's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String id = exec("ContactsPlugin", "get", "{}");
        // 9531 is the request code the plugin's contacts request uses; the proxy hands it back
        // with the result.
        answerPermission(Manifest.permission.READ_CONTACTS, 9531, true);
        Intent picker = answerActivity(Activity.RESULT_OK,
                new Intent().setData(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("7").build()));
        // The plugin starts a pick over the contacts list, and the picked URI names contact 7.
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        JSONObject contact = await(id, 1).getJSONObject("result");
        assertEquals("Zhang San", contact.getString("name"));
        assertEquals("[\"13800000000\",\"0731-88880000\"]", contact.getJSONArray("phones").toString());

        // The permission is now held, so the next calls go straight to the picker: an unknown
        // contact gets 60007 and a cancelled pick gets 10007.
        id = exec("ContactsPlugin", "get", "{}");
        answerActivity(Activity.RESULT_OK, new Intent().setData(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("8").build()));
        assertEquals(60007, await(id, 1).getInt("code"));
        id = exec("ContactsPlugin", "get", "{}");
        answerActivity(Activity.RESULT_CANCELED, null);
        assertEquals(10007, await(id, 1).getInt("code"));

        // With the permission denied and the request answered with a denial, the call ends with
        // the same code as an unknown contact.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        id = exec("ContactsPlugin", "get", "{}");
        answerPermission(Manifest.permission.READ_CONTACTS, 9531, false);
        assertEquals(60007, await(id, 1).getInt("code"));
    }

    private File write(String path, String text) throws IOException {
        File file = new File(sdcard, path);
        // Creates parent folders, so nested paths such as in/sub/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Unzips a zip through the page, typing the password when the dialog asks for one. */
    private String unzip(File zip, String password) throws Exception {
        String id = exec("FilePlugin", "unzip", new JSONObject().put("filePath", zip.getPath()).toString());
        if (password != null) {
            // The password dialog's view is an EditText; the text goes in before the positive
            // button is pressed.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return id;
    }

    @Test
    public void unzipsWithAndWithoutItsPassword() throws Exception {
        File a = write("in/a.txt", "alpha");
        File b = write("in/sub/b.txt", "beta");
        // plain.zip holds a.txt at its root and b.txt under sub/; locked.zip holds a.txt encrypted
        // with AES under a password.
        ZipFile plain = new ZipFile(new File(sdcard, "plain.zip"));
        ZipParameters sub = new ZipParameters();
        sub.setFileNameInZip("sub/b.txt");
        plain.addFile(a);
        plain.addFile(b, sub);
        ZipParameters aes = new ZipParameters();
        aes.setEncryptFiles(true);
        aes.setEncryptionMethod(EncryptionMethod.AES);
        ZipFile locked = new ZipFile(new File(sdcard, "locked.zip"), "s3cret".toCharArray());
        locked.addFile(a, aes);

        String id = unzip(plain.getFile(), null);
        // Waiting for the third answer first ensures the two earlier ones are recorded; the three
        // carry progress 0, 50 and 100 for a zip of two entries.
        JSONObject done = await(id, 3);
        assertEquals(0, await(id, 1).getJSONObject("result").getInt("process"));
        assertEquals(50, await(id, 2).getJSONObject("result").getInt("process"));
        assertEquals(100, done.getJSONObject("result").getInt("process"));
        String dest = done.getJSONObject("result").getString("destPath");
        // The destination is a folder beside the zip, named after it without the extension.
        assertEquals(new File(sdcard, "plain").getPath(), dest);
        assertEquals("beta", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath()), StandardCharsets.UTF_8));

        // For the password zip the second answer decides: a wrong password gets 70047, and the
        // right one a destPath holding the decrypted a.txt.
        assertEquals(70047, await(unzip(locked.getFile(), "guess"), 2).getInt("code"));
        dest = await(unzip(locked.getFile(), "s3cret"), 2).getJSONObject("result").getString("destPath");
        assertEquals("alpha", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), StandardCharsets.UTF_8));
        // Pressing the dialog's negative button gives 10007 as the first answer.
        id = exec("FilePlugin", "unzip", new JSONObject().put("filePath", locked.getFile().getPath()).toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(10007, await(id, 1).getInt("code"));

        // A file that is not a zip gets 70048, and a call without filePath gets 20004.
        assertEquals(70048, call("FilePlugin", "unzip", new JSONObject().put("filePath", a.getPath()).toString()).getInt("code"));
        assertEquals(20004, call("FilePlugin", "unzip", "{}").getInt("code"));
    }

    @Test
    public void opensListsAndChoosesFiles() throws Exception {
        File text = write("docs/readme.txt", "hello");
        write("docs/notes.md", "#");
        write("docs/old/2019.txt", "old");

        // open starts an ACTION_VIEW intent typed text/plain, whose content URI the resolver can
        // read back as hello.
        assertEquals(10000, call("FilePlugin", "open", new JSONObject().put("filePath", text.getPath()).toString()).getInt("code"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("hello", new String(readAll(view.getData()), StandardCharsets.UTF_8));
        // A missing file gets 50003, with a message that ends with the path.
        JSONObject missing = call("FilePlugin", "open", "{\"filePath\":\"/sdcard/none.txt\"}");
        assertEquals(50003, missing.getInt("code"));
        assertEquals("文件不存在：/sdcard/none.txt", missing.getString("result"));

        String docs = new File(sdcard, "docs").getPath();
        // After Java and JSON unescaping, the pattern is \.txt$. Without recursive, only docs
        // itself is searched, so only readme.txt, 5 bytes, matches.
        JSONArray found = call("FilePlugin", "choose", "{\"rootDir\":\"" + docs + "\",\"regular\":\"\\\\.txt$\"}").getJSONArray("result");
        assertEquals(1, found.length());
        assertEquals(text.getPath(), found.getJSONObject(0).getString("path"));
        assertEquals(5, found.getJSONObject(0).getLong("size"));
        // Recursive adds old/2019.txt; with no pattern, the four entries under docs are the three
        // files and the old folder.
        found = call("FilePlugin", "choose", "{\"rootDir\":\"" + docs + "\",\"regular\":\"\\\\.txt$\",\"recursive\":true}").getJSONArray("result");
        assertEquals(2, found.length());
        assertEquals(4, call("FilePlugin", "choose", "{\"rootDir\":\"" + docs + "\",\"recursive\":true}").getJSONArray("result").length());
        // A root that does not exist gets 30006.
        assertEquals(30006, call("FilePlugin", "choose", "{\"rootDir\":\"" + docs + "/none\"}").getInt("code"));

        String id = exec("FilePlugin", "chooseSystem", "{}");
        // The result is a documents-provider URI for docs/readme.txt on primary storage, and the
        // plugin maps it back to the file's path.
        Intent picker = answerActivity(Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/primary%3Adocs%2Freadme.txt")));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(text.getPath(), await(id, 1).getJSONObject("result").getString("path"));
    }

    @Test
    public void aCancelledSystemPickIsAnswered() throws Exception {
        String id = exec("FilePlugin", "chooseSystem", "{}");
        answerActivity(Activity.RESULT_CANCELED, null);
        assertEquals(10007, await(id, 1).getInt("code"));
    }

    @Test
    public void choosesNothingOutsideExternalStorage() throws Exception {
        // The sibling folder's path starts with the external storage path's text but lies outside
        // it, and it gets the same 30006 as a missing root.
        File outside = new File(sdcard.getPath() + "-other");
        outside.mkdirs();
        Files.write(new File(outside, "secret.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        assertEquals(30006, call("FilePlugin", "choose", new JSONObject().put("rootDir", outside.getPath()).toString()).getInt("code"));
    }

    @Test
    public void choosingWithABadPatternAnswersAnError() throws Exception {
        write("docs/readme.txt", "hello");
        String docs = new File(sdcard, "docs").getPath();
        // ( is not a valid regular expression, and the call is answered with 99999.
        assertEquals(99999, call("FilePlugin", "choose", new JSONObject().put("rootDir", docs).put("regular", "(").toString()).getInt("code"));
    }

    private static byte[] readAll(Uri uri) throws IOException {
        java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        // A single read into 64 bytes is enough for the short test file; the copy keeps only the
        // bytes actually read.
        byte[] buffer = new byte[64];
        int n = in.read(buffer);
        in.close();
        return java.util.Arrays.copyOf(buffer, n);
    }
}
