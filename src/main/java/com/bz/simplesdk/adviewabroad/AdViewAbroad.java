/*
 * Shows a full-screen advert overlay in the host activity's window, after a chain of background
 * requests and main-thread steps. The constructor starts a geo lookup on a worker thread. If the
 * reply marks the device as overseas, message 3 runs the local checks on the handler. When the app
 * is not inside a listed host and none of the listed packages is installed, getData fetches the
 * advert description, stores its fields and posts message 1. Message 1 loads the bitmap, either
 * downloaded from a URL or decoded from inline base64, and message 2 builds the view and adds it
 * to the WindowManager.
 */
package com.bz.simplesdk.adviewabroad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The view itself is the overlay root: a dimmed RelativeLayout holding the advert image with a
 * close button beneath it.
 */
public class AdViewAbroad extends RelativeLayout {

    /**
     * Endpoint for the advert description read by getData; the geo endpoint below is queried
     * first, by checkCountry, and decides whether getData runs at all.
     */
    private String httpAddress = "http://ads.example/v3/tj/gsg/sdk_type/3";
    private String ipAddress = "http://geo.example/v3/tj/gil";

    private Bitmap bitmap;
    private WindowManager wm;
    private WindowManager.LayoutParams params;
    /**
     * Close button edge in dp; in landscape, init also uses it plus a 10 dp gap to work out the
     * image's top margin.
     */
    private int closeImageSize = 40;

    private static String ABROADCHANNEL = "abroad";
    /**
     * These package names are checked two ways: checkOperatingEnvironment looks for the first,
     * second and fourth in the files-directory path, and checkInstallApp asks PackageManager about
     * all four.
     */
    private static String PACKAGE_7723_1 = "com.upgadata.up7723333";
    private static String PACKAGE_7723_2 = "com.upgadata.bzvirtual";
    private static String PACKAGE_SOSOMOD = "com.sosomod.freegamerrr";
    private static String PACKAGE_SHANWAN = "com.shanwan.virtual";

    /**
     * Written on the getData thread before message 1 is sent. Depending on adv_type, openadvurl
     * holds an image URL or base64 image data; binding_url is opened when the image is tapped; a
     * non-empty ll_toast is shown once the overlay appears.
     */
    private String openadvurl;
    private String binding_url;
    private String ll_toast;
    private String adv_type;

    /**
     * Sent as the channel request header by getData; nothing in this class changes it from empty.
     */
    private String channel = "";

