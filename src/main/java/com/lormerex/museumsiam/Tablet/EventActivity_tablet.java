/*
 * Loads a list of events, splits it into past, now and upcoming tabs and shows a detail overlay
 * for a tapped event. onCreate binds the views and measures the screen, then data() checks the
 * network and asks DataHandler for the list. The response arrives in didGetEventList, which parses
 * it with Gson and fills the list view with the Now entries. The selected state of the three tab
 * buttons is the shared record of the current tab: tab handlers, showDescription, showImage and
 * setOrientation all read it to choose a list, a highlight position or an analytics label.
 */
package com.lormerex.museumsiam.Tablet;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lormerex.museumsiam.Phone.Activity.ImageViewActivity;
import com.lormerex.museumsiam.Phone.Adapter.NowEventAdapter;
import com.lormerex.museumsiam.Phone.Adapter.PastEventAdapter;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.FocalListView;
import com.lormerex.museumsiam.SupportingFiles.FocalUtil;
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

public class EventActivity_tablet extends Activity {

    /**
     * Bar that marks the current tab; it is one third of the screen width and sits at x = 0, x/3
     * or 2x/3 for past, now and upcoming.
     */
    LinearLayout highlight;
    /**
     * Exactly one of these three buttons is kept selected by the tab handlers, and that flag is
     * the only record of which tab is showing.
     */
    Button pastButton;
    Button nowButton;
    Button upcomingButton;
    TextView navbarTextView;

    /**
     * Shows the Now events; the grid below shows Past and Upcoming, and the tab handlers make only
     * one of the two visible at a time.
     */
    FocalListView eventListView;
    GridView eventGridView;

    /**
     * Null until didGetEventList parses the server response; the tab handlers and showDescription
     * index into it.
     */
    EventList eventList;

    /**
     * Overlay holding the event detail views; showDescription makes it visible and
     * closeDescription hides it.
     */
    RelativeLayout descriptionDimView;
    ImageView imageView_d;
    TextView eventNameTextView_d;
    TextView eventLinkTextView_d;
    TextView eventDescriptionTextView_d;
    TextView websiteTextView_d;

    /**
     * Event shown in the overlay; set by showDescription, cleared by closeDescription and passed
     * whole to ImageViewActivity by showImage.
     */
    Event detailEvent;

    /**
     * Screen size in pixels, filled in onCreate and refreshed by setOrientation; it sizes the
     * highlight, the grid columns and the adapters.
     */
    Point screenSize;

    //-------------------- Font --------------------//
    private static final String FONT_NAVBAR_TH = "EDPenSook.ttf";
    /**
     * Sizes are passed to setTextSize(float), so they are read as sp.
     */
    private static final int FONTSIZE_NAVBAR_TH = 22;
    private static final String FONT_NAVBAR_EN = "Context Reprise Light SSi Light.ttf";
    private static final int FONTSIZE_NAVBAR_EN = 20;

    private static final String FONT_BUTTON_TH = "EDPenSook.ttf";
    private static final int FONTSIZE_BUTTON_TH = 20;
    private static final String FONT_BUTTON_EN = "Context Reprise Light SSi Light.ttf";
    private static final int FONTSIZE_BUTTON_EN = 18;

    /**
     * The detail fonts below use these TH-named constants whatever the language is.
     */
    private static final String FONT_EVENT_NAME_D_TH = "thsarabun.ttf";
    private static final int FONTSIZE_EVENT_NAME_D_TH = 26;

    private static final String FONT_EVENT_DESCRIPTION_D_TH = "thsarabun.ttf";
    private static final int FONTSIZE_EVENT_DESCRIPTION_D_TH = 22;

    private static final String FONT_EVENT_LINK_D = "Context Reprise Light SSi Extra Light.ttf";
    private static final int FONTSIZE_EVENT_LINK_D = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound and screenSize measured before setLayout and setOrientation run,
        // because both read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        highlight = (LinearLayout)findViewById(R.id.highlight);
        pastButton = (Button)findViewById(R.id.pastButton);
        nowButton = (Button)findViewById(R.id.nowButton);
        upcomingButton = (Button)findViewById(R.id.upcomingButton);
        navbarTextView = (TextView)findViewById(R.id.navbarTextView);

        eventListView = (FocalListView)findViewById(R.id.eventListView);
        eventGridView = (GridView)findViewById(R.id.eventGridView);

