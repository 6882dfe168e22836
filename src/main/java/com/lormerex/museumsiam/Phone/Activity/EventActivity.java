/*
 * Shows the museum's events in three tabs (past, now, upcoming), with a slide-up detail panel for
 * one event. Start-up runs in a fixed order: onCreate binds views and measures the screen, data()
 * checks the network and asks DataHandler for the event list, and setLayout() places the bars and
 * panels. When the JSON arrives, didGetEventList() fills eventList, which the tab handlers, the
 * row clicks and the detail panel all read. While the list scrolls, the top bar and tab bar slide
 * and fade with it, then snap fully shown or fully hidden once scrolling stops. Opening an event
 * sends an analytics event and a view stat to the server, and the panel can open the event image
 * or the event's website.
 */
package com.lormerex.museumsiam.Phone.Activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.lormerex.museumsiam.Handler.DataHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Handler.WebServiceHandler;
import com.lormerex.museumsiam.Model.Event;
import com.lormerex.museumsiam.Model.EventList;
import com.lormerex.museumsiam.Model.LangDetail;
import com.lormerex.museumsiam.Phone.Adapter.NowEventAdapter;
import com.lormerex.museumsiam.Phone.Adapter.PastEventAdapter;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.FocalListView;
import com.lormerex.museumsiam.SupportingFiles.ListScrollDistanceCalculator;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// hardcoded font files and font sizes
public class EventActivity extends Activity {
    /**
     * Asset file names passed to Typeface.createFromAsset, so each must exist under the app's
     * assets folder with exactly this spelling.
     */
    private static final String FONT_LABEL_NAME_TH = "thsarabun.ttf";
    private static final String FONT_LABEL_NAME_EN = "Context Reprise Light SSi Light.ttf";         //Context Reprise Light SSi

    private static final String FONT_EVENT_DESCRIPTION_D_TH = "thsarabun.ttf";
    private static final String FONT_EVENT_NAME_D_TH = "thsarabun.ttf";
    private static final String FONT_EVENT_LINK_D = "Context Reprise Light SSi Extra Light.ttf";         //Context Reprise Light SSi
    private static final String FONT_NAVBAR_TH = "EDPenSook.ttf";         //ED
    private static final String FONT_NAVBAR_EN = "Context Reprise Light SSi Light.ttf";         //Context Reprise Light SSi
    private static final String FONT_BUTTON_TH = "EDPenSook.ttf";         //ED
    private static final String FONT_BUTTON_EN = "Context Reprise Light SSi Light.ttf";         //Context Reprise Light SSi
    private static final String FONT_ROOM_NAME_EN = "Context Reprise Light SSi Light.ttf";         //Context Reprise Light SSi

    /**
     * Plain numbers handed to TextView.setTextSize(float), which reads them as sp; the _T variants
     * are used only in the tablet branches of showInternetDialog.
     */
    private static final int FONTSIZE_LABEL_NAME_TH = 22;
    private static final int FONTSIZE_LABEL_NAME_TH_T = 24;
    private static final int FONTSIZE_LABEL_NAME_EN = 17;
    private static final int FONTSIZE_LABEL_NAME_EN_T = 17;

    private static final int FONTSIZE_EVENT_DESCRIPTION_D_TH = 20;
    private static final int FONTSIZE_EVENT_NAME_D_TH = 24;
    private static final int FONTSIZE_EVENT_LINK_D = 16;
    private static final int FONTSIZE_NAVBAR_TH = 22;
    private static final int FONTSIZE_NAVBAR_EN = 20;
    private static final int FONTSIZE_BUTTON_TH = 20;
    private static final int FONTSIZE_BUTTON_EN = 18;

    private static final int FONTSIZE_ROOM_NAME_EN = 17;
    private static final int FONTSIZE_ROOM_NAME_EN_T = 20;


    /**
     * The tab bar (buttonView) sits just below navbar, and highlight is the sliding underline
     * marking the selected tab.
     */
    LinearLayout navbar, highlight; RelativeLayout buttonView;
    Button pastButton, nowButton, upcomingButton;
    ProgressBar imageProgressBar_d;
    TextView navbarTextView;
    FocalListView eventListView;
    Point screenSize;
    /**
     * The bar heights come from the views' layout params in onCreate and drive every slide and
     * fade sum. totalOffset is a running scroll position for the Now tab; it starts at minus the
     * list's top padding, so that value means "at the very top".
     */
    int navbarHeight, buttonHeight, totalOffset = 0;
    /**
     * Stays null until the web service answers; the tab handlers and row clicks read it.
     */
    EventList eventList;