    private Activity mActivity;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it. Messages
     * posted from worker threads therefore run getImage, init and the checks on that thread, which
     * must be the UI thread for the view work.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 1 means the advert fields are ready, so load the bitmap; 2 means the bitmap is
            // ready, so build and show the overlay; 3 means the device is overseas, so run the
            // local checks.
            switch (msg.what){
                case 1:
                    getImage();
                    break;
                case 2:
                    init();
                    break;
                case 3:
                    int isin=checkOperatingEnvironment();
                    // Only a result of 1, meaning the app is not inside a listed host, goes on.
                    // Then any installed listed package ends the chain before the advert request
                    // is made.
                    if(isin==1){
                        boolean bl=checkInstallApp();
                        if(bl){
                            return;
                        }else{
                            getData();
                        }

                    }
                    break;

            }
        }
    };

    /**
     * Construction alone starts the whole sequence. The instance is never given a parent here; it
     * only becomes visible through wm.addView in init.
     */
    public AdViewAbroad(Activity activity) {
        super(activity);
        this.mActivity = activity;
        checkCountry();
    }

    /**
     * Returns null for a null bitmap or on IOException. Base64.DEFAULT inserts line breaks into
     * the text. The finally block closes the stream a second time, which a ByteArrayOutputStream
     * tolerates.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with no separator, so line breaks
     * are dropped. Returns "" when an IOException occurs.
     */
    public static String is2String(InputStream is) {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuilder strbuilder = new StringBuilder("");
            String line;
            while ((line = reader.readLine()) != null) {
                strbuilder.append(line);
            }
            return strbuilder.toString().trim();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory returns
     * null when the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String string) {
        byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
        return BitmapFactory
                .decodeByteArray(bitmapArray, 0, bitmapArray.length);
    }

    /**
     * Message 3 is sent only on HTTP 200 with a non-empty body, public_response.code equal to the
     * string "20000", and tj_gil_response.is_overseas equal to 1. A missing key makes
     * getJSONObject or getInt throw; the catch absorbs it and the chain stops silently.
     */
    public void checkCountry(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL localURL = new URL(ipAddress);
                    HttpURLConnection conn=(HttpURLConnection) localURL.openConnection();
                    conn.setRequestMethod("GET");

                    conn.setRequestProperty("version","4.7.0");


                    conn.connect();
                    int response = conn.getResponseCode();
                    // Any other status skips parsing. disconnect sits outside this branch so it
                    // still runs, but not when an exception is thrown before reaching it.
                    if (response == HttpURLConnection.HTTP_OK) {
                        String body = is2String(conn.getInputStream());
                        if(body!=null&&!"".equals(body)){
                            JSONObject JSO = new JSONObject(body);
                            JSONObject publicResponse = JSO.getJSONObject("public_response");
                            if(publicResponse!=null&&"20000".equals(publicResponse.getString("code"))){
                                JSONObject tjGilResponse = JSO.getJSONObject("tj_gil_response");
                                if (tjGilResponse != null) {
                                    int abroad_code=tjGilResponse.getInt("is_overseas");
                                    if(abroad_code==1){
                                        handler.sendEmptyMessage(3);
                                    }

                                }
                            }
                        }

                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * GET_ACTIVITIES only widens the returned info. Whether a package is present is decided by
     * whether getPackageInfo throws NameNotFoundException.
     */
    public static boolean isAppInstalled(Context context, String pkgName) {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * All four lookups run every time, and the result is true if any one package is found.
     */
    public boolean checkInstallApp() {
        boolean bl7723_1 = isAppInstalled(mActivity, PACKAGE_7723_1);
        boolean bl7723_2 = isAppInstalled(mActivity, PACKAGE_7723_2);
        boolean blosomod = isAppInstalled(mActivity, PACKAGE_SOSOMOD);
        boolean blshanwan = isAppInstalled(mActivity, PACKAGE_SHANWAN);

        if(bl7723_1||bl7723_2||blosomod||blshanwan){
            return true;
        }else {
            return false;
        }

    }

    // 2 when running inside one of the known host apps, otherwise 1
    public int checkOperatingEnvironment(){
        // Matches by substring on the absolute path of the app's files directory, so a listed name
        // anywhere in that path yields 2. PACKAGE_SOSOMOD is only checked by checkInstallApp.
        String path = mActivity.getApplicationContext().getFilesDir().getAbsolutePath();
        if(path.contains(PACKAGE_7723_1)){
            return 2;
        }else  if(path.contains(PACKAGE_7723_2)){
            return 2;
        }else  if(path.contains(PACKAGE_SHANWAN)){
            return 2;
        }else {
            return 1;
        }
    }

    /**
     * Reads the metrics from Resources.getSystem() rather than from the activity, giving the
     * display size in pixels.
     */
    public static int screenWidth() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int screenHeight() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Scales by the context's display density and truncates to int; at density 2.0, 40 dp gives 80
     * px.
     */
    public static int dp2px(Context context, int dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, metrics);
    }

    /**
     * Any exception from the removal is swallowed, including one raised when wm was never set
     * because init did not run.
     */
    public void destory(){
        try {
            wm.removeView(this);
        }catch (Exception e){}
    }

    /**
     * Static entry point. A non-Activity context makes the cast throw ClassCastException, which is
     * swallowed, so nothing starts.
     */
    public static void run(Context context) {
        try {
            new AdViewAbroad((Activity) context);
        }catch (Exception e){}
    }

    /**
     * Uses the same reply checks as checkCountry but reads tj_gsg_response. All four string fields
     * must be present; otherwise getString throws and message 1 is never sent.
     */
    public void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL localURL = new URL(httpAddress);
                    HttpURLConnection conn=(HttpURLConnection) localURL.openConnection();
                    conn.setRequestMethod("GET");

                    conn.setRequestProperty("version","4.4.0");

                    conn.setRequestProperty("channel",channel);

                    conn.connect();
                    int response = conn.getResponseCode();

                    if (response == HttpURLConnection.HTTP_OK) {
                        String body = is2String(conn.getInputStream());
                        if(body!=null&&!"".equals(body)){
                            JSONObject JSO = new JSONObject(body);
                            JSONObject publicResponse = JSO.getJSONObject("public_response");
                            if(publicResponse!=null&&"20000".equals(publicResponse.getString("code"))){
                                JSONObject tjGsgResponse = JSO.getJSONObject("tj_gsg_response");
                                if (tjGsgResponse != null) {
                                    openadvurl = tjGsgResponse.getString("openadvurl");
                                    binding_url = tjGsgResponse.getString("binding_url");
                                    ll_toast = tjGsgResponse.getString("ll_toast");
                                    adv_type = tjGsgResponse.getString("adv_type");
                                    // Posted after all four fields are written, so getImage on the
                                    // handler thread sees them set.
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        }


                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // adv_type "1": openadvurl is an image URL, otherwise base64 image data
    public void getImage() {
        // The URL case downloads on a new thread because network access is not allowed on the main
        // thread. The base64 case decodes inline and posts message 2 directly.
        if (adv_type.equals("1")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        byte[] image = getImage(openadvurl);
                        // decodeByteArray returns null for bytes that are not an image; init then
                        // sets that null bitmap on the image view.
                        bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        handler.sendEmptyMessage(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            bitmap = base64ToBitmap(openadvurl);
            handler.sendEmptyMessage(2);
        }

    }

    /**
     * Connect timeout is 5 s. Any status other than 200 throws before reading, and the finally
     * closes the stream and disconnects after the body is read.
     */
    public static byte[] getImage(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new RuntimeException("请求url失败");
        InputStream inStream = conn.getInputStream();
        try {
            return read(inStream);
        } finally {
            inStream.close();
            conn.disconnect();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes the stream; getImage closes it
     * again in its finally.
     */
    public static byte[] read(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }

    /**
     * Must run on the thread that owns the activity's views. Any failure while building or adding
     * the overlay is caught and printed, and the overlay is not shown.
     */
    public void init() {
        try {
            this.setClipChildren(false);
            // #80000000 is black with alpha 0x80, about half opacity, which dims whatever lies
            // behind the overlay.
            this.setBackgroundColor(Color.parseColor("#80000000"));
            ImageView imageView = new ImageView(mActivity);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            // RelativeLayout rules refer to children by id, and the close button is placed BELOW
            // this view. The image therefore needs an id, and its hash code is used as that id.
            imageView.setId(imageView.hashCode());
            imageView.setClickable(true);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int orientation = mActivity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape: the image is a square 75% of the shorter screen side; a 1080x1920
                // screen gives 810x810 px.
                int screenMin = screenWidth() < screenHeight() ? screenWidth() : screenHeight();
                imageViewParams.width = screenMin * 75 / 100;
                imageViewParams.height = screenMin * 75 / 100;
                imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // Halves what remains of the other 25% of the short side after the close button
                // and its gap. At 1080 px and density 3.0 that is (270 - 150) / 2 = 60 px; the
                // margin goes negative once the button and gap exceed that 25%.
                imageViewParams.topMargin = (screenMin * 25 / 100 - dp2px(mActivity, closeImageSize + 10)) / 2;

            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait: the box is 4/5 of the screen width wide and the full width tall,
                // centred on both axes. At 1080 px wide that is 864x1080 px, and FIT_CENTER keeps
                // the image's aspect ratio inside the box.
                int screenWidth = screenWidth();
                imageViewParams.width = screenWidth * 4 / 5;
                imageViewParams.height = screenWidth;
                imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }


            addView(imageView, imageViewParams);
            // Opens binding_url with ACTION_VIEW, then removes the overlay whether or not any app
            // handled the link.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(binding_url);
                    intent.setData(content_url);
                    try {
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    wm.removeView(AdViewAbroad.this);
                }
            });


            ImageView closeImageView = new ImageView(mActivity);

            closeImageView.setId(closeImageView.hashCode());
            // Inline PNG for the close button, decoded with the same helper used for base64
            // adverts.
            String BASE64_CLOSE_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAAAXNSR0IArs4c6QAAAARzQklUCAgI\nCHwIZIgAAAbrSURBVHic7ZxNaFRXFMd/5zWWVsUWrOAHNC6qlrqo2jY7N9GNSFSEYBV1YetGSNyo\nSMlSRaQrXfqxUFEkRUSxbmw2goU0fnRRqdWFEWwLUahFrVSb08U9b959k5nJfNw3HzF/CHPnvDf3\nnPPP/b73XKGOUNUIWAQsAOYD7cBcYBow1T4BngMv7PN3YBh4ANwD7orIaL1slqwVqOoHwAqgA1gG\nTK8xy2fATWAQ+EFEHteYX0lkQpCqvg10AqtxxERZ6AFGcURdBgZE5N/QCoISpKrvAuuBLcDMIq+N\nALdxVWbY/v4mqVKQVLkZuGrYjquSS4BZRfJ9ApwCzovIP7V5kiAIQar6FrAB2Aa8V+CVIeAqMCQi\nwzXqagc+B1baZz6eAieAcyLyXy26IABBqvopsBf4KO/RCNAPXBGRP2vVU0T3bGAV0M3YknUfOCgi\nP9eio2qCVHUK0ANszHv0CDgJXBKRVzXYVqktXcBWYF7e47PAkWptqYogVZ0HHAA+8cQvgaPAGRF5\nXU2+tUJV24BNwHbgHe/RHeAbEXlUaZ4VE6SqnwHfku6urwGHsqpKlcKq3h5guSd+BuwSkRtZKu5U\n1euq+pP9/aiq+VWsaaCqG83G2N7rqtqZlbK1qjroKfteVRdnoiwgVHWx2RrbPaiqa0Mr6cwj5ztV\nnRNUSYZQ1Tlms09SWSVp3DbI2pwjwBQT/Qr0iMhf1Ztcf6jq+zg/PjbRK5wfJdukkgRZb3WapEEe\nBr5uNXJiGEnHcCNzcA335lK9W9E5ko0tDpCQM0ILlhwfZnsPzhdwvh0wXwui1CSyl2Sc8xrYLSJ/\nhDC0kTAfduN8AudjT7H3CxJk04cvPdFhEfkllJGNhvly2BNtNJ/HYAxBNvHc64muicjZsCY2HubT\nNU+013xPoVAJ2kAy8XwJHApvXtPgEM5HcD5vyH8hRZCt52zzREebZfqQBcy3o55om3GQQ34JWk+y\nnvMIOJOdeU2DMzhfwfm+3n+YI8iWSbd4z042alZeT5iPJz3RFuMCSJegTpJl0hHgUvbmNQ0ukYyN\nZuK4ANIErfbS/fVa7GoGmK/9nijHRQS5rZkOkylwJbQRqhpsgyBkXh58nzuMk1wJWuGlb4TuuVR1\nBzCgqjtrcU5VRVV3Wl47wlmY69GG7GuE4yRHSof37tWQio2Qbty8ZzPQVw1J9ps+y2M60J1BSfJ9\n7wCIbDt4mfdgiIAQEQUueKI1VEiSR84aT3zB8g4J3/dlqhrFe+W5GXut+1ZFcBi46H0vm6Qi5Fwk\nPZcKAvPdn+kvioCF3ju3Qis1xQrso0KSSpCzL4PSE+O2l14QkSwegVsQywSVktQgcsBticeYn0/Q\nAzJEuSQ1kBxIc9DehjufE+NhxsoREVXVffZ1jf/pyRtFDqQ5mNtGcmgJ3CmLzFGKpALpepIDaQ6m\ntadjAAAAAElFTkSuQmCC\n";
            Bitmap closeBitmap = base64ToBitmap(BASE64_CLOSE_IMAGE);

            closeImageView.setImageBitmap(closeBitmap);
            // The close button is a square closeImageSize dp wide, centred horizontally and placed
            // 10 dp below the image.
            RelativeLayout.LayoutParams closeImageViewParams = new RelativeLayout.LayoutParams(dp2px(mActivity, closeImageSize), dp2px(mActivity, closeImageSize));
            closeImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            closeImageViewParams.addRule(RelativeLayout.BELOW, imageView.getId());
            closeImageViewParams.topMargin = dp2px(mActivity, 10);
            addView(closeImageView, closeImageViewParams);
            closeImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    wm.removeView(AdViewAbroad.this);
                }
            });


            // The window is full width and as tall as the whole screen. It is a TYPE_APPLICATION
            // window from the activity's WindowManager, so it sits over that activity.
            int height = screenHeight();
            wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            // FLAG_NOT_FOCUSABLE leaves key focus, including back, with the activity underneath,
            // while touches on the full-size window still reach the overlay.
            int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, height,
                    WindowManager.LayoutParams.TYPE_APPLICATION, flags, PixelFormat.RGBA_8888);
            params.gravity = Gravity.CENTER;
            wm.addView(this, params);

            // An empty ll_toast skips the toast. getData always sets this field before message 1,
            // so it is set by the time this line runs.
            if (!"".equals(ll_toast)) {
                Toast.makeText(mActivity, ll_toast, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
