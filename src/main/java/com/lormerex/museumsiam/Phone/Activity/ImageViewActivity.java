/*
 * Full-screen, zoomable viewer for one image chosen from Intent extras: an object image taken by
 * index from the Obj's image list, or an event image read from the app's files directory.
 * getIntentData must run before the branch in onCreate. That branch shows the object image when
 * both an Obj and an index are present, otherwise the event image, and logs a matching analytics
 * event. onResume records a screen view each time the screen comes back.
 */
package com.lormerex.museumsiam.Phone.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Model.Event;
import com.lormerex.museumsiam.Model.Obj;
import com.lormerex.museumsiam.R;

public class ImageViewActivity extends Activity {

    SubsamplingScaleImageView imageView;

    Obj obj;
    /**
     * Position in obj.images; it is -1 when the extra is missing, which skips the object branch.
     */
    int imageNumber;
    String eventImage;
    Event event;
    String eventTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        getIntentData();
        imageView = (SubsamplingScaleImageView) findViewById(R.id.imageView);

        // The object case wins if both sets of extras arrive. The event case also needs
        // detailEvent alongside eventImage, because event.event_id is read for the log. With
        // neither set of extras, the view stays empty.
        if ((obj != null) && (imageNumber != -1)) {
            setUpObjectImage();

            GAHandler.sharedInstance(this).objectView(obj.object_id, obj.images.get(imageNumber).filename);
        } else if (eventImage != null) {
            setUpEventImage();

            GAHandler.sharedInstance(this).eventViewImage(event.event_id, eventTime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GAHandler.sharedInstance(this).setScreen(getResources().getString(R.string.ImageViewActivity));
        GAHandler.sharedInstance(this).sendActivity();
    }

    private void getIntentData() {
        obj = (Obj) getIntent().getSerializableExtra("object");
        imageNumber = getIntent().getIntExtra("imageNumber", -1);

        eventImage = getIntent().getStringExtra("eventImage");
        event = (Event) getIntent().getSerializableExtra("detailEvent");
        eventTime = getIntent().getStringExtra("eventTime");
    }

    private void setUpObjectImage() {
        // The index must be within obj.images; FileHandler builds the location from the object id
        // and the image filename.
        String imgurl = FileHandler.sharedInstance(this).objectImagePath(obj.object_id, obj.images.get(imageNumber).filename);

        // Allows zooming in up to six times.
        imageView.setMaxScale(6);
        imageView.setImage(ImageSource.uri(imgurl));
    }

    private void setUpEventImage() {
        // Event image names are relative to the app's internal files directory, so "cover.jpg"
        // becomes getFilesDir() + "/cover.jpg".
        String imgurl = getFilesDir() + "/" + eventImage;

        imageView.setMaxScale(6);
        imageView.setImage(ImageSource.uri(imgurl));
    }

    public void closeImage(View v) {
        finish();
    }
}
