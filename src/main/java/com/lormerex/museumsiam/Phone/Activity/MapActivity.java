/*
 * Shows a floor map image inside a vertical scroll view. An overlay holds invisible tap targets,
 * one per room that has coordinates, and a pin marks the current room. Room positions arrive as
 * strings in a space twice the reference width, so each one is halved and then multiplied by
 * scaleFactor. setUpMap must run before setUpControl and setUpPin, because it fills screenSize,
 * scaleFactor and SIZE_BUTTON, which both of them read. Tapping another room's target returns that
 * room's list index to the caller and closes the activity.
 */
package com.lormerex.museumsiam.Phone.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Model.Image;
import com.lormerex.museumsiam.Model.Room;
import com.lormerex.museumsiam.Model.RoomList;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.FocalUtil;

public class MapActivity extends Activity {

    RoomList roomList;
    /**
     * Index into roomList.rooms of the room marked by the pin; it defaults to 0 when the extra is
     * absent.
     */
    int currentRoom;
    /**
     * Screen width divided by the layout's reference width (768, 1024 or 320); it multiplies every
     * halved position and every base size.
     */
    float scaleFactor;
    /**
     * Side of each square room tap target in pixels, set in setUpMap from a base of 50 or 60
     * multiplied by scaleFactor.
     */
    int SIZE_BUTTON;

    /**
     * Overlay sized like the map, so the room buttons share the image's pixel space.
     */
    RelativeLayout controlView;
    SubsamplingScaleImageView mapImageView;
    Image map;
    Point screenSize;
    ImageView pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        getIntentData();
        controlView = (RelativeLayout) findViewById(R.id.controlView);
        mapImageView = (SubsamplingScaleImageView) findViewById(R.id.mapImageView);
        pin = (ImageView) findViewById(R.id.pinImageView);

