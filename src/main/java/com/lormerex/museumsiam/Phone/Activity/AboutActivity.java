/*
 * Shows the about page: a navbar, a button row with location and share buttons, an HTML page in a
 * WebView, and two panels (a map image and a share view) that slide in between the button row and
 * the page. onCreate loads the JSON and HTML data, sets fonts and texts, then sizes the map for
 * the screen; on tablets, orientation changes re-run that sizing. The page's script reaches this
 * activity through the object exposed as Android, reporting its content height and asking to open
 * phone, website and fan page links. The selected state of the two button images records which
 * panel is open. map() and share() close an open panel before opening the other, and each open or
 * close resets the scroll content height to the sum of the visible parts.
 */
package com.lormerex.museumsiam.Phone.Activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Model.About;
import com.lormerex.museumsiam.Model.AboutLang;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.FocalUtil;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends Activity {
    LinearLayout navbar;
    ScrollView scrollView;
    LinearLayout buttonView;
    ImageView mapImageView;
    ImageView mapButtonImage;
    ImageView shareButtonImage;
    TextView mapButton_text;
    TextView shareButton_text;
    WebView webView;
    RelativeLayout shareView;
    ProgressBar progressBar;
    About about;
    AboutLang aboutLang;
    /**
     * Filled from the default display in onCreate and refreshed in setOrientation; x is the width
     * the map image is scaled to, y is the minimum height the navbar, button row and web view must
     * fill in setLayout.
     */
    Point screenSize;

    /**
     * Sizes go to TextView.setTextSize(float), which reads them as scaled pixels; the TH and EN
     * pairs are chosen in setFont by the current language code.
     */
    private static final int FONTSIZE_BUTTON_TH = 20;
    private static final int FONTSIZE_NAVBAR_TH = 22;
    private static final int FONTSIZE_DETAIL_TH = 20;
    private static final int FONTSIZE_BUTTON_EN = 18;
    private static final int FONTSIZE_NAVBAR_EN = 20;
    private static final int FONTSIZE_DETAIL_EN = 16;
    private static final int FONTSIZE_TEL = 16;
    private static final String FONT_BUTTON_TH = "EDPenSook.ttf";
    private static final String FONT_NAVBAR_TH = "EDPenSook.ttf";
    private static final String FONT_DETAIL_TH = "thsarabun.ttf";
    private static final String FONT_BUTTON_EN = "Context Reprise Light SSi Extra Light.ttf";
    private static final String FONT_NAVBAR_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_DETAIL_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_TEL = "Context Reprise Light SSi Light.ttf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views are looked up first, screenSize is filled before any sizing,
        // and data() runs before setLayout() so the page load starts while the layout listener is
        // still waiting for the first pass.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mapButton_text = (TextView) findViewById(R.id.mapButton_text);
        shareButton_text = (TextView) findViewById(R.id.shareButton_text);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        mapButtonImage = (ImageView) findViewById(R.id.mapButton_image);
        shareButtonImage = (ImageView) findViewById(R.id.shareButton_image);
        navbar = (LinearLayout) findViewById(R.id.navbar);
        buttonView = (LinearLayout) findViewById(R.id.buttonView);
        mapImageView = (ImageView) findViewById(R.id.mapImageView);
        shareView = (RelativeLayout) findViewById(R.id.shareView);

        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Phones are locked to portrait, so only tablets reach the landscape branch of
        // setOrientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // data() reads about.filename and aboutLang, which googleMap later relies on, so it must
        // run before the user can tap anything.
        data();
        setLayout();
        setOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set on every resume, so returning from a launched intent is reported as a new view of
        // this screen.
        GAHandler.sharedInstance(this).setScreen(getResources().getString(R.string.AboutActivity));
        GAHandler.sharedInstance(this).sendActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the activity receives the change instead of being recreated; the map image and
        // web view are resized for the new width without reloading the page.
        setOrientation();
    }

    // set layout
    private void setOrientation() {
        // Re-read because a rotation swaps the display width and height, and the map is scaled to
        // the current width.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mapImageView.setImageResource(R.drawable.about_map_ipad_v);

                // map image view
                Drawable drawable = getResources().getDrawable(R.drawable.about_map_ipad_v);
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                // The drawable's intrinsic size and the current screen width go to
                // FocalUtil.newHeight, and its result becomes the map view's height.
                int newHeight = FocalUtil.newHeight(w, h, screenSize.x);
                mapImageView.getLayoutParams().height = newHeight;

                if (mapButtonImage.isSelected()) {
                    // While the map is open, the web view sits right below it, so it must move
                    // when the map's height changes with orientation.
                    webView.setY(navbar.getHeight() + buttonView.getHeight() + newHeight);
                }
            } else {
                mapImageView.setImageResource(R.drawable.about_map_ipad_h);

                // map image view
                Drawable drawable = getResources().getDrawable(R.drawable.about_map_ipad_h);
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                int newHeight = FocalUtil.newHeight(w, h, screenSize.x);
                mapImageView.getLayoutParams().height = newHeight;

                if (mapButtonImage.isSelected()) {
                    webView.setY(navbar.getHeight() + buttonView.getHeight() + newHeight);
                }
            }

            // After 100 ms the page's own setHeight script is run, so the page can report its
            // height again through setHeight(int) once the width has changed.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setHeight();");
                }
            }, 100);
        } else {
            // Phones have only the portrait map, and the web view is not moved here because a
            // phone never changes width.
            mapImageView.setImageResource(R.drawable.about_map);
            // map image view
            Drawable drawable = getResources().getDrawable(R.drawable.about_map);
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            mapImageView.getLayoutParams().height = FocalUtil.newHeight(w, h, screenSize.x);
        }
    }

    // set layout at the first time
    private void setLayout() {
        // Language codes other than "th" and "en" keep the margins from the layout file.
        if (LocalizationSystem.getLanguage(this).equals("th")) {
            // button position
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mapButton_text.getLayoutParams();
            params.setMargins(FocalUtil.dpToPx(this, 4), FocalUtil.dpToPx(this, 5), 0, 0);
            mapButton_text.setLayoutParams(params);
        } else if (LocalizationSystem.getLanguage(this).equals("en")) {
            // button position
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mapButton_text.getLayoutParams();
            // The negative left margin moves the English label 4 dp to the left, while the Thai
            // label moves 4 dp to the right.
            params.setMargins(FocalUtil.dpToPx(this, -4), FocalUtil.dpToPx(this, 5), 0, 0);
            mapButton_text.setLayoutParams(params);
        }

        // progress bar position
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // Worked example: screen y 1920, navbar 150, buttons 200, web view 600 gives 950 <
                // 1920, so the web view grows to 1570 and a 100 px progress bar is placed at 350 +
                // (1570 − 100) / 2 = 1085, the centre of the empty area.
                if (navbar.getHeight() + buttonView.getHeight() + webView.getHeight() < screenSize.y) {
                    int webViewNewHeight = screenSize.y - (navbar.getHeight() + buttonView.getHeight());
                    webView.getLayoutParams().height = webViewNewHeight;

                    progressBar.setY(navbar.getHeight() + buttonView.getHeight() + (webViewNewHeight - progressBar.getHeight()) / 2);
                }
                // Removed after the first call so later layout passes, such as the web view
                // growing, do not resize it again.
                progressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // set font
        setFont();
        // set text
        setText();
    }

    // get data
    @SuppressLint("SetJavaScriptEnabled")
    private void data() {
        // get about object from about.json
        String url = FileHandler.sharedInstance(this).path("about/about");
        // Both objects come from the same about JSON file: About from place → about, and AboutLang
        // from place → about → languages → the current language code.
        about = (About) FileHandler.sharedInstance(this).getJSONLocalData(url, About.class, "place", "about");

        // get about object from about.json according to each language
        aboutLang = (AboutLang) FileHandler.sharedInstance(this).getJSONLocalData(url, AboutLang.class, "place", "about", "languages", LocalizationSystem.getLanguage(this));

        // The HTML file name comes from the JSON, so a different page can be shipped without
        // touching this code.
        String aboutHTML = FileHandler.sharedInstance(this).getStringLocalData(FileHandler.sharedInstance(this).path("about/" + about.filename));

        // load data in webView
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity to the page's script as "Android", so the script can call
        // setHeight, tel, website and fanpage; only methods marked @JavascriptInterface are
        // visible to it.
        webView.addJavascriptInterface(this, "Android");
        webView.loadDataWithBaseURL("", aboutHTML, "text/html", "UTF-8", "");
        final Context activity = this;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, String url) {
                // The progress bar stays visible until 100 ms after the page finishes, then the
                // page gets the language code; for "th" the script run is setLanguage('th').
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.progressbar).setVisibility(View.GONE);
                        String javascript = "javascript:setLanguage('" + LocalizationSystem.getLanguage(activity) + "');";
                        webView.loadUrl(javascript);
                    }
                }, 100);
            }
        });
    }

    @JavascriptInterface
    public void setHeight(final int height) {
        final Context activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // height comes in dp and is converted to pixels; for example, 500 dp at density 2
                // becomes a 1000 px web view.
                webView.getLayoutParams().height = FocalUtil.dpToPx(activity, height);
                webView.requestLayout();

                // The scroll content height must equal navbar, button row, the open panel and the
                // web view. Otherwise the scroll view cannot reach the end of the page, or it
                // scrolls into empty space.
                if (mapButtonImage.isSelected()) {
                    RelativeLayout scrollViewLayout = (RelativeLayout) findViewById(R.id.scrollViewLayout);
                    scrollViewLayout.getLayoutParams().height = navbar.getHeight() + buttonView.getHeight() + mapImageView.getHeight() + FocalUtil.dpToPx(activity, height);
                    scrollViewLayout.requestLayout();
                } else if (shareButtonImage.isSelected()) {
                    RelativeLayout scrollViewLayout = (RelativeLayout) findViewById(R.id.scrollViewLayout);
                    scrollViewLayout.getLayoutParams().height = navbar.getHeight() + buttonView.getHeight() + shareView.getHeight() + FocalUtil.dpToPx(activity, height);
                    scrollViewLayout.requestLayout();
                } else {
                    RelativeLayout scrollViewLayout = (RelativeLayout) findViewById(R.id.scrollViewLayout);
                    scrollViewLayout.getLayoutParams().height = navbar.getHeight() + buttonView.getHeight() + FocalUtil.dpToPx(activity, height);
                    scrollViewLayout.requestLayout();
                }
            }
        });
    }

    // set font
    private void setFont() {
        // Typefaces are built from the asset files each time this runs; languages other than "th"
        // and "en" keep the layout's fonts and sizes.
        if (LocalizationSystem.getLanguage(this).equals("th")) {
            // navbar text view
            Typeface navbarFont =
                    Typeface.createFromAsset(this.getAssets(), FONT_NAVBAR_TH);
            ((TextView) findViewById(R.id.navbarTextView)).setTypeface(navbarFont);
            ((TextView) findViewById(R.id.navbarTextView)).setTextSize(FONTSIZE_NAVBAR_TH);

            // button text view
            Typeface buttonFont =
                    Typeface.createFromAsset(this.getAssets(), FONT_BUTTON_TH);
            mapButton_text.setTypeface(buttonFont);
            shareButton_text.setTypeface(buttonFont);
            mapButton_text.setTextSize(FONTSIZE_BUTTON_TH);
            shareButton_text.setTextSize(FONTSIZE_BUTTON_TH);
        } else if (LocalizationSystem.getLanguage(this).equals("en")) {
            // navbar text view
            Typeface navbarFont =
                    Typeface.createFromAsset(this.getAssets(), FONT_NAVBAR_EN);
            ((TextView) findViewById(R.id.navbarTextView)).setTypeface(navbarFont);
            ((TextView) findViewById(R.id.navbarTextView)).setTextSize(FONTSIZE_NAVBAR_EN);

            // button text view
            Typeface buttonFont =
                    Typeface.createFromAsset(this.getAssets(), FONT_BUTTON_EN);
            mapButton_text.setTypeface(buttonFont);
            shareButton_text.setTypeface(buttonFont);
            mapButton_text.setTextSize(FONTSIZE_BUTTON_EN);
            shareButton_text.setTextSize(FONTSIZE_BUTTON_EN);
        }
    }

    // set text
    private void setText() {
        ((TextView) findViewById(R.id.navbarTextView)).setText(LocalizationSystem.localizedString("about", this));
        // The labels come from LocalizationSystem by key, so they follow the same language code as
        // the fonts.
        mapButton_text.setText(LocalizationSystem.localizedString("location", this));
        shareButton_text.setText(LocalizationSystem.localizedString("share", this));
    }

    // openMap
    private void openMap() {

        // Made visible before animating because closeMap leaves the map invisible once it has slid
        // away.
        mapImageView.setVisibility(View.VISIBLE);

        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();
        // The map slides to just below the button row while the web view moves down by the map's
        // height; both targets use the heights from the last layout pass.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(mapImageView, "y", navbar.getHeight() + buttonView.getHeight());
        objectAnimatorArrayList.add(anim1);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(webView, "y", navbar.getHeight() + buttonView.getHeight() + mapImageView.getHeight());
        objectAnimatorArrayList.add(anim3);
        // The progress bar only moves while still loading; once the page finishes it is gone and
        // needs no position.
        if (progressBar.getVisibility() == View.VISIBLE) {
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(progressBar, "y", progressBar.getY() + mapImageView.getHeight());
            objectAnimatorArrayList.add(anim4);
        }

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimators);
        animatorSet.setDuration(300);
        animatorSet.start();
        // The selected state is set right away, not when the animation ends, so a tap during the
        // 300 ms animation already sees the map as open.
        mapButtonImage.setSelected(true);
        mapButton_text.setSelected(true);

        RelativeLayout scrollViewLayout = (RelativeLayout) findViewById(R.id.scrollViewLayout);
        // The scroll content grows by the map height so the bottom of the web view can still be
        // scrolled to.
        scrollViewLayout.getLayoutParams().height = navbar.getHeight() + buttonView.getHeight() + mapImageView.getHeight() + webView.getHeight();
        scrollViewLayout.requestLayout();
    }

    // closeMap
    private void closeMap(final Boolean openShare) {

        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();
        // The map slides back to the top of the screen, and the web view returns to just below the
        // button row.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(mapImageView, "y", 0);
        objectAnimatorArrayList.add(anim1);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(webView, "y", navbar.getHeight() + buttonView.getHeight());
        objectAnimatorArrayList.add(anim3);
        if (progressBar.getVisibility() == View.VISIBLE) {
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(progressBar, "y", progressBar.getY() - mapImageView.getHeight());
            objectAnimatorArrayList.add(anim4);
        }

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimators);
        animatorSet.setDuration(300);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Deferred to the end of the animation so shareView.getHeight() and the web view
                // position are computed after the map has left.
                if (openShare) {
                    openShare();
                }
                // A map reopened during the animation stays shown.
                if (!mapButtonImage.isSelected()) {
                    mapImageView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
        // Cleared before the animation ends; this is what lets onAnimationEnd tell whether the map
        // was reopened in the meantime.
        mapButtonImage.setSelected(false);
        mapButton_text.setSelected(false);

        RelativeLayout scrollViewLayout = (RelativeLayout) findViewById(R.id.scrollViewLayout);
        // The scroll content shrinks back to navbar, button row and web view only.
        scrollViewLayout.getLayoutParams().height = navbar.getHeight() + buttonView.getHeight() + webView.getHeight();
        scrollViewLayout.requestLayout();
    }

    // openShare
    private void openShare() {

        // Made visible first because closeShare hides it at the end of its animation.
        shareView.setVisibility(View.VISIBLE);

        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();
        // Same motion as openMap, but with the share view's height as the offset for the web view
        // and the progress bar.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(shareView, "y", navbar.getHeight() + buttonView.getHeight());
        objectAnimatorArrayList.add(anim1);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(webView, "y", navbar.getHeight() + buttonView.getHeight() + shareView.getHeight());
        objectAnimatorArrayList.add(anim3);
        if (progressBar.getVisibility() == View.VISIBLE) {
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(progressBar, "y", progressBar.getY() + shareView.getHeight());
            objectAnimatorArrayList.add(anim4);
        }

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimators);
        animatorSet.setDuration(300);
        animatorSet.start();
        shareButtonImage.setSelected(true);
        shareButton_text.setSelected(true);

        RelativeLayout scrollViewLayout = (RelativeLayout) findViewById(R.id.scrollViewLayout);
        scrollViewLayout.getLayoutParams().height = navbar.getHeight() + buttonView.getHeight() + shareView.getHeight() + webView.getHeight();
        scrollViewLayout.requestLayout();
    }

    // closeShare
    private void closeShare(final Boolean openMap) {

        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();
        // The share view slides back to just below the navbar, not to the top of the screen as the
        // map does.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(shareView, "y", navbar.getHeight());
        objectAnimatorArrayList.add(anim1);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(webView, "y", navbar.getHeight() + buttonView.getHeight());
        objectAnimatorArrayList.add(anim3);
        if (progressBar.getVisibility() == View.VISIBLE) {
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(progressBar, "y", progressBar.getY() - shareView.getHeight());
            objectAnimatorArrayList.add(anim4);
        }

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimators);
        animatorSet.setDuration(300);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Opening the map here means its offsets are computed only after the share view
                // has left.
                if (openMap) {
                    openMap();
                }
                // If share was tapped again during the animation, the panel stays visible.
                if (!shareButtonImage.isSelected()) {
                    shareView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
        shareButtonImage.setSelected(false);
        shareButton_text.setSelected(false);

        RelativeLayout scrollViewLayout = (RelativeLayout) findViewById(R.id.scrollViewLayout);
        scrollViewLayout.getLayoutParams().height = navbar.getHeight() + buttonView.getHeight() + webView.getHeight();
        scrollViewLayout.requestLayout();
    }

    // map button
    public void map(View view) {
        // Three cases: with the map open it closes; with share open, closeShare(true) closes it
        // and opens the map 300 ms later; with neither open the map opens right away.
        if (mapButtonImage.isSelected()) {
            closeMap(false);
            mapButtonImage.setSelected(false);
        } else if (shareButtonImage.isSelected()) {
            closeShare(true);
            shareButtonImage.setSelected(false);
        } else {
            openMap();
        }
    }

    // share button
    public void share(View view) {
        // Mirrors map(): share closes if open, an open map closes first with share chained after
        // it, otherwise share opens right away.
        if (shareButtonImage.isSelected()) {
            closeShare(false);
            shareButtonImage.setSelected(false);
        } else if (mapButtonImage.isSelected()) {
            closeMap(true);
            mapButtonImage.setSelected(false);
        } else {
            openShare();
        }
    }

    // contact listener
    @JavascriptInterface
    public void tel(String tel) {
        // The analytics event is sent even when the device cannot place calls.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        GAHandler.sharedInstance(this).aboutTel();

        // Devices with no phone radio report PHONE_TYPE_NONE, and then no call intent is started.
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Spaces around the number from the page are trimmed before it becomes a tel: URI.
            callIntent.setData(Uri.parse("tel:" + tel.trim()));
            startActivity(callIntent);
        }
    }

    @JavascriptInterface
    public void website(String web) {
        String url = web.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));

        GAHandler.sharedInstance(this).aboutWebsite();

        startActivity(intent);
    }

    @JavascriptInterface
    public void fanpage(String fanpage) {
        String url = null;

        // check if you have the official Facebook app
        boolean facebookAppFound = false;
        // Facebook app detection looks for an ACTION_SEND handler for plain text whose package
        // name starts with the Facebook app's package.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                url = "fb://page/" + getResources().getString(R.string.facebookPageID);
                facebookAppFound = true;
                break;
            }
        }

        // if you don't have the Facebook app on your device
        if (!facebookAppFound) {
            url = "https://www.facebook.com/" + getResources().getString(R.string.facebookPageID);
        }

        GAHandler.sharedInstance(this).aboutFanpage();

        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent2);
    }

    // google maps
    public void googleMap(View view) {
        String url;
        try {
            // getPackageInfo throws NameNotFoundException when the Maps app is absent, and that
            // exception selects the browser URL.
            this.getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
            // With the app installed, a geo: URI centres on the stored coordinates at zoom 17 with
            // a search for the museum name.
            url = "geo:" + aboutLang.lat + ", " + aboutLang.lng + "?q=มิวเซียมสยาม (Museum Siam)&z=17";
        } catch (PackageManager.NameNotFoundException e) {
            // The stored coordinates are parsed as floats and printed with six decimals; a
            // non-numeric lat or lng string throws NumberFormatException here.
            url = String.format("https://www.google.co.th/maps/place/มิวเซียมสยาม+(Museum+Siam)/@%1.6f,%1.6f,16z", Float.parseFloat(aboutLang.lat), Float.parseFloat(aboutLang.lng));
        }

        GAHandler.sharedInstance(this).aboutGoogleMap();

        // open in google maps
        Intent googleMapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(googleMapIntent);
    }

    public void shareFacebook(View view) {

        String urlToShare;
        // The same send intent is used both to find the Facebook app and, when one is found, to
        // share through it.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The shared link ends with the current language code, so Thai and English users share
        // their own language's page.
        urlToShare = String.format("http://www.museumsiam.org/mobile/index_%s.html", LocalizationSystem.getLanguage(this));
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Museum Siam Application");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);

        // See if official Facebook app is found
        boolean facebookAppFound = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                // Pinning the package sends the share straight to the Facebook app instead of to
                // every plain-text handler.
                sharingIntent.setPackage(info.activityInfo.packageName);
                facebookAppFound = true;
                break;
            }
        }

        // As fallback, launch sharer.php in a browser
        if (!facebookAppFound) {
            // The shared link is appended without URL encoding and opened as a browser view
            // intent.
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlToShare;
            sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        GAHandler.sharedInstance(this).aboutShareFacebook();

        // Both paths are wrapped in a chooser, so the user confirms the target even when the
        // Facebook app was pinned.
        startActivity(android.content.Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Same flow as shareFacebook, but it looks for a package starting with the Twitter app's
     * package and uses the Twitter share page as fallback.
     */
    public void shareTwitter(View view) {

        String urlToShare;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        urlToShare = String.format("http://www.museumsiam.org/mobile/index_%s.html", LocalizationSystem.getLanguage(this));
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Museum Siam Application");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);

        // See if official Twitter app is found
        boolean twitterAppFound = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                sharingIntent.setPackage(info.activityInfo.packageName);
                twitterAppFound = true;
                break;
            }
        }

        // As fallback, launch the share page in a browser
        if (!twitterAppFound) {
            // Without the app, the link is passed as the text parameter of the Twitter share page
            // opened in a browser.
            String sharerUrl = "http://twitter.com/share?text=" + urlToShare;
            sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        GAHandler.sharedInstance(this).aboutShareTwitter();

        startActivity(android.content.Intent.createChooser(sharingIntent, "Share via"));
    }

    public void shareEmail(View view) {
        String urlToShare;
        urlToShare = String.format("http://www.museumsiam.org/mobile/index_%s.html", LocalizationSystem.getLanguage(this));
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, "Recommended application.");
        i.putExtra(Intent.EXTRA_TEXT, urlToShare);

        GAHandler.sharedInstance(this).aboutShareEmail();

        // If no activity can take the intent, the ActivityNotFoundException is caught and a toast
        // is shown instead of crashing.
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