    //event variable
    RelativeLayout descriptionView;
    ImageView imageView_d;
    TextView eventNameTextView_d, websiteTextView_d, eventLinkTextView_d, eventDescriptionTextView_d ;
    /**
     * The event last opened in the detail panel; showImage sends it on to the next activity.
     */
    Event detailEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound and sizes read before data() and setLayout(), because both use these
        // fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        //BG
        navbar = (LinearLayout)findViewById(R.id.navbar);
        buttonView = (RelativeLayout)findViewById(R.id.buttonView);
        highlight = (LinearLayout)findViewById(R.id.highlight);

        //BUTTON
        pastButton = (Button)findViewById(R.id.pastButton);
        nowButton = (Button)findViewById(R.id.nowButton);
        upcomingButton = (Button)findViewById(R.id.upcomingButton);
        navbarTextView = (TextView)findViewById(R.id.navbarTextView);
        eventListView = (FocalListView)findViewById(R.id.eventListView);
        imageProgressBar_d = (ProgressBar)findViewById(R.id.imageProgressBar_d);

        //DATA
        screenSize = new Point();
        // Full display size in pixels; its width is split into thirds for the tabs, and its height
        // is the off-screen resting place of the detail panel.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        navbarHeight = navbar.getLayoutParams().height;
        buttonHeight = buttonView.getLayoutParams().height;

        //MARGIN TOP for EVENT View
        totalOffset = -eventListView.getPaddingTop();

        //EVENT TEXTVIEW
        descriptionView = (RelativeLayout)findViewById(R.id.descriptionView);
        imageView_d = (ImageView)findViewById(R.id.imageView_d);
        eventNameTextView_d = (TextView)findViewById(R.id.eventNameTextView_d);
        websiteTextView_d = (TextView)findViewById(R.id.websiteTextView_d);
        eventLinkTextView_d = (TextView)findViewById(R.id.eventLinkTextView_d);
        eventDescriptionTextView_d = (TextView)findViewById(R.id.eventDescription_d);

