/*
 * Builds the rows of a list of museum objects, where each row shows a swipeable gallery of the
 * object's images and current-language videos (or a default picture when there are none), the
 * object name, the HTML description on tablets, and audio controls only when the object has audio.
 * getView reuses rows through a Holder, clears them with prepareForReuse, applies language and
 * device fonts with setLayout, then binds the object's data. The page shown in each gallery comes
 * from the currentImage array, indexed by list position, and page swipes are reported through
 * ViewPagerScrollListener so the caller can store them there. Play state is set from outside and
 * only marks the matching row's play button as selected.
 */
package com.lormerex.museumsiam.Phone.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormerex.museumsiam.Model.LangDetail;
import com.lormerex.museumsiam.Model.Obj;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class EnterMuseumAdapter extends BaseAdapter {

    /**
     * These sizes go to TextView.setTextSize(float), so they are in scaled pixels; names ending in
     * _T are the tablet values.
     */
    private static final int FONTSIZE_TIME = 15;

    private static final int FONTSIZE_OBJECT_NAME_TH = 21;
    private static final int FONTSIZE_OBJECT_DESCRIPTION_TH_T = 21;
    private static final int FONTSIZE_OBJECT_NAME_EN = 15;
    private static final int FONTSIZE_OBJECT_DESCRIPTION_EN_T = 15;

    private static final int FONTSIZE_OBJECT_NAME_TH_T = 24;
    private static final int FONTSIZE_OBJECT_NAME_EN_T = 18;

    /**
     * Font names are asset file paths loaded with Typeface.createFromAsset.
     */
    private static final String FONT_TIME = "Context Reprise Light SSi Light.ttf";

    private static final String FONT_OBJECT_NAME_TH = "thsarabun.ttf";
    private static final String FONT_OBJECT_DESCRIPTION_TH_T = "thsarabun.ttf";
    private static final String FONT_OBJECT_NAME_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_OBJECT_DESCRIPTION_EN_T = "Context Reprise Light SSi Light.ttf";
    /**
     * Page index to show in each object's gallery, indexed by list position; it must be set and
     * hold an entry for every object before a row with images or videos is bound.
     */
    int[] currentImage;
    Context context;
    List<Obj> objects;
    /**
     * Gets (row position, page) when a gallery with more than one page changes page; it must be
     * set before such a gallery is swiped.
     */
    ViewPagerScrollListener listener;
    Boolean playing;
    /**
     * -1 matches no row, so no play button is marked until an index is set.
     */
    int playingIndex;

    public EnterMuseumAdapter(Context context, List<Obj> objects) {
        this.context = context;
        this.objects = objects;
        this.playing = false;
        this.playingIndex = -1;
    }

    /**
     * Replaces the list and clears play state so no row stays marked as playing; it does not
     * notify observers, so the list only redraws after notifyDataSetChanged.
     */
    public void reset(List<Obj> objects, int[] currentImage) {
        this.objects = objects;
        this.playing = false;
        this.playingIndex = -1;
        this.currentImage = currentImage;
    }

    /**
     * Takes effect the next time getView binds that row.
     */
    public void setPlayingIndex(int index) {
        this.playingIndex = index;
    }

    public void setPlaying(Boolean state) {
        this.playing = state;
    }

    public void setListener(ViewPagerScrollListener listener) {
        this.listener = listener;
    }

    public void setCurrentImage(int[] currentImage) {
        this.currentImage = currentImage;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        final Holder holder;
        // A new row is inflated and its views are looked up once and cached in a Holder on the
        // row's tag; recycled rows read the Holder back.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.cell_enter_museum, parent, false);

            holder = new Holder();

            holder.defaultImage = (ImageView) v.findViewById(R.id.defaultImage);
            holder.imageViewPager = (ViewPager) v.findViewById(R.id.imageViewPager);
            holder.imagePageControl = (CirclePageIndicator) v.findViewById(R.id.imagePageControl);


            holder.progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
            holder.progressView = (LinearLayout) v.findViewById(R.id.progressView);
            holder.timeTextView = (TextView) v.findViewById(R.id.timeTextView);
            holder.playButton = (ImageButton) v.findViewById(R.id.playButton);
            holder.objectNameTextView = (TextView) v.findViewById(R.id.objectNameTextView);
            holder.objectDescriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);

            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }
        // Clearing comes first so a recycled row keeps nothing from the object it showed before;
        // fonts are then set before the text is bound.
        this.prepareForReuse(holder);
        this.setLayout(holder);

        // LocalizationSystem must return "th" or "en", since only those two pick a LangDetail for
        // the lines below.
        LangDetail detail = null;
        if (LocalizationSystem.getLanguage(this.context).equals("th")) {
            detail = objects.get(position).languages.th;
        } else if (LocalizationSystem.getLanguage(this.context).equals("en")) {
            detail = objects.get(position).languages.en;

        }

        // The gallery has one page per image plus one per video, e.g. 2 images and 1 video give 3
        // pages; a new ImagePagerAdapter is made on each bind and setCurrentItem restores the page
        // stored for this row.
        if (objects.get(position).images.size() + detail.videos.size() > 0) {
            ViewPager imageViewPager = holder.imageViewPager;
            ImagePagerAdapter imageAdapter = new ImagePagerAdapter(context, objects.get(position));
            imageViewPager.setAdapter(imageAdapter);
            imageViewPager.setCurrentItem(currentImage[position]);
            imageViewPager.setVisibility(View.VISIBLE);
            holder.defaultImage.setVisibility(View.INVISIBLE);
        } else {
            holder.defaultImage.setVisibility(View.VISIBLE);
            holder.imageViewPager.setVisibility(View.INVISIBLE);
        }
        //If image >1
        if (objects.get(position).images.size() + detail.videos.size() <= 1) {
            // A single page, e.g. one image and no videos, hides the indicator, which keeps the
            // null listener that prepareForReuse set.
            holder.imagePageControl.setVisibility(View.INVISIBLE);
        } else {
            holder.imagePageControl.setVisibility(View.VISIBLE);
            holder.imagePageControl.setViewPager(holder.imageViewPager);
            holder.imagePageControl.setExtraSpace(8);
            holder.imagePageControl.notifyDataSetChanged();
            holder.imagePageControl.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int page, float positionoffset, int offsetpixel) {

                }

                @Override
                public void onPageSelected(int page) {

                    // position is the row captured when this listener was made; prepareForReuse
                    // removes it so a recycled row cannot report under its old position.
                    listener.onPageChanged(position, page);

                }
            });
        }

        holder.objectNameTextView.setText(detail.name);
        // On phones the description text is not set here.
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            holder.objectDescriptionTextView.setText(Html.fromHtml(detail.description));
        }

        // Without audio the controls are hidden; phones hide the whole progressView, tablets only
        // the progress bar.
        if (detail.audios == null || detail.audios.size() == 0) {
            holder.playButton.setVisibility(View.INVISIBLE);
            holder.timeTextView.setVisibility(View.INVISIBLE);
            if (!context.getResources().getBoolean(R.bool.isTablet)) {
                holder.progressView.setVisibility(View.INVISIBLE);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.timeTextView.setVisibility(View.VISIBLE);
            if (!context.getResources().getBoolean(R.bool.isTablet)) {
                holder.progressView.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        // Only the selected state is set here; prepareForReuse already cleared it for every other
        // row.
        if (playing && (position == playingIndex)) {
            holder.playButton.setSelected(true);
        }

        return v;
    }

    /**
     * Each call loads the typefaces from assets again; setLineSpacing adds 6 to Thai lines and 4
     * to English ones with a multiplier of 1. For any other language only the time font is set and
     * the name and description keep their old fonts.
     */
    public void setLayout(Holder holder) {
        if (LocalizationSystem.getLanguage(context).equals("th")) {
            Typeface objectFont = Typeface.createFromAsset(context.getAssets(), FONT_OBJECT_NAME_TH);
            holder.objectNameTextView.setTypeface(objectFont);
            holder.objectNameTextView.setLineSpacing(6, 1);
            if (context.getResources().getBoolean(R.bool.isTablet)) {
                holder.objectNameTextView.setTextSize(FONTSIZE_OBJECT_NAME_TH_T);
                Typeface objectDFont = Typeface.createFromAsset(context.getAssets(), FONT_OBJECT_DESCRIPTION_TH_T);
                holder.objectDescriptionTextView.setTypeface(objectDFont);
                holder.objectDescriptionTextView.setTextSize(FONTSIZE_OBJECT_DESCRIPTION_TH_T);
                holder.objectDescriptionTextView.setLineSpacing(6, 1);
            } else {
                holder.objectNameTextView.setTextSize(FONTSIZE_OBJECT_NAME_TH);
            }
        } else if (LocalizationSystem.getLanguage(context).equals("en")) {
            Typeface objectFont = Typeface.createFromAsset(context.getAssets(), FONT_OBJECT_NAME_EN);
            holder.objectNameTextView.setTypeface(objectFont);
            holder.objectNameTextView.setLineSpacing(4, 1);
            if (context.getResources().getBoolean(R.bool.isTablet)) {
                holder.objectNameTextView.setTextSize(FONTSIZE_OBJECT_NAME_EN_T);
                Typeface objectDFont = Typeface.createFromAsset(context.getAssets(), FONT_OBJECT_DESCRIPTION_EN_T);
                holder.objectDescriptionTextView.setTypeface(objectDFont);
                holder.objectDescriptionTextView.setTextSize(FONTSIZE_OBJECT_DESCRIPTION_EN_T);
                holder.objectDescriptionTextView.setLineSpacing(4, 1);
            } else {
                holder.objectNameTextView.setTextSize(FONTSIZE_OBJECT_NAME_EN);
            }
        }
        Typeface tFont = Typeface.createFromAsset(context.getAssets(), FONT_TIME);
        holder.timeTextView.setTypeface(tFont);
        holder.timeTextView.setTextSize(FONTSIZE_TIME);
    }

    /**
     * Puts the row back to an idle audio state: play unselected, progress 0, time "00.00", and on
     * phones progressView shrunk to width 0; it also detaches the page indicator's listener so an
     * old row position is not reported.
     */
    public void prepareForReuse(Holder holder) {
        holder.playButton.setSelected(false);

        holder.progressBar.setProgress(0);
        if (!context.getResources().getBoolean(R.bool.isTablet)) {
            holder.progressView.getLayoutParams().width = 0;
        }

        holder.timeTextView.setText("00.00");

        holder.imagePageControl.setOnPageChangeListener(null);
    }

    /**
     * Implemented by the caller to learn which page each object's gallery is on, e.g. to keep
     * currentImage up to date.
     */
    public static interface ViewPagerScrollListener {
        public void onPageChanged(int objectIndex, int position);
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    private static class Holder {
        public TextView timeTextView;
        public ImageButton playButton;
        public TextView objectNameTextView;
        public TextView objectDescriptionTextView;
        public ImageView defaultImage;
        public LinearLayout progressView;
        public ProgressBar progressBar;
        public CirclePageIndicator imagePageControl;
        public ViewPager imageViewPager;

        public Holder() {

        }
    }
}