        descriptionDimView = (RelativeLayout)findViewById(R.id.descriptionDimView);
        imageView_d = (ImageView)findViewById(R.id.imageView_d);
        eventNameTextView_d = (TextView)findViewById(R.id.eventNameTextView_d);
        websiteTextView_d = (TextView)findViewById(R.id.websiteTextView_d);
        eventDescriptionTextView_d = (TextView)findViewById(R.id.eventDescription_d);
        eventLinkTextView_d = (TextView)findViewById(R.id.eventLinkTextView_d);

        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        data();
        setLayout();
        setOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics on every resume, not just on first creation.
        GAHandler.sharedInstance(this).setScreen(getResources().getString(R.string.EventActivity_tablet));
        GAHandler.sharedInstance(this).sendActivity();
    }

    // Internet dialog
    Dialog internetDialog;
    /**
     * Builds a new dialog only when none is showing, so repeated network failures never stack
     * dialogs on top of each other.
     */
    public void showInternetDialog(){
        if(internetDialog == null || !internetDialog.isShowing()){
            LinearLayout internetLayout;
            if(getResources().getBoolean(R.bool.isTablet)){
                internetLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_simple_tablet, null);
            }else{
                internetLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_simple, null);
            }

            // The listener reads the internetDialog field, which is assigned a few lines below
            // before the button can be tapped.
            Button internetDismiss = (Button) internetLayout.findViewById(R.id.dialogButton);
            internetDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    internetDialog.cancel();
                }
            });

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

            TextView internetLabel = (TextView) internetDialog.findViewById(R.id.dialogLabel);
            TextView internetDescription = (TextView) internetDialog.findViewById(R.id.dialogDescription);
            Button dismiss = (Button) internetDialog.findViewById(R.id.dialogButton);
            internetLabel.setText(LocalizationSystem.localizedString("internetLabel", this));
            internetDescription.setText(LocalizationSystem.localizedString("internetDescription", this));
            dismiss.setText(LocalizationSystem.localizedString("dismiss", this));

            // Only "th" and "en" get custom fonts and sizes; any other language keeps the layout's
            // defaults.
            if(LocalizationSystem.getLanguage(this).equals("th")){
                Typeface tfTitle = Typeface.createFromAsset(getAssets(), "Context Reprise Light SSi Light.ttf");
                internetLabel.setTypeface(tfTitle);
                Typeface tf = Typeface.createFromAsset(getAssets(), "thsarabun.ttf");
                internetDescription.setTypeface(tf);
                dismiss.setTypeface(tf);
                if(getResources().getBoolean(R.bool.isTablet)){
                    internetLabel.setTextSize(20.0F);
                    internetDescription.setTextSize(24.0F);
                    dismiss.setTextSize(24.0F);
                }else{
                    internetLabel.setTextSize(17.0F);
                    internetDescription.setTextSize(22.0F);
                    dismiss.setTextSize(22.0F);
                }
            }else if(LocalizationSystem.getLanguage(this).equals("en")){
                Typeface tfTitle = Typeface.createFromAsset(getAssets(), "Context Reprise Light SSi Light.ttf");
                internetLabel.setTypeface(tfTitle);
                Typeface tf = Typeface.createFromAsset(getAssets(), "Context Reprise Light SSi Light.ttf");
                internetDescription.setTypeface(tf);
                dismiss.setTypeface(tf);
                if(getResources().getBoolean(R.bool.isTablet)){
                    internetLabel.setTextSize(20.0F);
                    internetDescription.setTextSize(17.0F);
                    dismiss.setTextSize(17.0F);
                }else{
                    internetLabel.setTextSize(17.0F);
                    internetDescription.setTextSize(17.0F);
                    dismiss.setTextSize(17.0F);
                }
            }
            internetDialog.show();
        }
    }

    /**
     * Posts {"id": eventId, "type": VIEW_EVENT} to URL_BASE + "stats"; the response is ignored and
     * a JSONException from put is only logged.
     */
    private void reportEvent(String eventId){
        try {
            JSONObject json = new JSONObject();
            json.put("id", eventId);
            json.put("type", WebServiceHandler.StatType.VIEW_EVENT.toString());

            Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {}
            };
            WebServiceHandler.sharedInstance(this).postRequestJSON(getString(R.string.URL_BASE) + "stats", json, complete);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this in place of recreating the activity only for configuration changes
        // the activity declares it handles; then the highlight and grid columns are recomputed for
        // the new size.
        super.onConfigurationChanged(newConfig);
        setOrientation();
    }

    //================================= Assign value =================================//
    private void data(){
        // The list is requested only when there is an active network of type Wi-Fi or mobile; no
        // network, or any other type such as Ethernet, shows the internet dialog instead.
        ConnectivityManager connec =(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // do get event List
                Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        didGetEventList(response);
                    }
                };
                // The completion listener hands the JSON response to didGetEventList.
                DataHandler.sharedInstance(this).eventList(complete);
            }else{
                showInternetDialog();
            }
        }else{ // not connected to the internet
            showInternetDialog();
        }
    }

    //================================= Layout for tablet =================================//
    private void setLayout(){

        // Now starts selected, which matches the visible list view; because now() returns early
        // when its button is already selected, this initial state must agree with the visibilities
        // set here.
        nowButton.setSelected(true);
        eventListView.setVisibility(View.VISIBLE);
        eventGridView.setVisibility(View.INVISIBLE);

        // event description

        if(screenSize.x < FocalUtil.dpToPx(this, 650) || screenSize.y < FocalUtil.dpToPx(this, 650)){
            // When either screen dimension is below dpToPx(650), the description box is fixed to a
            // 450 dp square and the close button to 40 dp; e.g. if 650 dp maps to 1300 px, a
            // 1280x800 screen shrinks while 2560x1600 does not.
            ScrollView descriptionScrollView = (ScrollView)findViewById(R.id.descriptionScrollView);
            descriptionScrollView.getLayoutParams().width = FocalUtil.dpToPx(this, 450);
            descriptionScrollView.getLayoutParams().height = FocalUtil.dpToPx(this, 450);

            ImageButton closeButton_d = (ImageButton)findViewById(R.id.closeButton_d);
            closeButton_d.getLayoutParams().width = FocalUtil.dpToPx(this, 40);
            closeButton_d.getLayoutParams().height = FocalUtil.dpToPx(this, 40);
        }

        setText();
        setFont();
    }

    private void setOrientation() {

        // Re-reads the display size because rotation swaps width and height.
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);

        // Example: a 1200 px wide screen gives a 400 px highlight placed at 400 for Now, 0 for
        // Past and 800 for Upcoming.
        highlight.getLayoutParams().width = screenSize.x / 3;
        if(nowButton.isSelected()){
            highlight.setX(screenSize.x / 3);
        }else if(pastButton.isSelected()){
            highlight.setX(0);
        }else if(upcomingButton.isSelected()){
            highlight.setX(screenSize.x*2 / 3);
        }

        // Only the width is tested here, so a grid on a narrow portrait screen gets one column and
        // the same device in landscape may get two.
        if(screenSize.x < FocalUtil.dpToPx(this, 650)){
            eventGridView.setNumColumns(1);
        }else{
            eventGridView.setNumColumns(2);
        }

    }

    //================================= Set font =================================//
    private void setFont() {
        // Anything other than "th" falls into the English fonts here, unlike showDescription,
        // which only handles "th" and "en".
        if(LocalizationSystem.getLanguage(this).equals("th")) {
            // navbar
            Typeface tf = Typeface.createFromAsset(getAssets(), FONT_NAVBAR_TH);
            navbarTextView.setTypeface(tf);
            navbarTextView.setTextSize(FONTSIZE_NAVBAR_TH);

            // button
            tf = Typeface.createFromAsset(getAssets(), FONT_BUTTON_TH);
            pastButton.setTypeface(tf);
            nowButton.setTypeface(tf);
            upcomingButton.setTypeface(tf);
            pastButton.setTextSize(FONTSIZE_BUTTON_TH);
            nowButton.setTextSize(FONTSIZE_BUTTON_TH);
            upcomingButton.setTextSize(FONTSIZE_BUTTON_TH);
        }else{
            // navbar
            Typeface tf = Typeface.createFromAsset(getAssets(), FONT_NAVBAR_EN);
            navbarTextView.setTypeface(tf);
            navbarTextView.setTextSize(FONTSIZE_NAVBAR_EN);

            // button
            tf = Typeface.createFromAsset(getAssets(), FONT_BUTTON_EN);
            pastButton.setTypeface(tf);
            nowButton.setTypeface(tf);
            upcomingButton.setTypeface(tf);
            pastButton.setTextSize(FONTSIZE_BUTTON_EN);
            nowButton.setTextSize(FONTSIZE_BUTTON_EN);
            upcomingButton.setTextSize(FONTSIZE_BUTTON_EN);
        }

        // event description
        Typeface tf = Typeface.createFromAsset(getAssets(), FONT_EVENT_NAME_D_TH);
        eventNameTextView_d.setTypeface(tf);
        eventNameTextView_d.setTextSize(FONTSIZE_EVENT_NAME_D_TH);

        tf = Typeface.createFromAsset(getAssets(), FONT_EVENT_DESCRIPTION_D_TH);
        websiteTextView_d.setTypeface(tf);
        websiteTextView_d.setTextSize(FONTSIZE_EVENT_DESCRIPTION_D_TH);

        eventDescriptionTextView_d.setTypeface(tf);
        eventDescriptionTextView_d.setTextSize(FONTSIZE_EVENT_DESCRIPTION_D_TH);

        tf = Typeface.createFromAsset(getAssets(), FONT_EVENT_LINK_D);
        eventLinkTextView_d.setTypeface(tf);
        eventLinkTextView_d.setTextSize(FONTSIZE_EVENT_LINK_D);
    }

    //================================= Set text for this Activity =================================//
    private void setText() {
        // Strings come from LocalizationSystem by key, so they follow the app's chosen language
        // rather than the device locale.
        navbarTextView.setText(LocalizationSystem.localizedString("event", this));
        pastButton.setText(LocalizationSystem.localizedString("Past", this));
        nowButton.setText(LocalizationSystem.localizedString("Now", this));
        upcomingButton.setText(LocalizationSystem.localizedString("Upcoming", this));
        // The label keeps a trailing ": " so the link text reads after it.
        websiteTextView_d.setText(LocalizationSystem.localizedString("website", this) + ": ");
    }

    //================================= Click event =================================//
    public void now(View v){
        // The guard skips rebuilding the adapter and re-running the animation when Now is already
        // showing.
        if(!nowButton.isSelected()){
            this.nowButton.setSelected(true);
            this.pastButton.setSelected(false);
            this.upcomingButton.setSelected(false);
            // The target matches the x that setOrientation gives for Now, so the animated and the
            // recomputed positions agree.
            moveHighlight(screenSize.x / 3.0F);
            NowEventAdapter nowEventAdapter = new NowEventAdapter(this, eventList.getNow(), screenSize.x);
            eventListView.setAdapter(nowEventAdapter);
            eventListView.setVisibility(View.VISIBLE);
            eventGridView.setVisibility(View.INVISIBLE);
        }
    }

    public void past(View v) {
        if(!pastButton.isSelected()){
            this.nowButton.setSelected(false);
            this.pastButton.setSelected(true);
            this.upcomingButton.setSelected(false);
            moveHighlight(0.0F);
            // Past events go in the grid, sized with the current screen width.
            PastEventAdapter pastEventAdapter = new PastEventAdapter(this, eventList.getPast(), screenSize.x);
            eventGridView.setAdapter(pastEventAdapter);
            eventListView.setVisibility(View.INVISIBLE);
            eventGridView.setVisibility(View.VISIBLE);
        }
    }

    public void upcoming(View v){
        if(!upcomingButton.isSelected()){
            this.nowButton.setSelected(false);
            this.pastButton.setSelected(false);
            this.upcomingButton.setSelected(true);
            moveHighlight(screenSize.x*2.0F / 3.0F);
            // Upcoming reuses PastEventAdapter, so both grid tabs share one item layout.
            PastEventAdapter upcomingEventAdapter = new PastEventAdapter(this, eventList.getUpcoming(), screenSize.x);
            eventGridView.setAdapter(upcomingEventAdapter);
            eventListView.setVisibility(View.INVISIBLE);
            eventGridView.setVisibility(View.VISIBLE);
        }
    }

    //======================= ANIMATION =======================//
    private void moveHighlight(Float moveX) {
        // Animates the highlight's absolute x to moveX over 500 ms; the set holds a single
        // animator, so it behaves like one ObjectAnimator.
        ArrayList<ObjectAnimator> animators = new ArrayList<ObjectAnimator>();

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(highlight, "x", moveX);
        animators.add(anim1);

        ObjectAnimator[] anims = animators.toArray(new ObjectAnimator[animators.size()]);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(anims);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    //======================= GetEventList =======================//
    private void didGetEventList(JSONObject response) {

        // Gson fills EventList's fields from the JSON keys of the same names.
        eventList = new Gson().fromJson(response.toString(), EventList.class);

        // The adapter is built before the progress bar is hidden and the tab bar is shown.
        setEventListView();

        findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonView).setVisibility(View.VISIBLE);
    }

    private void setEventListView() {

        // Both item listeners are attached once, here; the grid gets its listener before it has
        // any adapter, which the Past and Upcoming handlers set later.
        NowEventAdapter nowEventAdapter = new NowEventAdapter(this, eventList.getNow(), screenSize.x);
        eventListView.setAdapter(nowEventAdapter);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDescription(position);
            }
        });

        eventGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDescription(position);
            }
        });
    }

    private void showDescription(int position) {
        // The tapped position is used as an index into whichever list the selected button names,
        // so it must match the adapter built for that tab.
        if(nowButton.isSelected()){
            detailEvent = eventList.getNow().get(position);
        }else if(pastButton.isSelected()){
            detailEvent = eventList.getPast().get(position);
        }else if(upcomingButton.isSelected()){
            detailEvent = eventList.getUpcoming().get(position);
        }

        LangDetail detail = null;
        // Picks the Thai or English text block of the event.
        if(LocalizationSystem.getLanguage(this).equals("th")){
            detail = detailEvent.languages.th;
        }else if(LocalizationSystem.getLanguage(this).equals("en")){
            detail = detailEvent.languages.en;
        }

        // Clears the previous event's picture so it is not shown while the new cover loads.
        imageView_d.setImageBitmap(null);
        if(detailEvent.cover != null && !detailEvent.cover.equals("")){
            ImageLoader.getInstance().displayImage(detailEvent.cover, imageView_d, null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String uri, View view) {
                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                    // Sets the view's height from the loaded image's width and height and the
                    // view's current width, via FocalUtil.newHeight.
                    imageView_d.getLayoutParams().height = FocalUtil.newHeight(loadedImage.getWidth(), loadedImage.getHeight(), imageView_d.getWidth());
                }

                @Override
                public void onLoadingCancelled(String uri, View view) {

                }
            });
        }else{
            // A null or empty cover shows the bundled default image instead of loading anything.
            imageView_d.setImageResource(R.drawable.default_image);
        }
        eventNameTextView_d.setText(detail.name);
        eventLinkTextView_d.setText(detailEvent.website);
        // The description is HTML, so its markup is rendered rather than shown as text.
        eventDescriptionTextView_d.setText(Html.fromHtml(detail.description));

        descriptionDimView.setVisibility(View.VISIBLE);

        // analytics
        if (nowButton.isSelected()){
            // Logs which tab the event was opened from, using the same labels that showImage
            // passes as eventTime.
            GAHandler.sharedInstance(this).eventDescription(detailEvent.event_id, "now");
        }else if(pastButton.isSelected()){
            GAHandler.sharedInstance(this).eventDescription(detailEvent.event_id, "past");
        }else if(upcomingButton.isSelected()){
            GAHandler.sharedInstance(this).eventDescription(detailEvent.event_id, "upcoming");
        }

        // A view stat is posted every time the overlay opens, including repeated opens of the same
        // event.
        reportEvent(detailEvent.event_id);
    }

    public void closeDescription(View v){
        ((ScrollView)findViewById(R.id.descriptionScrollView)).smoothScrollTo(0, 0);
        descriptionDimView.setVisibility(View.INVISIBLE);
        detailEvent = null;
    }

    public void openLink(View v){
        // The link is read from the text view, which showDescription filled from
        // detailEvent.website.
        String url = eventLinkTextView_d.getText().toString();
        if(!url.startsWith("http://") && !url.startsWith("https://")){
            url = "http://" + url;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    public void showImage(View v){
        // The displayed bitmap is written to a private file by createImageFromBitmap, and only the
        // returned file name goes into the intent.
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putExtra("eventImage", createImageFromBitmap(((BitmapDrawable) imageView_d.getDrawable()).getBitmap()));
        intent.putExtra("detailEvent", detailEvent);
        // Tells ImageViewActivity which tab the event came from.
        if (nowButton.isSelected()){
            intent.putExtra("eventTime", "now");
        }else if(pastButton.isSelected()){
            intent.putExtra("eventTime", "past");
        }else if(upcomingButton.isSelected()){
            intent.putExtra("eventTime", "upcoming");
        }
        startActivity(intent);
    }

    public String createImageFromBitmap(Bitmap bitmap) {
        // The name is fixed, so each call overwrites the file written by the previous one.
        String fileName = "eventImage";//no .png or .jpg needed
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 100 is compressed into memory first, then written in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // The stream is closed when writing fails too.
            try (FileOutputStream fo = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure makes the method return null, which showImage then puts into the intent
            // as the image name.
            fileName = null;
        }
        return fileName;
    }

}
