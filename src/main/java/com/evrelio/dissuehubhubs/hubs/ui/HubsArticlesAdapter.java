/*
 * Feeds a grid of hub items, building one cell per item with a layout chosen by the item's content
 * type and routing taps on a cell to the article screen. The constructor and update store the list
 * and category, and attach a shared tap listener to the grid. getView cancels image work on a
 * recycled cell, then dispatches to a layout method that either reuses the cell or inflates a new
 * one and tags it with a ViewHolder. getView then applies fonts once per holder and either starts
 * the image load or writes an HTML summary. The ViewHolder tag is the shared state: the tap
 * listener reads its article, and the next getView reads its content type to decide whether the
 * cell can be reused.
 */
package com.evrelio.dissuehubhubs.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsArticle;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps its own reference to the item list alongside the one given to ArrayAdapter. getCount and
 * getView read only this field, so after update the grid follows the new list even though the
 * superclass still holds the list from construction.
 */
public class HubsArticlesAdapter extends ArrayAdapter<HubsArticle> {


    /**
     * The cast from GridView means any grid passed in must be a NonScrollableGridView, or the
     * constructor and update throw ClassCastException.
     */
    private NonScrollableGridView containerGrid;
    private LayoutInflater inflater;
    /**
     * Stored by reference, not copied, so the caller's later changes to the same list appear on
     * the next redraw.
     */
    private ArrayList<HubsArticle> articles;
    /**
     * Built once in the constructor and reattached in update, so every grid handed to this adapter
     * gets the same listener.
     */
    private final AdapterView.OnItemClickListener clickListener;
    /**
     * Its title is the header text on no-image article cells and no-image alert cells.
     */
    private HubsCategory category;