        // data() only starts the request; the list is filled later in didGetEventList, after
        // setLayout has already run.
        data();
        setLayout();
    }

    @Override
    protected void onResume() {
        // Sets the analytics screen name and sends it again on every resume, not only on first
        // creation.
        super.onResume();
        GAHandler.sharedInstance(this).setScreen(getResources().getString(R.string.EventActivity));
        GAHandler.sharedInstance(this).sendActivity();
    }

    //===== internet dialog =====//

    Dialog internetDialog;

    /**
     * The guard keeps a second dialog from opening while one is already showing. The content view
     * is a phone or tablet layout, chosen by the isTablet boolean resource.
     */
    public void showInternetDialog() {
        if (internetDialog == null || !internetDialog.isShowing()) {

            LinearLayout internetLayout;
            if (getResources().getBoolean(R.bool.isTablet)) {
                internetLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_simple_tablet, null);
            } else {
                internetLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_simple, null);
            }
            Button internetDismiss = (Button) internetLayout.findViewById(R.id.dialogButton);
            internetDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    internetDialog.cancel();
                }
            });

            // A transparent window background and no title leave only the inflated layout visible.
            internetDialog = new Dialog(this);
            internetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            internetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            internetDialog.setContentView(internetLayout);
            internetDialog.setCancelable(true);
            internetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    internetDialog.cancel();
                }
            });

            // The label, description and button are looked up again through the dialog, after
            // setContentView, and then given localized text.
            TextView internetLabel = (TextView) internetDialog.findViewById(R.id.dialogLabel);
            TextView internetDescription = (TextView) internetDialog.findViewById(R.id.dialogDescription);
            internetDismiss = (Button) internetDialog.findViewById(R.id.dialogButton);

            internetLabel.setText(LocalizationSystem.localizedString("internetLabel", this));
            internetDescription.setText(LocalizationSystem.localizedString("internetDescription", this));
            internetDismiss.setText(LocalizationSystem.localizedString("dismiss", this));

            // The title always uses the English label font. The Thai or English font is set for
            // the description and button only when the language is "th" or "en"; any other
            // language keeps the layout's default fonts and sizes.
            Typeface font;
            if (LocalizationSystem.getLanguage(this).equals("th")) {
                font = Typeface.createFromAsset(getAssets(), FONT_LABEL_NAME_EN);
                internetLabel.setTypeface(font);
                font = Typeface.createFromAsset(getAssets(), FONT_LABEL_NAME_TH);
                internetDescription.setTypeface(font);
                internetDismiss.setTypeface(font);

                if (getResources().getBoolean(R.bool.isTablet)) {
                    internetLabel.setTextSize(FONTSIZE_ROOM_NAME_EN_T);
                    internetDescription.setTextSize(FONTSIZE_LABEL_NAME_TH_T);
                    internetDismiss.setTextSize(FONTSIZE_LABEL_NAME_TH_T);

                } else {
                    internetLabel.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    internetDescription.setTextSize(FONTSIZE_NAVBAR_TH);
                    internetDismiss.setTextSize(FONTSIZE_NAVBAR_TH);

                }


            } else if (LocalizationSystem.getLanguage(this).equals("en")) {
                font = Typeface.createFromAsset(getAssets(), FONT_LABEL_NAME_EN);
                internetLabel.setTypeface(font);
                font = Typeface.createFromAsset(getAssets(), FONT_NAVBAR_EN);
                internetDescription.setTypeface(font);
                internetDismiss.setTypeface(font);

                if (getResources().getBoolean(R.bool.isTablet)) {
                    internetLabel.setTextSize(FONTSIZE_ROOM_NAME_EN_T);
                    internetDescription.setTextSize(FONTSIZE_LABEL_NAME_EN_T);
                    internetDismiss.setTextSize(FONTSIZE_LABEL_NAME_EN_T);

                } else {
                    internetLabel.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    internetDescription.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    internetDismiss.setTextSize(FONTSIZE_LABEL_NAME_EN);

                }
            }
            internetDialog.show();
        }
    }


    //===== web service =====//

    private void reportEvent(String eventId) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("id", eventId);
            parameters.put("type", WebServiceHandler.StatType.VIEW_EVENT.toString());

            Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            };
            WebServiceHandler.sharedInstance(this).postRequestJSON(
                    getString(R.string.URL_BASE) + "stats", parameters, complete
            );
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Only Wi-Fi or mobile data count as online; no active network or any other network type shows
     * the internet dialog instead, and then eventList is never filled.
     */
    private void data() {

        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) { // connected to the internet

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                    activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

                // getting event list
                Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject eventJson) {
                        didGetEventList(eventJson);
                    }
                };
                // The listener passes the JSON to didGetEventList, which builds the list and
                // reveals the tabs.
                DataHandler.sharedInstance(this).eventList(complete);

            }
            else {
                showInternetDialog();
            }
        }
        else {
            showInternetDialog();
        }
    }



    //======================LAYOUT=======================//
    private void setLayout() {

        //navbar
        buttonView.setY(navbar.getLayoutParams().height);
        highlight.getLayoutParams().width = screenSize.x / 3;

        nowButton.setSelected(true);
        highlight.setX(screenSize.x / 3);

        // Parks the detail panel just below the bottom edge; showDescription slides it up to y = 0
        // and closeDescription moves it back here.
        descriptionView.setY(screenSize.y);

        setText();
        setFont();
    }

    /**
     * Navbar and tab buttons get a Thai or an English font and size. The detail panel's fonts do
     * not depend on the language: the name, website label and description always use the Thai
     * asset, and the link uses the extra-light face.
     */
    private void setFont() {
        Typeface font;

        //NAVBAR TEXTVIEW
        if (LocalizationSystem.getLanguage(this).equals("th")) {
            font = Typeface.createFromAsset(getAssets(), FONT_NAVBAR_TH);
            navbarTextView.setTypeface(font);
            navbarTextView.setTextSize(FONTSIZE_NAVBAR_TH);
        } else {
            font = Typeface.createFromAsset(getAssets(), FONT_NAVBAR_EN);
            navbarTextView.setTypeface(font);
            navbarTextView.setTextSize(FONTSIZE_NAVBAR_EN);
        }

        //BUTTON
        if (LocalizationSystem.getLanguage(this).equals("th")) {
            font = Typeface.createFromAsset(getAssets(), FONT_BUTTON_TH);
            pastButton.setTypeface(font);
            nowButton.setTypeface(font);
            upcomingButton.setTypeface(font);
            pastButton.setTextSize(FONTSIZE_BUTTON_TH);
            nowButton.setTextSize(FONTSIZE_BUTTON_TH);
            upcomingButton.setTextSize(FONTSIZE_BUTTON_TH);
        } else {
            font = Typeface.createFromAsset(getAssets(), FONT_BUTTON_EN);
            pastButton.setTypeface(font);
            nowButton.setTypeface(font);
            upcomingButton.setTypeface(font);
            pastButton.setTextSize(FONTSIZE_BUTTON_EN);
            nowButton.setTextSize(FONTSIZE_BUTTON_EN);
            upcomingButton.setTextSize(FONTSIZE_BUTTON_EN);
        }

        // EVENT NAME TEXTVIEW
        font = Typeface.createFromAsset(getAssets(), FONT_EVENT_NAME_D_TH);
        eventNameTextView_d.setTypeface(font);
        eventNameTextView_d.setTextSize(FONTSIZE_EVENT_NAME_D_TH);

        // EVENT DESCRIPTION TEXTVIEW
        font = Typeface.createFromAsset(getAssets(), FONT_EVENT_DESCRIPTION_D_TH);
        websiteTextView_d.setTypeface(font);
        websiteTextView_d.setTextSize(FONTSIZE_EVENT_DESCRIPTION_D_TH);
        eventDescriptionTextView_d.setTypeface(font);
        eventDescriptionTextView_d.setTextSize(FONTSIZE_EVENT_DESCRIPTION_D_TH);

        // EVENT LINK TEXTVIEW
        font = Typeface.createFromAsset(getAssets(), FONT_EVENT_LINK_D);
        eventLinkTextView_d.setTypeface(font);
        eventLinkTextView_d.setTextSize(FONTSIZE_EVENT_LINK_D);

    }

    /**
     * Tab titles and the navbar title come from LocalizationSystem; the website label gets ": "
     * added so the link text reads after it.
     */
    private void setText() {
        navbarTextView.setText(LocalizationSystem.localizedString("event", this));
        pastButton.setText(LocalizationSystem.localizedString("Past", this));
        nowButton.setText(LocalizationSystem.localizedString("Now", this));
        upcomingButton.setText(LocalizationSystem.localizedString("Upcoming", this));
        websiteTextView_d.setText(LocalizationSystem.localizedString("website", this)+": ");
    }



    //======================BUTTON=======================//
    public void now(View view) {
        if (!nowButton.isSelected()) {
            nowButton.setSelected(true);
            pastButton.setSelected(false);
            upcomingButton.setSelected(false);

            // Tabs sit at x = 0, width/3 and 2·width/3 for past, now and upcoming; the float
            // divisor keeps the fraction, so for 1080 pixels Now is 360.0.
            moveHighlight(screenSize.x / (float) 3);

            NowEventAdapter nowEventAdapter = new NowEventAdapter(this, eventList.getNow(), screenSize.x);
            eventListView.setAdapter(nowEventAdapter);
            // The new adapter starts at the list top.
            totalOffset = -eventListView.getPaddingTop();
        }
    }

    /**
     * Like now(), but for the past list, with the highlight sent to x = 0. totalOffset is left as
     * it is here, because only the Now tab reads it.
     */
    public void past(View view) {
        if (!pastButton.isSelected()) {
            nowButton.setSelected(false);
            pastButton.setSelected(true);
            upcomingButton.setSelected(false);

            moveHighlight(0.0f);

            PastEventAdapter pastEventAdapter = new PastEventAdapter(this, eventList.getPast(), screenSize.x);
            eventListView.setAdapter(pastEventAdapter);
        }
    }

    /**
     * The upcoming list uses PastEventAdapter, the same row adapter as the past tab, with the
     * highlight sent to the right-hand third.
     */
    public void upcoming(View view) {
        if (!upcomingButton.isSelected()) {
            nowButton.setSelected(false);
            pastButton.setSelected(false);
            upcomingButton.setSelected(true);

            moveHighlight(screenSize.x*2 / (float) 3);

            PastEventAdapter pastEventAdapter = new PastEventAdapter(this, eventList.getUpcoming(), screenSize.x);
            eventListView.setAdapter(pastEventAdapter);

        }
    }

    /**
     * Animates the underline's x from where it is now to the target over 500 ms, so a tap during a
     * running move starts from the current spot.
     */
    private void moveHighlight(Float x) {
        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();

        //move
        ObjectAnimator anim1 = ObjectAnimator.ofFloat ( highlight,
                "x", x );
        objectAnimatorArrayList.add(anim1);

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray ( new ObjectAnimator[ objectAnimatorArrayList.size() ] );
        AnimatorSet animatorSet = new AnimatorSet ();
        animatorSet.playTogether ( objectAnimators );
        animatorSet.setDuration ( 500 );
        animatorSet.start ();
    }

    //======================LISTVIEW=======================//
    private void didGetEventList(JSONObject eventJson) {

        // to parse JSON object, IMPORT LIBRARY gson
        Gson gson = new Gson ();
        eventList = gson.fromJson ( eventJson.toString (), EventList.class );

        setEventListView();

        findViewById ( R.id.progressbar ).setVisibility ( View.INVISIBLE );
        buttonView.setVisibility ( View.VISIBLE );
    }

    /**
     * Row clicks pass the adapter position straight to showDescription, which indexes the list of
     * whichever tab is selected, so the adapter's rows must stay in the same order as that list.
     */
    private void setEventListView() {
        NowEventAdapter nowEventAdapter = new NowEventAdapter(this, eventList.getNow(), screenSize.x);
        eventListView.setAdapter(nowEventAdapter);

        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDescription(position);
            }
        });

        // ListScrollDistanceCalculator turns raw scroll callbacks into a per-step delta; reaching
        // the idle state triggers the snap in eventListViewStopScroll.
        ListScrollDistanceCalculator scrollListener = new ListScrollDistanceCalculator();
        scrollListener.setScrollDistanceListener(new ListScrollDistanceCalculator.ScrollDistanceListener() {

            @Override
            public void onScrollDistanceChanged(int delta, int totalDelta) {
                eventListViewDidScroll(delta, totalDelta);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        eventListViewStopScroll(view);
                        break;
                }
            }

        });
        eventListView.setOnScrollListener(scrollListener);
    }

    /**
     * Moves the bars with the content. A negative delta pushes them up and a positive one pulls
     * them down. The Now tab measures its position with totalOffset; the other tabs ask the list
     * for getContentOffsetY.
     */
    private void eventListViewDidScroll(int delta, int totalDelta) {

        int scrollOffset;
        if (nowButton.isSelected())
            scrollOffset = totalOffset-delta;
        else
            scrollOffset = eventListView.getContentOffsetY();

        // First branch: the tab bar moves alone, between y = navbarHeight (fully shown) and
        // navbarHeight - buttonHeight (tucked behind the navbar). It is used while moving up with
        // the tab bar not yet tucked, or while moving down with the navbar fully shown.
        if ( ( delta < 0 && buttonView.getY() > navbarHeight-buttonHeight ) || (delta > 0 && navbar.getY() == 0) ) {

            // Back at the top of the list (offset at or below minus the top padding), the tab bar
            // snaps fully down, whatever the delta.
            if (scrollOffset <= -eventListView.getPaddingTop())
                buttonView.setY(navbarHeight);
            else
                buttonView.setY(Math.min(navbarHeight, Math.max(navbarHeight - buttonHeight, buttonView.getY() + delta)));

            // With navbarHeight 100 and buttonHeight 50, y = 80 gives (100 - 80) / 50 = 0.4
            // hidden, so the alpha is 0.6.
            Float percentageHidden = (navbarHeight - buttonView.getY()) / buttonHeight;
            updateButtonViewAlpha(1.0f-percentageHidden);
        }
        else if (delta != 0) {

            // Second branch: the tab bar is already tucked, so the navbar itself moves between y =
            // 0 and -navbarHeight. The tab bar is pinned navbarHeight - buttonHeight below the
            // navbar's top so they move as one.
            if (scrollOffset <= -eventListView.getPaddingTop())
                navbar.setY(0);
            else
                navbar.setY(Math.min(0, Math.max(-navbarHeight, navbar.getY()+delta)));

            buttonView.setY(navbarHeight-buttonHeight+navbar.getY());

            // With navbarHeight 100, navbar y = -40 hides 0.4, so the children's alpha is 0.6, and
            // the tab bar sits at 50 - 40 = 10.
            Float percentageHidden = -navbar.getY()/navbarHeight;
            updateNavBarAlpha(1.0f-percentageHidden);
        }
        // Accumulated for every call, including tabs that do not read it; switching back to Now
        // starts it again at the list top.
        totalOffset += -delta;
    }

    /**
     * Fades the whole tab bar, buttons included.
     */
    private void updateButtonViewAlpha(Float alpha) {
        buttonView.setAlpha(alpha);
    }

    /**
     * Fades the navbar's children, not the navbar itself, so its background stays opaque while the
     * title fades.
     */
    private void updateNavBarAlpha(Float alpha) {
        for (int i=0; i<navbar.getChildCount(); i++) {
            View v = navbar.getChildAt(i);
            v.setAlpha(alpha);
        }
    }

    /**
     * Hides both bars only if the navbar is already partly up and the first visible row's top is
     * at or above the list's top edge; in every other case it restores both bars.
     */
    private void eventListViewStopScroll(AbsListView view) {
        if (navbar.getY() < 0 && view.getChildAt(0).getTop() <= 0)
            animateHide();
        else
            animateShow();
    }

    /**
     * Over 300 ms, moves the navbar fully above the screen and the tab bar to y = -buttonHeight,
     * fading both out. Each child's fade starts from its current alpha, so there is no jump after
     * a partial scroll fade.
     */
    private void animateHide() {
        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();

        //move
        ObjectAnimator anim1 = ObjectAnimator.ofFloat ( navbar,
                "y", -navbarHeight );
        objectAnimatorArrayList.add(anim1);

        for (int i=0; i<navbar.getChildCount(); i++) {
            ObjectAnimator anim3 = ObjectAnimator.ofFloat ( navbar.getChildAt(i), "alpha",
                    navbar.getChildAt(i).getAlpha(), 0 );
            objectAnimatorArrayList.add ( anim3 );
        }

        //move
        ObjectAnimator anim4 = ObjectAnimator.ofFloat (buttonView,
                "y", -buttonHeight);
        objectAnimatorArrayList.add(anim4);

        ObjectAnimator anim5 = ObjectAnimator.ofFloat ( buttonView,
                "alpha", 0 );
        objectAnimatorArrayList.add(anim5);


        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray ( new ObjectAnimator[ objectAnimatorArrayList.size() ] );
        AnimatorSet animatorSet = new AnimatorSet ();
        animatorSet.playTogether ( objectAnimators );
        animatorSet.setDuration ( 300 );
        animatorSet.start ();
    }

    /**
     * The reverse of animateHide: navbar back to y = 0, tab bar back to y = navbarHeight, both
     * faded to full alpha over 300 ms.
     */
    private void animateShow() {
        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();

        //move
        ObjectAnimator anim1 = ObjectAnimator.ofFloat ( buttonView,
                "y", navbarHeight );
        objectAnimatorArrayList.add(anim1);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat ( buttonView, "alpha", 1 );
        objectAnimatorArrayList.add(anim3);

        //move back
        ObjectAnimator anim4 = ObjectAnimator.ofFloat ( navbar,
                "y", 0 );
        objectAnimatorArrayList.add(anim4);

        for (int i=0; i<navbar.getChildCount(); i++) {
            ObjectAnimator anim5 = ObjectAnimator.ofFloat ( navbar.getChildAt(i), "alpha",
                    navbar.getChildAt(i).getAlpha(), 1 );
            objectAnimatorArrayList.add ( anim5 );
        }


        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray ( new ObjectAnimator[ objectAnimatorArrayList.size() ] );
        AnimatorSet animatorSet = new AnimatorSet ();
        animatorSet.playTogether ( objectAnimators );
        animatorSet.setDuration ( 300 );
        animatorSet.start ();
    }


    //===== event =====//

    private void showDescription(int index) {
        Event event = null;
        if (nowButton.isSelected()){
            event = eventList.getNow().get(index);
        }
        else if (pastButton.isSelected()){
            event = eventList.getPast().get(index);
        }
        else if (upcomingButton.isSelected()){
            event = eventList.getUpcoming().get(index);
        }
        detailEvent = event;

        LangDetail detail = null;
        if ( LocalizationSystem.getLanguage( this ).equals( "th" ) ) {
            detail = event.languages.th;
        } else if ( LocalizationSystem.getLanguage( this ).equals( "en" ) ) {
            detail = event.languages.en;
        }

        // Clears the previous event's image and shows the spinner, which is hidden only when the
        // new image finishes loading.
        imageView_d.setImageBitmap( null );
        imageProgressBar_d.setVisibility( View.VISIBLE );

        // A null or empty cover skips the loader and shows the bundled default image straight
        // away.
        if (event.cover != null && !event.cover.equals( "" )) {
            ImageLoader.getInstance().displayImage( event.cover, imageView_d, null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageProgressBar_d.setVisibility( View.INVISIBLE );
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            } );
        }
        else {
            imageView_d.setImageResource( R.drawable.default_image );
            imageProgressBar_d.setVisibility( View.INVISIBLE );
        }

        eventNameTextView_d.setText( detail.name );
        eventLinkTextView_d.setText( event.website );
        // The description is rendered as HTML. The panel's scroll view is sent back to the top, so
        // a newly opened event does not inherit the last event's scroll position.
        eventDescriptionTextView_d.setText( Html.fromHtml(detail.description) );
        ( (ScrollView) findViewById( R.id.scrollView_d ) ).fullScroll( View.FOCUS_UP );

        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();

        //move
        ObjectAnimator anim1 = ObjectAnimator.ofFloat ( descriptionView,
                "y", 0 );
        objectAnimatorArrayList.add(anim1);

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray ( new ObjectAnimator[ objectAnimatorArrayList.size() ] );
        AnimatorSet animatorSet = new AnimatorSet ();
        animatorSet.playTogether ( objectAnimators );
        animatorSet.setDuration ( 300 );
        animatorSet.start ();

        //===== GA event =====
        if (nowButton.isSelected()) { //Now
            GAHandler.sharedInstance( this ).eventDescription( detailEvent.event_id, "now" );
        }
        else if (pastButton.isSelected()){ //Past
            GAHandler.sharedInstance( this ).eventDescription( detailEvent.event_id, "past" );
        }
        else if (upcomingButton.isSelected()){ //Upcoming
            GAHandler.sharedInstance( this ).eventDescription( detailEvent.event_id, "upcoming" );
        }

        //report to server
        reportEvent(detailEvent.event_id);
    }

    /**
     * Scrolls the panel's content back to the top and slides the panel down to screenSize.y, where
     * setLayout first placed it.
     */
    public void closeDescription(View view) {
        ( (ScrollView) findViewById( R.id.scrollView_d ) ).smoothScrollTo( 0, 0 );

        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<>();

        //move
        ObjectAnimator anim1 = ObjectAnimator.ofFloat ( descriptionView,
                "y", screenSize.y );
        objectAnimatorArrayList.add(anim1);

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray ( new ObjectAnimator[ objectAnimatorArrayList.size() ] );
        AnimatorSet animatorSet = new AnimatorSet ();
        animatorSet.playTogether ( objectAnimators );
        animatorSet.setDuration ( 300 );
        animatorSet.start ();
    }

    /**
     * The bitmap travels as a file name, not as pixels: createImageFromBitmap writes it to private
     * storage and returns the name, or null if writing failed. The Event and the tab label go
     * along for analytics.
     */
    public void showImage(View view) {
        Intent intent = new Intent ( this, ImageViewActivity.class );
        intent.putExtra( "eventImage", createImageFromBitmap( ((BitmapDrawable) imageView_d.getDrawable()).getBitmap() ) );
        intent.putExtra( "detailEvent", detailEvent );

        //===== send info for GA =====
        if (nowButton.isSelected()) { //Now
            intent.putExtra( "eventTime", "now" );
        }
        else if (pastButton.isSelected()){ //Past
            intent.putExtra( "eventTime", "past" );
        }
        else if (upcomingButton.isSelected()){ //Upcoming
            intent.putExtra( "eventTime", "upcoming" );
        }

        startActivity( intent );
    }

    /**
     * Compresses at JPEG quality 100 into memory, then writes the bytes to the app-private file
     * "eventImage". MODE_PRIVATE replaces the file each time, so only the latest image is kept.
     * Any exception yields null instead of the name.
     */
    public String createImageFromBitmap(Bitmap bitmap) {
        String fileName = "eventImage";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
            bitmap.compress ( Bitmap.CompressFormat.JPEG, 100, bytes );
            try (FileOutputStream fo = openFileOutput ( fileName, MODE_PRIVATE )) {
                fo.write ( bytes.toByteArray () );
            }
        } catch (Exception e) {
            e.printStackTrace ();
            fileName = null;
        }
        return fileName;
    }

    public void openLink(View view) {

        String url = eventLinkTextView_d.getText().toString();
        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));

        startActivity(intent);
    }

}
