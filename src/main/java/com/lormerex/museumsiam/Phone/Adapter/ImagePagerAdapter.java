/*
 * Pages through a single object's media, first its images and then the videos of the
 * current-language detail. instantiateItem inflates a page layout for each position and either
 * loads an image from a file URI with Universal Image Loader or sets up the page through
 * VideoTask, which loads an embed page into a WebView. A tap on a video page's cover goes to
 * videoClick, which opens the video with an ACTION_VIEW intent and logs an analytics event. Each
 * page's view is also the key object the pager keeps for it.
 */
package com.lormerex.museumsiam.Phone.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Model.LangDetail;
import com.lormerex.museumsiam.Model.Obj;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

public class ImagePagerAdapter extends PagerAdapter {

    Obj obj;
    /**
     * Chosen by language in the constructor; it stays null for languages other than "th" and "en",
     * and getCount needs it.
     */
    LangDetail detail;
    Context context;

    public ImagePagerAdapter(Context context, Obj obj) {
        this.context = context;
        this.obj = obj;

        if (LocalizationSystem.getLanguage(this.context).equals("th")) {
            detail = obj.languages.th;
        } else if (LocalizationSystem.getLanguage(this.context).equals("en")) {
            detail = obj.languages.en;
        }

    }

    @Override
    public int getCount() {
        // Images come first, e.g. 3 images and 2 videos give 5 pages, positions 0 to 2 images and
        // 3 and 4 videos.
        return this.obj.images.size() + detail.videos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == obj;
    }

    @Override
    public Object instantiateItem(View container, final int position) {
        // Inflated without a parent; it is added to the pager at the end of this method.
        final RelativeLayout page = (RelativeLayout) ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_image, null);
        if (position < this.obj.images.size()) {// is image
            String imgurl = FileHandler.sharedInstance(this.context).objectImageUri(this.obj.object_id, this.obj.images.get(position).filename);
            ImageView image = (ImageView) page.findViewById(R.id.image);

            ImageLoader.getInstance().displayImage(imgurl, image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                // Only a completed load shows the image and hides the video views; a failed or
                // cancelled load leaves the layout's own visibility.
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    page.findViewById(R.id.image).setVisibility(View.VISIBLE);
                    page.findViewById(R.id.webView).setVisibility(View.INVISIBLE);
                    page.findViewById(R.id.video_icon).setVisibility(View.INVISIBLE);
                    page.findViewById(R.id.webViewCover).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

        } else {//is video
            try {
                // Video index is the position minus the image count, e.g. position 4 with 3 images
                // is video 1.
                VideoTask v = new VideoTask(page, position - this.obj.images.size());
                v.init();
            } catch (IOException e) {
                // On failure the page is still added to the pager, with the views VideoTask
                // already hid.
                e.printStackTrace();
            }
        }

        ((ViewPager) container).addView(page);
        return page;

    }

    /**
     * Removes the page view that instantiateItem returned for this position.
     */
    @Override
    public void destroyItem(View container, int position, Object obj) {
        ((ViewPager) container).removeView((View) obj);
    }

    /**
     * Builds a watch URL from the video id and starts a viewer activity for it, then records the
     * view for this object and video in analytics.
     */
    public void videoClick(String vid) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + vid));
        intent.putExtra("force_fullscreen", true);
        this.context.startActivity(intent);

        GAHandler.sharedInstance(this.context).objectViewVideo(this.obj.object_id, vid);
    }

    /**
     * Constructor shows the image and hides the video views; doInBackground decodes the file of
     * image `position` off the main thread and onPostExecute shows it, or clears the image if
     * decoding returned null.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Bitmap> {

        WebView video;
        ImageView image, videoIcon;
        RelativeLayout layout;
        int position;

        public BackgroundTask(RelativeLayout layout, int position) {
            this.layout = layout;
            this.position = position;
            image = (ImageView) layout.findViewById(R.id.image);
            video = (WebView) layout.findViewById(R.id.webView);
            videoIcon = (ImageView) layout.findViewById(R.id.video_icon);

            image.setVisibility(View.VISIBLE);
            video.setVisibility(View.INVISIBLE);
            videoIcon.setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.webViewCover).setVisibility(View.INVISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            String imgurl = FileHandler.sharedInstance(ImagePagerAdapter.this.context).objectImagePath(obj.object_id, obj.images.get(position).filename);
            return BitmapFactory.decodeFile(imgurl);
        }

        protected void onPostExecute(Bitmap bp) {
            image.setImageBitmap(bp);


        }

    }

    /**
     * Sets up one video page: all views start hidden and the WebView and its cover are shown only
     * after the embed page loads without error.
     */
    private class VideoTask {

        RelativeLayout layout;
        int position;
        ImageView image;
        final WebView video;
        final LinearLayout videoCover;

        public VideoTask(RelativeLayout layout, int position) {
            this.layout = layout;
            this.position = position;

            image = (ImageView) layout.findViewById(R.id.image);
            video = (WebView) layout.findViewById(R.id.webView);
            videoCover = (LinearLayout) layout.findViewById(R.id.webViewCover);

            image.setVisibility(View.INVISIBLE);
            video.setVisibility(View.INVISIBLE);
            videoCover.setVisibility(View.INVISIBLE);

            // Consuming every touch keeps the WebView from taking taps, so clicks reach the cover
            // instead.
            video.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        public void init() throws IOException {
            // The R.string.youtube resource is a format string filled with the video id.
            String embedUrl = String.format(context.getString(R.string.youtube), detail.videos.get(position).vid);
            video.getSettings().setJavaScriptEnabled(true);
            video.setWebChromeClient(new WebChromeClient());

            video.loadUrl(embedUrl);
            video.setWebViewClient(new WebViewClient() {
                // Once any load error is reported the flag stays false, so the video stays hidden
                // even if a later page finishes.
                boolean noLoadError = true;

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (noLoadError) {
                        video.setVisibility(View.VISIBLE);
                        videoCover.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    noLoadError = false;
                }
            });

            // A click on the cover opens the same video through videoClick.
            layout.findViewById(R.id.webViewCover).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ImagePagerAdapter.this.videoClick(detail.videos.get(position).vid);
                }
            });
        }

    }
}
