package com.bz.simplesdk.adviewabroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Soldario.Hybrid.Rampage.TitanRex.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewAbroadTest {

    private static final String GEO = "v3/tj/gil";
    private static final String AD = "v3/tj/gsg/sdk_type/3";
    private static final String BINDING_URL = "http://ads.example/landing";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        server = StandInServer.start(folder.getRoot().toPath(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void showsAdFromImageAddress() throws Exception {
        serveOverseasImageAd();

        Activity activity = launch();
        AdViewAbroad overlay = awaitOverlays(activity, 1).get(0);

        // The overlay's background must be black at half alpha.
        assertEquals(0x80000000, ((ColorDrawable) overlay.getBackground()).getColor());
        ImageView image = (ImageView) overlay.getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Pixel (5,5) lies inside the 20x30 image from png(), and red proves the bitmap was
        // fetched from the ad's image address.
        assertEquals(Color.RED, shown.getPixel(5, 5));
        int width = AdViewAbroad.screenWidth();
        // In portrait the image is 4/5 of the screen width wide and one full width high, so a 400
        // px wide screen gives 320 x 400.
        assertEquals(width * 4 / 5, image.getLayoutParams().width);
        assertEquals(width, image.getLayoutParams().height);
        ImageView close = (ImageView) overlay.getChildAt(1);
        // The close button is placed by a BELOW rule that points at the image's id, so the image
        // must carry an id.
        assertEquals(image.getId(),
                ((RelativeLayout.LayoutParams) close.getLayoutParams()).getRule(RelativeLayout.BELOW));
        assertEquals("welcome", ShadowToast.getTextOfLatestToast());
        System.out.println("Ad shown over " + activity.getClass().getSimpleName() + ": image "
                + shown.getWidth() + "x" + shown.getHeight() + " in " + image.getLayoutParams().width + "x"
                + image.getLayoutParams().height + " px, close button below, toast \""
                + ShadowToast.getTextOfLatestToast() + "\"");
    }

    /**
     * Here adv_type "0" makes openadvurl hold Base64 image data instead of an address, and an
     * empty ll_toast must show no toast.
     */
    @Test
    @Config(qualifiers = "land")
    public void showsBase64AdWithoutToastSizedForLandscape() throws Exception {
        serveGeo("20000", 1);
        serveAd("0", java.util.Base64.getEncoder().encodeToString(png(Color.BLUE)), "");

        AdViewAbroad overlay = awaitOverlays(launch(), 1).get(0);

        ImageView image = (ImageView) overlay.getChildAt(0);
        assertEquals(Color.BLUE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
        // In landscape the image is a square whose side is 75 percent of the shorter screen side,
        // so 800x480 gives 360x360.
        int side = Math.min(AdViewAbroad.screenWidth(), AdViewAbroad.screenHeight()) * 75 / 100;
        assertEquals(side, image.getLayoutParams().width);
        assertEquals(side, image.getLayoutParams().height);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void showsNoAdWhereTheCodeSaysNot() throws Exception {
        serveOverseasImageAd();

        serveGeo("20000", 0);
        assertNoOverlay("not overseas");

        serveGeo("40000", 1);
        assertNoOverlay("geo code other than 20000");

        serveGeo("20000", 1);
        new File(folder.getRoot(), AD).delete();
        assertNoOverlay("ad answer missing");

        // The ad answer is restored first, so that only the installed package separates this case
        // from a shown ad.
        serveAd("1", "http://ads.example/ad.png", "welcome");
        PackageInfo known = new PackageInfo();
        known.packageName = "com.sosomod.freegamerrr";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(known);
        assertNoOverlay("known app installed");
    }

    @Test
    public void openCloseAndDestroyRemoveTheOverlay() throws Exception {
        serveOverseasImageAd();

        Activity activity = launch();
        // Child 0 is the image: a click must open binding_url with ACTION_VIEW and remove the
        // overlay.
        awaitOverlays(activity, 1).get(0).getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(BINDING_URL, opened.getDataString());
        assertTrue(overlays(activity).isEmpty());

        activity = launch();
        // With activity checks on, starting an intent that no activity resolves throws, and the
        // overlay must still be removed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        awaitOverlays(activity, 1).get(0).getChildAt(0).performClick();
        assertTrue("no app opens the link", overlays(activity).isEmpty());

        activity = launch();
        // Child 1 is the close button: it removes the overlay and starts nothing.
        awaitOverlays(activity, 1).get(0).getChildAt(1).performClick();
        assertTrue(overlays(activity).isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = launch();
        AdViewAbroad shownByStart = awaitOverlays(activity, 1).get(0);
        // A destory before this instance is shown must leave the overlay added by run in place,
        // yet the instance still adds its own overlay later. A second destory then removes only
        // that one.
        AdViewAbroad own = new AdViewAbroad(activity);
        own.destory();
        assertEquals(List.of(shownByStart), overlays(activity));
        awaitOverlays(activity, 2);
        own.destory();
        assertEquals(List.of(shownByStart), overlays(activity));
    }

    @Test
    public void helpersRoundTripAndFailOnErrors() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // A bitmap must survive the Base64 round trip with its pixels intact.
        Bitmap back = AdViewAbroad.base64ToBitmap(AdViewAbroad.bitmapToBase64(bitmap));
        assertEquals(Color.GREEN, back.getPixel(2, 2));

        // Per this expectation, is2String drops the blanks around each line and joins the lines
        // with one space.
        assertEquals("a b", AdViewAbroad.is2String(
                new ByteArrayInputStream(" a\n b \n".getBytes(StandardCharsets.UTF_8))));
        assertNull(AdViewAbroad.getImageFromAssetsFile(RuntimeEnvironment.getApplication(), "none.png"));
        try {
            AdViewAbroad.getImage("http://ads.example/none.png");
            fail("getImage took a 404");
        } catch (RuntimeException expected) {
        }
    }

    private Activity launch() {
        // setup() runs create, start and resume, so onCreate has already called AdViewAbroad.run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * It waits a fixed 1.5 s for the background fetches, then requires both that no overlay was
     * added and that the activity was not finished.
     */
    private void assertNoOverlay(String why) throws Exception {
        Activity activity = launch();
        settle(1500);
        assertTrue(why, overlays(activity).isEmpty());
        assertFalse(why, activity.isFinishing());
    }

    /**
     * It polls for up to 5 s, idling every 20 ms. The count must match exactly, so an extra
     * overlay fails as surely as a missing one.
     */
    private List<AdViewAbroad> awaitOverlays(Activity activity, int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (overlays(activity).size() < count && System.currentTimeMillis() < end) {
            settle(20);
        }
        List<AdViewAbroad> shown = overlays(activity);
        assertEquals(count, shown.size());
        return shown;
    }

    /**
     * The main looper runs posted tasks only when idled here. The do-while idles at least once,
     * and the last idle catches tasks posted during the final sleep.
     */
    private static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Overlays are added with WindowManager.addView, not into the content view, so they are looked
     * up in the shadow window manager's view list.
     */
    private static List<AdViewAbroad> overlays(Activity activity) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<AdViewAbroad> found = new ArrayList<>();
        for (Object view : wm.getViews()) {
            if (view instanceof AdViewAbroad) {
                found.add((AdViewAbroad) view);
            }
        }
        return found;
    }

    private void serveOverseasImageAd() throws Exception {
        serve("ad.png", png(Color.RED));
        serveGeo("20000", 1);
        serveAd("1", "http://ads.example/ad.png", "welcome");
    }

    /**
     * The geo answer is the public code plus an is_overseas flag; an ad is expected only for code
     * 20000 with flag 1.
     */
    private void serveGeo(String code, int overseas) throws Exception {
        serve(GEO, ("{\"public_response\":{\"code\":\"" + code + "\"},"
                + "\"tj_gil_response\":{\"is_overseas\":" + overseas + "}}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The ad answer always carries public code 20000 and the fixed BINDING_URL; only the type,
     * image field and toast vary.
     */
    private void serveAd(String advType, String openadvurl, String toast) throws Exception {
        serve(AD, ("{\"public_response\":{\"code\":\"20000\"},\"tj_gsg_response\":{"
                + "\"adv_type\":\"" + advType + "\",\"openadvurl\":\"" + openadvurl + "\","
                + "\"binding_url\":\"" + BINDING_URL + "\",\"ll_toast\":\"" + toast + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void serve(String path, byte[] body) throws Exception {
        File file = new File(folder.getRoot(), path);
        // AD and GEO contain folders, so parent directories are created before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    /**
     * The image is a 20x30 PNG in one color; the quality argument has no effect on PNG, which is
     * lossless.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
