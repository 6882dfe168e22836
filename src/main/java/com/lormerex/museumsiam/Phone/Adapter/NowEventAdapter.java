/*
 * Fills the list rows for current events from a list of Event. Each row shows the event's name in
 * the current language, using that language's font and size, and its cover image. The cover spans
 * screenWidth, and its height is computed from either the default image's intrinsic size or the
 * event's stated cover size. Rows are recycled through a Holder kept in the view's tag.
 */
package com.lormerex.museumsiam.Phone.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormerex.museumsiam.Model.Event;
import com.lormerex.museumsiam.Model.LangDetail;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.FocalUtil;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * List adapter for current events: the cover at the list's full width, its height kept to the
 * cover's proportions, and the localized name.
 */
public class NowEventAdapter extends BaseAdapter {

    private static final int FONTSIZE_NAME_TH = 24;
    private static final int FONTSIZE_NAME_EN = 22;
    private static final String FONT_NAME_TH = "thsarabun.ttf";
    private static final String FONT_NAME_EN = "Context Reprise Light SSi Light.ttf";

    Context context;
    List<Event> events;
    int screenWidth;

    public NowEventAdapter(Context context, List<Event> events, int screenWidth) {
        this.context = context;
        this.events = events;
        this.screenWidth = screenWidth;
    }

    @Override
    public int getCount() {
        return this.events.size();
    }

    @Override
    public Object getItem(int position) {
        return this.events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just row positions, so they do not follow an event when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder;
        // A new row is inflated only when there is no recycled view to reuse; its child views are
        // looked up once and kept in the Holder.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.cell_event_now, parent, false);

            holder = new Holder();
            holder.imageView = (ImageView) v.findViewById(R.id.imageView);
            holder.eventNameTextView = (TextView) v.findViewById(R.id.eventNameTextView);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        Event event = this.events.get(position);

        LangDetail detail = null;
        Typeface font = null;
        // Chooses both the language details and the font; "th" uses the Thai font at 24 and "en"
        // the other font at 22.
        if (LocalizationSystem.getLanguage(this.context).equals("th")) {
            detail = event.languages.th;
            font = Typeface.createFromAsset(this.context.getAssets(), FONT_NAME_TH);
            // setTextSize with a plain number is in scaled pixels (sp).
            holder.eventNameTextView.setTextSize(FONTSIZE_NAME_TH);
        } else if (LocalizationSystem.getLanguage(this.context).equals("en")) {
            detail = event.languages.en;
            font = Typeface.createFromAsset(this.context.getAssets(), FONT_NAME_EN);
            holder.eventNameTextView.setTextSize(FONTSIZE_NAME_EN);
        }
        holder.eventNameTextView.setTypeface(font);
        holder.eventNameTextView.setText(detail.name);

        // The cover fills the list's width; its height keeps the cover's proportions.
        holder.imageView.setImageBitmap(null);
        // Both a null and an empty cover fall back to the bundled default image.
        if (event.cover == null || event.cover.equals("")) {
            holder.imageView.setImageResource(R.drawable.default_image);
            // The height comes from the default drawable's intrinsic width and height, which are
            // known as soon as it is set.
            holder.imageView.getLayoutParams().height = FocalUtil.newHeight(holder.imageView.getDrawable().getIntrinsicWidth(),
                    holder.imageView.getDrawable().getIntrinsicHeight(), this.screenWidth);
        } else {
            // The height is set from the event's stated cover size before loading starts, so the
            // row has its final height before the image arrives.
            holder.imageView.getLayoutParams().height = FocalUtil.newHeight(event.cover_width, event.cover_height, this.screenWidth);
            ImageLoader.getInstance().displayImage(event.cover, holder.imageView);
        }
        // The width is set in both cases, since a recycled row keeps the layout params from its
        // last use.
        holder.imageView.getLayoutParams().width = this.screenWidth;

        return v;
    }

    /**
     * Holds a row's child views so recycled rows skip findViewById.
     */
    private static class Holder {
        public ImageView imageView;
        public TextView eventNameTextView;
    }
}