        setUpMap();
        setUpControl();
        setUpPin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GAHandler.sharedInstance(this).setScreen(getResources().getString(R.string.MapActivity));
        GAHandler.sharedInstance(this).sendActivity();
    }

    /**
     * Rebuilds the map, the buttons and the pin in the same order as onCreate, because tablet
     * orientation selects a different map, reference width and button size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setUpMap();
        setUpControl();
        setUpPin();
    }

    private void getIntentData() {
        roomList = (RoomList) getIntent().getSerializableExtra("roomList");
        currentRoom = getIntent().getIntExtra("currentRoom", 0);
    }

    private void setUpMap() {
        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        // Tablet portrait uses the ipadv map, base button 50 and reference width 768; tablet
        // landscape uses ipadh, 60 and 1024; phones use iphonev, 50 and 320.
        if (getResources().getBoolean(R.bool.isTablet)) {
            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                map = roomList.maps.ipadv;
                SIZE_BUTTON = 50;
                scaleFactor = (float) screenSize.x / (float) 768;
            } else {
                map = roomList.maps.ipadh;
                SIZE_BUTTON = 60;
                scaleFactor = (float) screenSize.x / (float) 1024;
            }
        } else {
            // The phone branch has only the portrait map, so the activity is held in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            map = roomList.maps.iphonev;
            SIZE_BUTTON = 50;
            scaleFactor = (float) screenSize.x / (float) 320;
        }

        // int *= float truncates the result: a phone 1080 px wide gives scaleFactor 3.375, and 50
        // * 3.375 = 168.75 is stored as 168.
        SIZE_BUTTON *= scaleFactor;
        String imgurl = FileHandler.sharedInstance(this).path("map/" + map.filename);
        // The image's width and height must be non-null, since intValue on a null Double throws.
        // The halved size and the screen width go to FocalUtil.newHeight, and its result becomes
        // the height of both the map view and the overlay, so buttons and image cover one area.
        int newHeight = FocalUtil.newHeight(map.width.intValue() / 2, map.height.intValue() / 2, screenSize.x);

        // The listener is registered before setImage so that the load callbacks reach it. Until
        // onReady runs, the progress bar stays up and the pin stays hidden; the error callbacks
        // only print the trace and leave that state as it is.
        mapImageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
                pin.setVisibility(View.VISIBLE);

                ScrollView mapScrollView = (ScrollView) findViewById(R.id.mapScrollView);
                int y;

                // The scroll offset puts the room's point SIZE_BUTTON plus a margin (80 on
                // tablets, 50 on phones) above the bottom of the screen, since the visible y
                // equals the screen height minus SIZE_BUTTON minus the margin. Here
                // Integer.parseInt and integer halving are used, so "801" gives 400. On a phone
                // with scale 3.375, screen height 1920 and button 168: 400 * 3.375 - 1920 + 168 +
                // 50 = -352.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        y = (int) ((Integer.parseInt(roomList.rooms.get(currentRoom).position_ipadv_y) / 2) * scaleFactor - screenSize.y + SIZE_BUTTON + 80);
                    } else {
                        y = (int) ((Integer.parseInt(roomList.rooms.get(currentRoom).position_ipadh_y) / 2) * scaleFactor - screenSize.y + SIZE_BUTTON + 80);
                    }
                } else {
                    y = (int) ((Integer.parseInt(roomList.rooms.get(currentRoom).position_iphonev_y) / 2) * scaleFactor - screenSize.y + SIZE_BUTTON + 50);
                }

                // Room index 0 is not scrolled by position; the view jumps to the bottom instead.
                if (currentRoom == 0) {
                    mapScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                } else {
                    mapScrollView.scrollTo(0, y);
                }

                mapImageView.getLayoutParams().width = screenSize.x;
            }

            @Override
            public void onImageLoaded() {

            }

            @Override
            public void onPreviewLoadError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onImageLoadError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onTileLoadError(Exception e) {
                e.printStackTrace();
            }
        });
        mapImageView.setImage(ImageSource.uri(imgurl));

        mapImageView.getLayoutParams().width = screenSize.x;
        mapImageView.getLayoutParams().height = newHeight;

        controlView.getLayoutParams().width = screenSize.x;
        controlView.getLayoutParams().height = newHeight;
    }

    private void setUpControl() {
        // Cleared first because this runs again on every configuration change; otherwise the old
        // buttons would remain beside the new ones.
        controlView.removeAllViews();

        // A room lacking either coordinate for the current layout, whether null or empty, gets no
        // button. The other rooms still use their list index i as the view id, which selectRoom
        // sends back.
        for (int i = 0; i < roomList.rooms.size(); i++) {
            Room room = roomList.rooms.get(i);

            if (getResources().getBoolean(R.bool.isTablet)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (room.position_ipadv_x != null && room.position_ipadv_y != null) {
                        if (!room.position_ipadv_x.equals("") && !room.position_ipadv_y.equals("")) {
                            Button button = new Button(this);
                            button.setLayoutParams(new ViewGroup.LayoutParams(SIZE_BUTTON, SIZE_BUTTON));

                            // Halve, then scale: on a 768 px portrait tablet scaleFactor is 1, so
                            // x "300" lands at 150 px. parseFloat throws NumberFormatException on
                            // non-numeric text.
                            button.setX((Float.parseFloat(room.position_ipadv_x) / 2) * scaleFactor);
                            button.setY((Float.parseFloat(room.position_ipadv_y) / 2) * scaleFactor);
                            // Transparent, so the tap target covers the room drawn on the map
                            // without hiding it.
                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setId(i);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectRoom(v);
                                }
                            });
                            controlView.addView(button);
                        }
                    }
                } else {
                    if (room.position_ipadh_x != null && room.position_ipadh_y != null) {
                        if (!room.position_ipadh_x.equals("") && !room.position_ipadh_y.equals("")) {
                            Button button = new Button(this);
                            button.setLayoutParams(new ViewGroup.LayoutParams(SIZE_BUTTON, SIZE_BUTTON));

                            button.setX((Float.parseFloat(room.position_ipadh_x) / 2) * scaleFactor);
                            button.setY((Float.parseFloat(room.position_ipadh_y) / 2) * scaleFactor);
                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setId(i);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectRoom(v);
                                }
                            });
                            controlView.addView(button);
                        }
                    }
                }
            } else {
                if (room.position_iphonev_x != null && room.position_iphonev_y != null) {
                    if (!room.position_iphonev_x.equals("") && !room.position_iphonev_y.equals("")) {
                        Button button = new Button(this);
                        button.setLayoutParams(new ViewGroup.LayoutParams(SIZE_BUTTON, SIZE_BUTTON));

                        button.setX((Float.parseFloat(room.position_iphonev_x) / 2) * scaleFactor);
                        button.setY((Float.parseFloat(room.position_iphonev_y) / 2) * scaleFactor);
                        button.setBackgroundColor(Color.TRANSPARENT);
                        button.setId(i);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectRoom(v);
                            }
                        });
                        controlView.addView(button);
                    }
                }
            }
        }
    }

    private void setUpPin() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            // The pin's size starts from 33 x 46 on tablets or 22 x 31 on phones, then is scaled
            // and rounded.
            pin.getLayoutParams().height = Math.round(46 * scaleFactor);
            pin.getLayoutParams().width = Math.round(33 * scaleFactor);

            // The offsets (+9/-32 in portrait, +13/-32 in landscape, +12/-17 on phones) are added
            // in base units before scaling. Unlike setUpControl there is no null or empty check,
            // so the current room needs coordinates for this layout: null makes parseFloat throw
            // NullPointerException, and an empty string throws NumberFormatException.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                pin.setX((Float.parseFloat(roomList.rooms.get(currentRoom).position_ipadv_x) / 2 + 9) * scaleFactor);
                pin.setY((Float.parseFloat(roomList.rooms.get(currentRoom).position_ipadv_y) / 2 - 32) * scaleFactor);
            } else {
                pin.setX((Float.parseFloat(roomList.rooms.get(currentRoom).position_ipadh_x) / 2 + 13) * scaleFactor);
                pin.setY((Float.parseFloat(roomList.rooms.get(currentRoom).position_ipadh_y) / 2 - 32) * scaleFactor);
            }
        } else {
            pin.getLayoutParams().height = Math.round(31 * scaleFactor);
            pin.getLayoutParams().width = Math.round(22 * scaleFactor);

            // Phone example with scale 3.375: x "200" gives (100 + 12) * 3.375 = 378 px.
            pin.setX((Float.parseFloat(roomList.rooms.get(currentRoom).position_iphonev_x) / 2 + 12) * scaleFactor);
            pin.setY((Float.parseFloat(roomList.rooms.get(currentRoom).position_iphonev_y) / 2 - 17) * scaleFactor);
        }
    }

    /**
     * The ids come from setUpControl's room index. Tapping the current room does nothing and
     * leaves the map open. Tapping any other room sets RESULT_OK with newRoom and delayTrigger
     * true in the result Intent, then finishes.
     */
    public void selectRoom(View v) {
        if (currentRoom != v.getId()) {
            Intent result = new Intent();
            result.putExtra("newRoom", v.getId());
            result.putExtra("delayTrigger", true);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