    /**
     * Stores the list and category, builds the tap listener and attaches it to the grid, and
     * fetches the inflater that every layout method uses to create cells.
     */
    public HubsArticlesAdapter(Context mContext, ArrayList<HubsArticle> articles, GridView gridView, HubsCategory cat) {
        super(mContext, R.id.hubs_article_grid, articles);

        this.articles = articles;
        this.category = cat;

        // On a tap the cell's tag is cast to ViewHolder and its article is passed to the hub
        // article fragment held by AppDetails. This relies on getView tagging every cell it
        // returns with a holder whose article is set.
        clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d("cell", "tap on item with pos: " + position);
                ViewHolder holder = (ViewHolder) v.getTag();
                AppDetails.hubsArticleFragment.loadArticle(holder.article);
            }
        };

        containerGrid = (NonScrollableGridView) gridView;
        containerGrid.setOnItemClickListener(clickListener);
        // Taken from the context's system services once and shared by all layout methods.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps in a new list and category and re-attaches the click listener, in case the grid
     * instance has changed, then redraws. A recycled row's grid may be detached from the window and miss the
     * change notice, so its layout is requested as well.
     */
    public void update(Context mContext, ArrayList<HubsArticle> articles, GridView gridView, int numColumns, HubsCategory cat) {
        this.articles = articles;
        this.category = cat;
        containerGrid = (NonScrollableGridView) gridView;
        containerGrid.setOnItemClickListener(clickListener);
        // The grid then calls getCount and getView again, and both now read the list and category
        // set just above.
        notifyDataSetChanged();
        containerGrid.requestLayout();

    }

    @Override
    public int getCount() {
        // Overridden to count this class's list, which update can replace, rather than the list
        // ArrayAdapter received at construction.
        return articles.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HubsArticle articleForCell = articles.get(position);
        View view = null;


        // Cancel is called on the recycled cell's image view before the dispatch below. It runs
        // whether the layout method later keeps that cell or discards it for a freshly inflated
        // one, and a missing tag or image view is skipped.
        if (convertView != null) {
            ViewHolder holder = ((ViewHolder) convertView.getTag());

            if (holder != null && holder.image != null) {
                holder.image.cancel();
            }
        }

        // Types are matched case-insensitively. "flipbook" and "email" share the general article
        // layout, but each holder stores the item's own type, so a cell built for a "flipbook"
        // item is not reused for an "articles" item. Any unmatched type returns null without
        // building a cell.
        if (articleForCell.contentType.equalsIgnoreCase("articles")) {
            view = layoutForArticles(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("trending")) {
            view = layoutForTrendingArticle(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("twitter")) {
            view = layoutForTwitter(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("facebook")) {
            view = layoutForFacebook(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("vimeo")) {
            view = layoutForVimeo(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("flickr")) {
            view = layoutForFlickr(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("instagram")) {
            view = layoutForInstagram(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("tumblr")) {
            view = layoutForTumblr(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("youtube")) {
            view = layoutForYoutube(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("slideshare")) {
            view = layoutForSlideShare(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("google")) {
            view = layoutForGooglePlus(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("flipbook")) {
            view = layoutForArticles(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("email")) {
            view = layoutForArticles(articleForCell, convertView, parent);
        } else if (articleForCell.contentType.equalsIgnoreCase("google-alerts")) {
            view = layoutForAlerts(articleForCell, convertView, parent);
        } else {
            return null;
        }
        // Each layout method sets a ViewHolder as the tag of the cell it returns, so this cast
        // succeeds for every cell that reaches here.
        final ViewHolder holder = ((ViewHolder) view.getTag());
        // Every layout method assigns holder.article; this only catches one that does not.
        if (holder.article == null) {
            holder.article = articleForCell;
        }
        // The flag lives on the holder, so fonts are applied once per holder. A cell that a layout
        // method re-inflates gets a new holder with the flag false and is styled again.
        if (!holder.fontsSet) {
            holder.fontsSet = true;
            AppDetails.setFont(holder.articleSummary, "Arimo-Regular");
            AppDetails.setFont(holder.articleTitle, "Arimo-Regular");
            AppDetails.setFont(holder.articleUrl, "Roboto-Regular");
            AppDetails.setFont(holder.header, "Roboto-Black");
        }

        try {
            // The image path runs only when the holder has an image view and the item has an image
            // URI whose text is not the word "null" in any case. For example, a URI printing as
            // "NULL" takes the summary path instead.
            if (holder.image != null && holder.article != null && holder.article.getImageURI() != null && !holder.article.getImageURI().toString().equalsIgnoreCase("null")) {
                holder.image.setVisibility(View.VISIBLE);
                // The loading drawable is set only while the view has no image yet, so a reused
                // cell that already shows an image does not get the placeholder.
                if (holder.image.imageSet() == false) {
                    holder.image.setPlaceholderImage(R.drawable.loading);
                }
                holder.image.setImageUrl(holder.article.getImageURI().toString(), false, holder.article.getTitle());
            } else if (holder != null && holder.article != null) {

                try {
                    if (holder.articleSummary != null && holder.article.getSummary() != null && !holder.article.getSummary().equalsIgnoreCase("")) {

                        holder.articleSummary.setText(Html.fromHtml(holder.article.getSummary()));
                    } else if (holder.articleSummary != null) {
                        holder.articleSummary.setText(Html.fromHtml(holder.article.getTitle()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Chooses between the image and no-image general layouts by whether the item has an image URI.
     * A recycled cell is kept only if its type matches and it has the matching image view. The
     * output date patterns below use the device's default locale, which the annotation
     * acknowledges.
     */
    @SuppressLint("SimpleDateFormat")
    private View layoutForArticles(HubsArticle article, View cell, ViewGroup parent) {

        ViewHolder holder;
        if (article.getImageURI() != null) {
            if (cell == null) {
                cell = inflater.inflate(R.layout.hubscell_general, parent, false);
                holder = new ViewHolder();
                holder.contentType = article.contentType;
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.general_article_title);
                holder.articleUrl = (TextView) cell.findViewById(R.id.general_article_url);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.general_article_image);
            } else {
                holder = (ViewHolder) cell.getTag();
                // A recycled cell is discarded when its stored type differs, or when it lacks an
                // image view, meaning it was built from the no-image layout.
                if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
                    cell = inflater.inflate(R.layout.hubscell_general, parent, false);
                    holder = new ViewHolder();
                    holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_image_line);
                    holder.articleTitle = (TextView) cell.findViewById(R.id.general_article_title);
                    holder.articleUrl = (TextView) cell.findViewById(R.id.general_article_url);
                    holder.image = (HubsWebImageView) cell.findViewById(R.id.general_article_image);
                    holder.contentType = article.contentType;
                }
            }
        } else {
            if (cell == null) {
                cell = inflater.inflate(R.layout.hubscell_general_noimage, parent, false);
                holder = new ViewHolder();
                holder.contentType = article.contentType;
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_noimage_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.general_noimage_article_title);
                holder.articleSummary = (TextView) cell.findViewById(R.id.general_noimage_summary);
                holder.articleUrl = (TextView) cell.findViewById(R.id.general_noimage_article_url);
                holder.header = (TextView) cell.findViewById(R.id.general_noimage_header);
            } else {
                holder = (ViewHolder) cell.getTag();
                // The reverse of the image case: a recycled cell that has an image view came from
                // the image layout and is discarded here.
                if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
                    cell = inflater.inflate(R.layout.hubscell_general_noimage, parent, false);
                    holder = new ViewHolder();
                    holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_noimage_image_line);
                    holder.articleTitle = (TextView) cell.findViewById(R.id.general_noimage_article_title);
                    holder.articleSummary = (TextView) cell.findViewById(R.id.general_noimage_summary);
                    holder.articleUrl = (TextView) cell.findViewById(R.id.general_noimage_article_url);
                    holder.header = (TextView) cell.findViewById(R.id.general_noimage_header);
                    holder.contentType = article.contentType;
                }
            }

        }
        // The item's color tints the line strip, and in the no-image variant it also colors the
        // header text below.
        holder.articleLine.setBackgroundColor(article.getColor());

        holder.articleTitle.setText(article.getTitle());
        // Only the no-image variant binds a header, so the image variant skips this block.
        if (holder.header != null) {
            holder.header.setText(category.getTitle());
            holder.header.setTextColor(article.getColor());
        }

        // Plain text here; getView may replace it with HTML-rendered text when the item has no
        // usable image URI.
        if (holder.articleSummary != null) {
            holder.articleSummary.setText(article.getSummary());
        }

        try {
            // Reformat the article date for display
            String d = article.getDate().replace("th ", " ");
            Date date;
            String day;
            // Example: "Tuesday 14th August 2012" becomes "Tuesday 14 August 2012", parses with
            // the English pattern, and is printed as "August 14th 2012" on a tablet or "Aug 14th
            // 2012" on a phone. The same "th " suffix is appended whatever the day number.
            SimpleDateFormat format = new SimpleDateFormat("EEEE dd MMMM yyyy",
                    Locale.ENGLISH);
            date = format.parse(d);
            if (AppDetails.isTablet) {
                format = new SimpleDateFormat("MMMM d");
                day = format.format(date);
            } else {
                format = new SimpleDateFormat("MMM d");
                day = format.format(date);
            }
            day = day + "th ";
            format = new SimpleDateFormat("yyyy");
            day = day + format.format(date);
            holder.articleUrl.setText(day);
        } catch (ParseException e) {
            holder.articleUrl.setText(article.getDate());
        }
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * A single layout with title, date and image. A recycled cell is kept whenever its stored type
     * is "trending" in any case, and the image itself is loaded later in getView.
     */
    private View layoutForTrendingArticle(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_trending, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            holder.articleLine = (LinearLayout) cell.findViewById(R.id.trend_image_line);
            holder.articleTitle = (TextView) cell.findViewById(R.id.trend_article_title);
            holder.articleUrl = (TextView) cell.findViewById(R.id.trend_article_url);
            holder.image = (HubsWebImageView) cell.findViewById(R.id.trend_article_image);
        } else {
            holder = (ViewHolder) cell.getTag();
            if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
                cell = inflater.inflate(R.layout.hubscell_trending, parent, false);
                holder = new ViewHolder();
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.trend_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.trend_article_title);
                holder.articleUrl = (TextView) cell.findViewById(R.id.trend_article_url);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.trend_article_image);
                holder.contentType = article.contentType;
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        holder.articleTitle.setText(article.getTitle());

        // The trending date is shown as received, with no reformatting.
        holder.articleUrl.setText(article.getDate());
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * Builds a tweet cell with no image view, so getView always takes the summary path for it and
     * replaces the summary set here.
     */
    private View layoutForTwitter(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;

        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_twitter, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            holder.articleLine = (LinearLayout) cell.findViewById(R.id.twitter_image_line);
            holder.articleUrl = (TextView) cell.findViewById(R.id.twitter_article_date);
            holder.articleSummary = (TextView) cell.findViewById(R.id.twitter_summary);
            holder.header = (TextView) cell.findViewById(R.id.twitter_header);
        } else {
            holder = (ViewHolder) cell.getTag();
            // Besides a type mismatch, a recycled holder that has an image view came from another
            // layout and forces a fresh inflate.
            if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder == null || holder.image != null) {
                cell = inflater.inflate(R.layout.hubscell_twitter, parent, false);
                holder = new ViewHolder();
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.twitter_image_line);
                holder.articleUrl = (TextView) cell.findViewById(R.id.twitter_article_date);
                holder.articleSummary = (TextView) cell.findViewById(R.id.twitter_summary);
                holder.header = (TextView) cell.findViewById(R.id.twitter_header);
                holder.contentType = article.contentType;
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        if (holder.header != null) {
            holder.header.setTextColor(article.getColor());
            // The header shows the username with an "@" prefix in the item's color, for example
            // "@newsdesk".
            holder.header.setText("@" + article.username);
        }
        // The summary is wrapped in a div before HTML rendering. getView later overwrites this
        // text because tweet cells have no image view.
        String summary = "<div>" + article.getSummary() + "</div>";
        holder.articleSummary.setText(Html.fromHtml(summary));

        if (holder.articleUrl != null) {
            try {
                // Reformat the article date (text before " at") for display
                String d = article.getDate();
                // The date should contain " at", as in "Monday 14th May 2012 at 10:30", which
                // becomes "Monday 14 May 2012". Without " at", substring throws and the handler
                // below shows the date as received.
                d = d.substring(0, d.indexOf(" at")).replace("th ", " ");
                Date date;
                String day;
                SimpleDateFormat format = new SimpleDateFormat("EEEE dd MMMM yyyy",
                        Locale.ENGLISH);
                date = format.parse(d);
                if (AppDetails.isTablet) {
                    format = new SimpleDateFormat("MMMM d");
                    day = format.format(date);
                } else {
                    format = new SimpleDateFormat("MMM d");
                    day = format.format(date);
                }
                // Continuing the example in the comment above, the parsed date prints as "May 14th
                // 2012" on a phone.
                day = day + "th ";
                format = new SimpleDateFormat("yyyy");
                day = day + format.format(date);
                holder.articleUrl.setText(day);
            } catch (Exception e) {
                holder.articleUrl.setText(article.getDate());
            }
        }

        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * Uses the no-image layout when the image URI is null or its text lacks "http", and the image
     * layout otherwise. For example, a URI printing as "/pic.jpg" gets the no-image cell.
     */
    private View layoutForFacebook(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (article.getImageURI() == null || !article.getImageURI().toString().contains("http")) {
            if (cell == null) {
                cell = inflater.inflate(R.layout.hubscell_facebook, parent, false);
                holder = new ViewHolder();
                holder.contentType = article.contentType;
                holder.articleTitle = (TextView) cell.findViewById(R.id.facebook_noimage_article_title);
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.facebook_noimage_image_line);
                holder.articleSummary = (TextView) cell.findViewById(R.id.facebook_noimage_summary);
                holder.articleUrl = (TextView) cell.findViewById(R.id.facebook_noimage_article_url);
                holder.header = (TextView) cell.findViewById(R.id.facebook_noimage_header);
            } else {
                holder = (ViewHolder) cell.getTag();
                // The null check comes first, so a recycled cell without a holder is replaced
                // rather than dereferenced. Otherwise the same type and image-view rules as the
                // general cell apply.
                if (holder == null || !holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
                    cell = inflater.inflate(R.layout.hubscell_facebook, parent, false);
                    holder = new ViewHolder();
                    holder.contentType = article.contentType;
                    holder.articleTitle = (TextView) cell.findViewById(R.id.facebook_noimage_article_title);
                    holder.articleLine = (LinearLayout) cell.findViewById(R.id.facebook_noimage_image_line);
                    holder.articleSummary = (TextView) cell.findViewById(R.id.facebook_noimage_summary);
                    holder.articleUrl = (TextView) cell.findViewById(R.id.facebook_noimage_article_url);
                    holder.header = (TextView) cell.findViewById(R.id.facebook_noimage_header);
                }
            }
        } else {
            if (cell == null) {
                cell = inflater.inflate(R.layout.hubscell_facebook_with_image, parent, false);
                holder = new ViewHolder();
                holder.contentType = article.contentType;
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.facebook_with_image_image_line);
                // In the image variant the summary is shown in the title view, and no title, date
                // or header views are bound. The null checks further down therefore skip those
                // blocks.
                holder.articleSummary = (TextView) cell.findViewById(R.id.facebook_with_image_article_title);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.facebook_with_image_article_image);
            } else {
                holder = (ViewHolder) cell.getTag();
                if (holder == null || !holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
                    cell = inflater.inflate(R.layout.hubscell_facebook_with_image, parent, false);
                    holder = new ViewHolder();
                    holder.articleLine = (LinearLayout) cell.findViewById(R.id.facebook_with_image_image_line);
                    holder.articleSummary = (TextView) cell.findViewById(R.id.facebook_with_image_article_title);
                    holder.image = (HubsWebImageView) cell.findViewById(R.id.facebook_with_image_article_image);
                    holder.contentType = article.contentType;
                }
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        if (holder.articleTitle != null) {
            // Matching uses contains, so a type like "mobile_status_update" also reads "Updated
            // their Status". The status check wins when both phrases appear.
            if (article.type.contains("status_update")) {
                holder.articleTitle.setText("Updated their Status");
            } else if (article.type.contains("shared_story")) {
                holder.articleTitle.setText("Shared a story");
            } else {
                holder.articleTitle.setText("Posted");
            }
        }
        if (holder.header != null) {
            holder.header.setTextColor(article.getColor());
            holder.header.setText(article.username);
        }
        // HTML is rendered only for a non-empty summary; otherwise the trimmed title is shown as
        // plain text.
        if (article.getSummary() != null && !article.getSummary().equalsIgnoreCase("")) {
            String summary = "<html><div>" + article.getSummary() + "</div></html>";
            holder.articleSummary.setText(Html.fromHtml(summary));
        } else {
            String summary = article.getTitle().trim();
            holder.articleSummary.setText(summary);
        }
        if (holder.articleUrl != null) {
            try {
                // The date is a Unix timestamp in seconds
                String d = article.getDate();
                Date date;
                String day;
                // A non-numeric date throws NumberFormatException, which the handler below turns
                // into the raw date.
                Long dlong = Long.parseLong(d);

                Log.d("Formatting Date as Long:", "" + dlong);

                // Seconds become milliseconds. Example: "1344902400" is 14 August 2012 at 00:00
                // UTC and prints on a phone as "Aug 14th 2012". It is formatted in the device time
                // zone, so west of UTC it reads "Aug 13th 2012".
                date = new Date(dlong * 1000L);
                SimpleDateFormat format;

                if (AppDetails.isTablet) {
                    format = new SimpleDateFormat("MMMM d");
                    day = format.format(date);
                } else {
                    format = new SimpleDateFormat("MMM d");
                    day = format.format(date);
                }
                day = day + "th ";
                format = new SimpleDateFormat("yyyy");
                day = day + format.format(date);
                holder.articleUrl.setText(day);
            } catch (Exception e) {
                holder.articleUrl.setText(article.getDate());
            }
        }
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * A single layout with title and image, reused whenever the stored type matches. The image is
     * requested by getView after this returns.
     */
    private View layoutForVimeo(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_vimeo, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            holder.articleLine = (LinearLayout) cell.findViewById(R.id.vimeo_image_line);
            holder.articleTitle = (TextView) cell.findViewById(R.id.vimeo_article_title);
            holder.image = (HubsWebImageView) cell.findViewById(R.id.vimeo_article_image);
        } else {
            holder = (ViewHolder) cell.getTag();
            if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
                cell = inflater.inflate(R.layout.hubscell_vimeo, parent, false);
                holder = new ViewHolder();
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.vimeo_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.vimeo_article_title);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.vimeo_article_image);
                holder.contentType = article.contentType;
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        holder.articleTitle.setText(article.getTitle());
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * Same shape as the Vimeo cell, built from the Flickr layout ids: a colored line, a title and
     * an image loaded later in getView.
     */
    private View layoutForFlickr(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_flickr, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            holder.articleLine = (LinearLayout) cell.findViewById(R.id.flickr_image_line);
            holder.articleTitle = (TextView) cell.findViewById(R.id.flickr_article_title);
            holder.image = (HubsWebImageView) cell.findViewById(R.id.flickr_article_image);
        } else {
            holder = (ViewHolder) cell.getTag();
            if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
                cell = inflater.inflate(R.layout.hubscell_flickr, parent, false);
                holder = new ViewHolder();
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.flickr_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.flickr_article_title);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.flickr_article_image);
                holder.contentType = article.contentType;
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        holder.articleTitle.setText(article.getTitle());
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * Binds a line, a date view and an image, with no title view. The date is shown as received.
     */
    private View layoutForInstagram(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_instagram, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            holder.articleLine = (LinearLayout) cell.findViewById(R.id.instagram_image_line);
            holder.articleUrl = (TextView) cell.findViewById(R.id.instagram_article_url);
            holder.image = (HubsWebImageView) cell.findViewById(R.id.instagram_article_image);
        } else {
            holder = (ViewHolder) cell.getTag();
            if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
                cell = inflater.inflate(R.layout.hubscell_instagram, parent, false);
                holder = new ViewHolder();
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.instagram_image_line);
                holder.articleUrl = (TextView) cell.findViewById(R.id.instagram_article_url);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.instagram_article_image);
                holder.contentType = article.contentType;
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        if (holder.articleTitle != null) {
            holder.articleTitle.setText(article.getTitle());
        }
        // Raw date with no reformatting, unlike the cells that parse their dates.
        holder.articleUrl.setText(article.getDate());
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * The annotation covers toLowerCase using the default locale for the username below.
     */
    @SuppressLint("DefaultLocale")
    private View layoutForTumblr(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_tumblr, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            holder.articleLine = (LinearLayout) cell.findViewById(R.id.tumblr_image_line);
            holder.articleUrl = (TextView) cell.findViewById(R.id.tumblr_article_url);
            holder.image = (HubsWebImageView) cell.findViewById(R.id.tumblr_article_image);
        } else {
            holder = (ViewHolder) cell.getTag();
            if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
                cell = inflater.inflate(R.layout.hubscell_tumblr, parent, false);
                holder = new ViewHolder();
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.tumblr_image_line);
                holder.articleUrl = (TextView) cell.findViewById(R.id.tumblr_article_url);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.tumblr_article_image);
                holder.contentType = article.contentType;
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        // Example: username "NewsDesk" with date "2 hours ago" shows "newsdesk. 2 hours ago". The
        // date is not reformatted.
        holder.articleUrl.setText(article.username.toLowerCase() + ". " + article.getDate());
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * Same title-and-image cell shape as the Vimeo cell, using the YouTube layout, with reuse
     * decided only by stored type.
     */
    private View layoutForYoutube(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_youtube, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            holder.articleLine = (LinearLayout) cell.findViewById(R.id.youtube_image_line);
            holder.articleTitle = (TextView) cell.findViewById(R.id.youtube_article_title);
            holder.image = (HubsWebImageView) cell.findViewById(R.id.youtube_article_image);
        } else {
            holder = (ViewHolder) cell.getTag();
            if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
                cell = inflater.inflate(R.layout.hubscell_youtube, parent, false);
                holder = new ViewHolder();
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.youtube_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.youtube_article_title);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.youtube_article_image);
                holder.contentType = article.contentType;
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        holder.articleTitle.setText(article.getTitle());
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * Same title-and-image cell shape, using the SlideShare layout. The image URL is applied in
     * getView.
     */
    private View layoutForSlideShare(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_slideshare, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            holder.articleLine = (LinearLayout) cell.findViewById(R.id.slideshare_image_line);
            holder.articleTitle = (TextView) cell.findViewById(R.id.slideshare_article_title);
            holder.image = (HubsWebImageView) cell.findViewById(R.id.slideshare_article_image);
        } else {
            holder = (ViewHolder) cell.getTag();
            if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
                cell = inflater.inflate(R.layout.hubscell_slideshare, parent, false);
                holder = new ViewHolder();
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.slideshare_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.slideshare_article_title);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.slideshare_article_image);
                holder.contentType = article.contentType;
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());

        holder.articleTitle.setText(article.getTitle());
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * One layout only, with no image view and no line view bound, so no background color is
     * applied to this cell.
     */
    private View layoutForGooglePlus(HubsArticle article, View cell, ViewGroup parent) {

        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.hubscell_googleplus_without_image, parent, false);
            holder = new ViewHolder();
            holder.contentType = article.contentType;
            // The summary is shown in the view held as the title. Because the holder has no
            // summary view, getView's summary pass leaves this text alone.
            holder.articleTitle = (TextView) cell.findViewById(R.id.google_without_image_summary);
            holder.header = (TextView) cell.findViewById(R.id.google_without_image_header);
            holder.articleUrl = (TextView) cell.findViewById(R.id.google_without_image_article_date);
        } else {
            holder = (ViewHolder) cell.getTag();
            if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
                cell = inflater.inflate(R.layout.hubscell_googleplus_without_image, parent, false);
                holder = new ViewHolder();
                holder.articleTitle = (TextView) cell.findViewById(R.id.google_without_image_summary);
                holder.header = (TextView) cell.findViewById(R.id.google_without_image_header);
                holder.articleUrl = (TextView) cell.findViewById(R.id.google_without_image_article_date);
                holder.contentType = article.contentType;
            }
        }

        // The summary is wrapped in a div and rendered as HTML, and it stays as rendered here.
        String summary = "<div>" + article.getSummary() + "</div>";
        holder.articleTitle.setText(Html.fromHtml(summary));

        if (holder.header != null) {
            holder.header.setTextColor(article.getColor());
            holder.header.setText(article.username);
        }

        if (holder.articleUrl != null) {
            try {
                // Reformat the article date (text before " at") for display
                String d = article.getDate();
                // Same rule as the Twitter cell: the text before " at" is parsed, and a date
                // without " at" is shown as received.
                d = d.substring(0, d.indexOf(" at")).replace("th ", " ");
                Date date;
                String day;
                SimpleDateFormat format = new SimpleDateFormat("EEEE dd MMMM yyyy",
                        Locale.ENGLISH);
                date = format.parse(d);
                if (AppDetails.isTablet) {
                    format = new SimpleDateFormat("MMMM d");
                    day = format.format(date);
                } else {
                    format = new SimpleDateFormat("MMM d");
                    day = format.format(date);
                }
                day = day + "th ";
                format = new SimpleDateFormat("yyyy");
                day = day + format.format(date);

                // Same reformatting as the Twitter cell, so "Monday 14th May 2012 at 10:30" shows
                // "May 14th 2012" on a phone. A date without " at" falls to the handler below
                // unchanged.
                holder.articleUrl.setText(day);
            } catch (Exception e) {
                holder.articleUrl.setText(article.getDate());
            }
        }
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * Mirrors the general article cell, with the image or no-image alert layout chosen by whether
     * an image URI exists. The same reuse rules apply, keyed on the stored type and the presence
     * of an image view.
     */
    private View layoutForAlerts(HubsArticle article, View cell, ViewGroup parent) {
        ViewHolder holder;
        if (article.getImageURI() != null) {
            if (cell == null) {
                cell = inflater.inflate(R.layout.hubscell_alerts, parent, false);
                holder = new ViewHolder();
                holder.contentType = article.contentType;
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.alert_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.alert_article_title);
                holder.articleUrl = (TextView) cell.findViewById(R.id.alert_article_url);
                holder.image = (HubsWebImageView) cell.findViewById(R.id.alert_article_image);
            } else {
                holder = (ViewHolder) cell.getTag();
                // A recycled alert cell without an image view came from the no-image layout, so it
                // is replaced here.
                if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
                    cell = inflater.inflate(R.layout.hubscell_alerts, parent, false);
                    holder = new ViewHolder();
                    holder.articleLine = (LinearLayout) cell.findViewById(R.id.alert_image_line);
                    holder.articleTitle = (TextView) cell.findViewById(R.id.alert_article_title);
                    holder.articleUrl = (TextView) cell.findViewById(R.id.alert_article_url);
                    holder.image = (HubsWebImageView) cell.findViewById(R.id.alert_article_image);
                    holder.contentType = article.contentType;
                }
            }
        } else {
            if (cell == null) {
                cell = inflater.inflate(R.layout.hubscell_alerts_noimage, parent, false);
                holder = new ViewHolder();
                holder.contentType = article.contentType;
                holder.articleLine = (LinearLayout) cell.findViewById(R.id.alert_noimage_image_line);
                holder.articleTitle = (TextView) cell.findViewById(R.id.alert_noimage_article_title);
                holder.articleUrl = (TextView) cell.findViewById(R.id.alert_noimage_article_url);
                holder.articleSummary = (TextView) cell.findViewById(R.id.alert_noimage_summary);
                holder.header = (TextView) cell.findViewById(R.id.alert_noimage_header);
            } else {
                holder = (ViewHolder) cell.getTag();
                // A recycled cell with an image view came from the image layout and cannot serve a
                // no-image item.
                if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
                    cell = inflater.inflate(R.layout.hubscell_alerts_noimage, parent, false);
                    holder = new ViewHolder();
                    holder.articleLine = (LinearLayout) cell.findViewById(R.id.alert_noimage_image_line);
                    holder.articleTitle = (TextView) cell.findViewById(R.id.alert_noimage_article_title);
                    holder.articleUrl = (TextView) cell.findViewById(R.id.alert_noimage_article_url);
                    holder.articleSummary = (TextView) cell.findViewById(R.id.alert_noimage_summary);
                    holder.header = (TextView) cell.findViewById(R.id.alert_noimage_header);
                    holder.contentType = article.contentType;
                }
            }
        }
        holder.articleLine.setBackgroundColor(article.getColor());
        holder.articleTitle.setText(article.getTitle());
        if (holder.header != null) {
            holder.header.setTextColor(article.getColor());
            // As in the general cell, only the no-image variant has a header, and it shows the
            // category title in the item's color.
            holder.header.setText(category.getTitle());
        }
        if (holder.articleSummary != null) {
            // Reads the summary field directly rather than through getSummary, unlike the general
            // cell.
            holder.articleSummary.setText(article.summary);
        }

        try {
            // Reformat the article date for display
            String d = article.getDate().replace("th ", " ");
            Date date;
            String day;
            SimpleDateFormat format = new SimpleDateFormat("EEEE dd MMMM yyyy",
                    Locale.ENGLISH);
            // Same parsing as the general cell: "Tuesday 14th August 2012" becomes "August 14th
            // 2012" on a tablet or "Aug 14th 2012" on a phone.
            date = format.parse(d);
            if (AppDetails.isTablet) {
                format = new SimpleDateFormat("MMMM d");
                day = format.format(date);
            } else {
                format = new SimpleDateFormat("MMM d");
                day = format.format(date);
            }
            day = day + "th ";
            format = new SimpleDateFormat("yyyy");
            day = day + format.format(date);

            holder.articleUrl.setText(day);
        } catch (ParseException e) {
            holder.articleUrl.setText(article.getDate());
        }
        holder.article = article;
        cell.setTag(holder);
        return cell;
    }

    /**
     * Cached view references for one cell, stored as the cell's tag. The layout methods use its
     * type and image view to decide reuse, getView reads it to style and fill the cell, and the
     * tap listener reads its article.
     */
    private static class ViewHolder {
        public HubsArticle article;
        public LinearLayout articleLine;
        public TextView articleTitle;
        public TextView header;
        public TextView articleUrl;
        /**
         * The content type of the item the cell was built for, compared case-insensitively by each
         * layout method before the cell is reused.
         */
        public String contentType;
        /**
         * Non-null only for cells inflated from a layout with an image. Its presence is how image
         * and no-image variants of the same type are told apart.
         */
        public HubsWebImageView image;
        public ImageView playButtonImage;
        public WebView cellWebView;
        public TextView articleSummary;
        /**
         * Starts false on each new holder and is set once getView has applied the fonts.
         */
        public Boolean fontsSet = false;
    }

}
