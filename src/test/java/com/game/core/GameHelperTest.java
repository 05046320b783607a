/*
 * Tests that GameHelper's sdkCallFunc and callFunc reach device services, storage and the SDK as
 * Robolectric records them. Each test starts the game through startGame(), sets shadow state such
 * as permissions, storage stats, Wi-Fi, signal or battery, then calls the helper. It then checks
 * the returned value, started intents, the first bytes of written files, broadcasts or log lines.
 * The webcam helper starts WebcamActivity for the photo tests, which then answer its camera or
 * gallery request by hand.
 */
package com.game.core;

import static com.game.core.GameHelper.callFunc;
import static com.game.core.GameHelper.sdkCallFunc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.game.PlatformTest;
import com.game.sdk.GameSdkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameHelperTest extends PlatformTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns only the messages logged under one tag, in logging order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Checks a file's leading bytes. copyOf pads a short file with zero bytes, and casting each
     * expected value to byte lets values above 127 such as 0xFF match Java's signed bytes.
     */
    private static void assertMagic(File file, int... magic) throws Exception {
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), magic.length);
        for (int i = 0; i < magic.length; i++) {
            assertEquals((byte) magic[i], head[i]);
        }
    }

    /**
     * The mode picks the request: odd modes take a photo, even ones open the gallery, and modes
     * above 2 ask for jpg. So 1 is camera/png, 2 gallery/png, 3 camera/jpg and 4 gallery/jpg. The
     * started intent is taken from the queue and built into a set-up activity.
     */
    private Activity webcam(int mode, String path) {
        sdkCallFunc("webcam", path, mode, 0, "onPhoto");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebcamActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("path"));
        assertEquals("onPhoto", intent.getStringExtra("luaFunction"));
        assertEquals(mode % 2 == 1 ? "TakePhoto" : "OpenPhotoGallery", intent.getStringExtra("action"));
        assertEquals(mode > 2 ? "jpg" : "png", intent.getStringExtra("format"));
        return Robolectric.buildActivity(WebcamActivity.class, intent).setup().get();
    }

    private static Bitmap picture() {
        return Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void audioAsksForTheMicrophoneThenRecordsAndSetsTheVolume() {
        GameSdkActivity game = startGame();
        String path = new File(app.getFilesDir(), "voice.m4a").getPath();

        // Without the microphone permission init returns 0 and asks for it; after the grant the
        // same call returns 1.
        assertEquals(0, sdkCallFunc("audioInit", path, 16000, 0, ""));
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, sdkCallFunc("audioInit", path, 16000, 0, ""));
        assertEquals(1, sdkCallFunc("audioStart", "", 0, 0, ""));
        assertEquals(1, sdkCallFunc("audioIsRecording", "", 0, 0, ""));
        sdkCallFunc("audioStop", "", 0, 0, "");
        assertEquals(0, sdkCallFunc("audioIsRecording", "", 0, 0, ""));

        sdkCallFunc("audioSetVolume", "", 6, 0, "");
        assertEquals(6, sdkCallFunc("audioGetVolume", "", 0, 0, ""));
    }

    @Test
    public void spaceIsTheDataDirectoryInMegabytes() {
        startGame();
        int blocksPerMb = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        // Total, free and available are registered as 2000, 900 and 700 MB, so the expected 700
        // shows freeSpace reports available blocks rather than free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000 * blocksPerMb, 900 * blocksPerMb, 700 * blocksPerMb);

        assertEquals(700, sdkCallFunc("freeSpace", "", 0, 0, ""));
        assertEquals(2000, sdkCallFunc("totalSpace", "", 0, 0, ""));
    }

    @Test
    public void cameraAsksForPermissionAndWritesAPng() throws Exception {
        startGame();
        File file = new File(app.getFilesDir(), "camera.png");
        // Mode 1 is a camera request with PNG output; the camera permission is not granted yet, so
        // the activity asks for it first.
        Activity webcam = webcam(1, file.getPath());

        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(webcam).getLastRequestedPermission().requestedPermissions);
        // Request code 2 is answered with a grant, after which the activity starts the capture
        // request.
        webcam.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(webcam).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // The camera's thumbnail bitmap arrives in "data" and must be written as a PNG, checked by
        // its signature, then reported to Lua with status 1 and the path.
        shadowOf(webcam).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        assertMagic(file, 0x89, 'P', 'N', 'G');
        assertEquals(List.of("onPhoto(1, \"" + file.getPath() + "\")"), logs("Lua"));
        assertTrue(webcam.isFinishing());
    }

    @Test
    public void galleryPictureIsWrittenAsJpeg() throws Exception {
        startGame();
        File file = new File(app.getFilesDir(), "gallery.jpg");
        // Mode 4 picks from the gallery and writes JPEG, so the PNG bytes behind the URI must come
        // out starting with the JPEG start-of-image marker.
        Activity webcam = webcam(4, file.getPath());

        ShadowActivity.IntentForResult pick = shadowOf(webcam).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        shadowOf(webcam).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertMagic(file, 0xFF, 0xD8);
        assertEquals(List.of("onPhoto(1, \"" + file.getPath() + "\")"), logs("Lua"));
        assertTrue(webcam.isFinishing());
    }

    @Test
    public void cancelledUnreadableUnwritableOrRefusedPictureTellsLuaOfFailure() {
        startGame();
        // Granting the camera up front makes mode 3 start the capture at once, without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File file = new File(app.getFilesDir(), "none.jpg");
        Activity camera = webcam(3, file.getPath());
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());

        Activity unwritable = webcam(3, new File(app.getFilesDir(), "no/dir.jpg").getPath());
        shadowOf(unwritable).receiveResult(shadowOf(unwritable).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        assertTrue(unwritable.isFinishing());

        Activity gallery = webcam(2, file.getPath());
        Uri uri = Uri.fromFile(new File(app.getFilesDir(), "gone.png"));
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(gallery.isFinishing());

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Activity refused = webcam(1, file.getPath());
        refused.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After the refusal, the first request started for a result must not be a capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(refused).getNextStartedActivityForResult().intent.getAction());
        assertTrue(refused.isFinishing());

        assertEquals(Collections.nCopies(4, "onPhoto(0, \"\")"), logs("Lua"));
        // None of the failures may leave a file at the shared target path.
        assertFalse(file.exists());
    }

    @Test
    public void screenShotAndSavePhotoGoToTheGalleryAndAreScanned() throws Exception {
        startGame();
        File gallery = new File(Environment.getExternalStorageDirectory(), "game");
        File source = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        sdkCallFunc("screenShot", "", 0, 0, "");
        // Moving the clock 1 ms between the two calls lets the test expect two separate JPEG files
        // in the gallery folder.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        sdkCallFunc("savePhoto", source.getPath(), 0, 0, "");

        File[] saved = gallery.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(2, saved.length);
        List<Intent> scans = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).collect(Collectors.toList());
        assertEquals(2, scans.size());
        // Each saved file must be a JPEG and must have its own media-scan broadcast carrying its
        // file URI.
        for (File file : saved) {
            assertMagic(file, 0xFF, 0xD8);
            assertTrue(scans.stream().anyMatch(i -> Uri.fromFile(file).equals(i.getData())));
        }
    }

    @Test
    public void wifiSignalAndBatteryAreReported() {
        startGame();
        // The raw Wi-Fi state constant is expected back unchanged.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        assertEquals(WifiManager.WIFI_STATE_ENABLING, sdkCallFunc("wifiState", "", 0, 0, ""));

        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).setBer(0).build();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(gsm)).build());
        assertEquals(15, sdkCallFunc("signalStrength", "", 0, 0, ""));

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(75, sdkCallFunc("batteryLevel", "", 0, 0, ""));
    }

    @Test
    public void openUrlViewsItAndTapCallsReachTapDb() {
        startGame();
        sdkCallFunc("openUrl", "https://portal.example/news", 0, 0, "");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://portal.example/news"), view.getData());

        // Clearing the log leaves only the TapDB lines written by the calls below.
        ShadowLog.clear();
        sdkCallFunc("setTapUserId", "u7", 0, 0, "");
        sdkCallFunc("setTapUserName", "Mei", 0, 0, "");
        sdkCallFunc("setTapUserLevel", "", 12, 0, "");
        sdkCallFunc("setTapUserServer", "s3", 0, 0, "");
        sdkCallFunc("setTapEvent", "buy", 0, 0, "{\"gold\":5}");
        // The expected lines stop at "buy", so the event whose parameters are not JSON must log
        // nothing.
        sdkCallFunc("setTapEvent", "bad", 0, 0, "gold=5");
        assertEquals(List.of("setUser u7", "setName Mei", "setLevel 12", "setServer s3", "trackEvent buy {\"gold\":5}"),
                logs("TapDB"));
    }

    @Test
    public void callFuncAnswersDeviceAndAppQueries() throws Exception {
        GameSdkActivity game = startGame();
        // The Wi-Fi connection reports the loopback address, and ip must return that address in
        // text form.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        InetAddress address = InetAddress.getLoopbackAddress();
        shadowOf(wifi).setInetAddress(address);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals(Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID), callFunc("idfa", "", 0, 0, ""));
        assertEquals(Build.BRAND + "_" + Build.DEVICE + "(" + Build.MODEL + ")", callFunc("getDeviceName", "", 0, 0, ""));
        assertEquals(address.getHostAddress(), callFunc("ip", "", 0, 0, ""));
        assertEquals("G18 Mahjong", callFunc("app_name", "", 0, 0, ""));
        assertEquals("com.game.fg.g18mj", callFunc("package_name", "", 0, 0, ""));
        assertEquals("1.2.5", callFunc("package_version", "", 0, 0, ""));
        assertEquals("15", callFunc("version_code", "", 0, 0, ""));
        assertEquals("android_" + Build.VERSION.RELEASE, callFunc("system_version", "", 0, 0, ""));
        assertEquals("无卡", callFunc("carrier_name", "", 0, 0, ""));
        assertEquals("official", callFunc("channel", "", 0, 0, ""));
        assertEquals("1", callFunc("payChannel", "", 0, 0, ""));
        assertEquals("https://portal.example/download", callFunc("getApkUrl", "", 0, 0, ""));
        // An unknown name yields an empty string rather than an error.
        assertEquals("", callFunc("nothingKnown", "", 0, 0, ""));
        assertEquals("", callFunc("bindPhone", "0912345678", 0, 0, "pw123456"));
        // The phone number and password passed to bindPhone must not appear in any gamecore log
        // line.
        assertFalse(logs("gamecore").stream().anyMatch(line -> line.contains("0912345678") || line.contains("pw123456")));
        // A null name makes callFunc return "error" and sdkCallFunc return -1.
        assertEquals("error", callFunc(null, "", 0, 0, ""));
        assertEquals(-1, sdkCallFunc(null, "", 0, 0, ""));
    }
}
