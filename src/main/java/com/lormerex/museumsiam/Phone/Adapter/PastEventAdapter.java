/*
 * Builds the rows of a list of past events, each with a cover image, the name, the HTML
 * description and a start-to-end date range. getView reuses rows through a Holder, clears the
 * image with prepareForReuse, applies fonts chosen by device type and language with setLayout,
 * then binds the event's current-language details. Dates are parsed with the server format from
 * resources and, for Thai, moved forward 543 years before being written as dd/MM/yyyy.
 */
package com.lormerex.museumsiam.Phone.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormerex.museumsiam.Model.Event;
import com.lormerex.museumsiam.Model.LangDetail;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PastEventAdapter extends BaseAdapter {

    /**
     * Sizes go to TextView.setTextSize(float), so they are scaled pixels; names ending in _T are
     * tablet values, and the English fonts use the same asset files as the Thai ones.
     */
    private static final int FONTSIZE_NAME_TH = 22;
    private static final int FONTSIZE_NAME_TH_T = 24;
    private static final String FONT_NAME_TH = "thsarabun.ttf";
    private static final int FONTSIZE_DATE_TH = 18;
    private static final int FONTSIZE_DATE_TH_T = 20;
    private static final String FONT_DATE_TH = "thsarabun_italic.ttf";
    private static final int FONTSIZE_DESCRIPTION_TH = 18;
    private static final int FONTSIZE_DESCRIPTION_TH_T = 20;
    private static final String FONT_DESCRIPTION_TH = "thsarabun.ttf";
    private static final int FONTSIZE_NAME_EN = 22;
    private static final int FONTSIZE_NAME_EN_T = 22;
    private static final String FONT_NAME_EN = "thsarabun.ttf";
    private static final int FONTSIZE_DATE_EN = 18;
    private static final int FONTSIZE_DATE_EN_T = 20;
    private static final String FONT_DATE_EN = "thsarabun_italic.ttf";
    private static final int FONTSIZE_DESCRIPTION_EN = 18;
    private static final int FONTSIZE_DESCRIPTION_EN_T = 20;
    private static final String FONT_DESCRIPTION_EN = "thsarabun.ttf";
    Context context;
    List<Event> events;
    int screenWidth;

    public PastEventAdapter(Context context, List<Event> events, int screenWidth) {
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
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder;
        // A new row is inflated and its views are cached in a Holder on the tag; recycled rows
        // read it back.
        if (v == null) {

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.cell_event_past, parent, false);

            holder = new Holder();

            holder.imageView = (ImageView) v.findViewById(R.id.imageView);
            holder.eventNameTextView = (TextView) v.findViewById(R.id.eventNameTextView);
            holder.dateTextView = (TextView) v.findViewById(R.id.dateTextView);
            holder.descriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);

            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        // The old cover is cleared before fonts and new data are applied to a recycled row.
        this.prepareForReuse(holder);

        this.setLayout(holder);

        Event event = this.events.get(position);

        // LocalizationSystem must return "th" or "en", since only those two pick a LangDetail for
        // the name and description below.
        LangDetail detail = null;
        if (LocalizationSystem.getLanguage(this.context).equals("th")) {
            detail = event.languages.th;
        } else if (LocalizationSystem.getLanguage(this.context).equals("en")) {
            detail = event.languages.en;

        }

        // A null or empty cover shows the bundled default image; otherwise the cover string is
        // passed to ImageLoader as the image URI.
        if (event.cover == null || event.cover.equals("")) {

            holder.imageView.setImageResource(R.drawable.default_image);
        } else { // Has Image
            ImageLoader.getInstance().displayImage(event.cover, holder.imageView);

        }

        holder.eventNameTextView.setText(detail.name);
        holder.descriptionTextView.setText(Html.fromHtml(detail.description));


        try {
            // Both times are parsed with the server format from resources; if either fails, the
            // date text is cleared, so a recycled row shows no earlier date.
            SimpleDateFormat formatter = new SimpleDateFormat(this.context.getResources().getString(R.string.server_date_format));
            Date start_date = formatter.parse(event.start_time);
            Date end_date = formatter.parse(event.end_time);

            // Thai dates add 543 years, e.g. 1 March 2015 becomes 01/03/2558; one Calendar in the
            // default time zone shifts both dates in turn.
            if (LocalizationSystem.getLanguage(this.context).equals("th")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(start_date);
                cal.add(Calendar.YEAR, 543);
                start_date = cal.getTime();
                cal.setTime(end_date);
                cal.add(Calendar.YEAR, 543);
                end_date = cal.getTime();
            }

            // Output is day/month/year, e.g. "01/03/2015 - 05/03/2015" in English.
            SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy");

            String startString = formatter2.format(start_date);
            String endString = formatter2.format(end_date);

            holder.dateTextView.setText(startString + " - " + endString);

        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateTextView.setText("");
        }

        return v;
    }

    /**
     * Clears the previous cover so a recycled row shows no old image while the new one loads.
     */
    private void prepareForReuse(Holder holder) {

        holder.imageView.setImageBitmap(null);


    }

    /**
     * Picks sizes by R.bool.isTablet and then fonts and sizes by language; each call loads three
     * typefaces from assets, and for any language other than "th" or "en" the row keeps its
     * earlier fonts.
     */
    private void setLayout(Holder holder) {

        if (this.context.getResources().getBoolean(R.bool.isTablet)) {
            // Tablet
            if (LocalizationSystem.getLanguage(this.context).equals("th")) {
                Typeface font = Typeface.createFromAsset(this.context.getAssets(), FONT_NAME_TH);
                holder.eventNameTextView.setTypeface(font);
                holder.eventNameTextView.setTextSize(FONTSIZE_NAME_TH_T);

                font = Typeface.createFromAsset(this.context.getAssets(), FONT_DATE_TH);
                holder.dateTextView.setTypeface(font);
                holder.dateTextView.setTextSize(FONTSIZE_DATE_TH_T);

                font = Typeface.createFromAsset(this.context.getAssets(), FONT_DESCRIPTION_TH);
                holder.descriptionTextView.setTypeface(font);
                holder.descriptionTextView.setTextSize(FONTSIZE_DESCRIPTION_TH_T);
            } else if (LocalizationSystem.getLanguage(this.context).equals("en")) {
                Typeface font = Typeface.createFromAsset(this.context.getAssets(), FONT_NAME_EN);
                holder.eventNameTextView.setTypeface(font);
                holder.eventNameTextView.setTextSize(FONTSIZE_NAME_EN_T);

                font = Typeface.createFromAsset(this.context.getAssets(), FONT_DATE_EN);
                holder.dateTextView.setTypeface(font);
                holder.dateTextView.setTextSize(FONTSIZE_DATE_EN_T);

                font = Typeface.createFromAsset(this.context.getAssets(), FONT_DESCRIPTION_EN);
                holder.descriptionTextView.setTypeface(font);
                holder.descriptionTextView.setTextSize(FONTSIZE_DESCRIPTION_EN_T);
            }
        } else {
            // Phone
            if (LocalizationSystem.getLanguage(this.context).equals("th")) {
                Typeface font = Typeface.createFromAsset(this.context.getAssets(), FONT_NAME_TH);
                holder.eventNameTextView.setTypeface(font);
                holder.eventNameTextView.setTextSize(FONTSIZE_NAME_TH);

                font = Typeface.createFromAsset(this.context.getAssets(), FONT_DATE_TH);
                holder.dateTextView.setTypeface(font);
                holder.dateTextView.setTextSize(FONTSIZE_DATE_TH);

                font = Typeface.createFromAsset(this.context.getAssets(), FONT_DESCRIPTION_TH);
                holder.descriptionTextView.setTypeface(font);
                holder.descriptionTextView.setTextSize(FONTSIZE_DESCRIPTION_TH);
            } else if (LocalizationSystem.getLanguage(this.context).equals("en")) {
                Typeface font = Typeface.createFromAsset(this.context.getAssets(), FONT_NAME_EN);
                holder.eventNameTextView.setTypeface(font);
                holder.eventNameTextView.setTextSize(FONTSIZE_NAME_EN);

                font = Typeface.createFromAsset(this.context.getAssets(), FONT_DATE_EN);
                holder.dateTextView.setTypeface(font);
                holder.dateTextView.setTextSize(FONTSIZE_DATE_EN);

                font = Typeface.createFromAsset(this.context.getAssets(), FONT_DESCRIPTION_EN);
                holder.descriptionTextView.setTypeface(font);
                holder.descriptionTextView.setTextSize(FONTSIZE_DESCRIPTION_EN);
            }
        }
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    private static class Holder {

        public ImageView imageView;
        public TextView eventNameTextView;
        public TextView dateTextView;
        public TextView descriptionTextView;

    }

}
