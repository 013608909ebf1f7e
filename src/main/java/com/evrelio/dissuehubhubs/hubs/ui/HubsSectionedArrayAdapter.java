/*
 * Flattens the hub's categories into list rows for a ListView. notifyDataSetChanged splits each
 * category's article slots into rows of numPerRow and records each row as a {category index, row
 * index} pair in rowMap, which getCount and getView read. getView fills a row's nested grid with
 * that row's articles. It shows the category headers on a category's first row, a featured article
 * at list position 0, and a More button on a category's last row when it can load more. The More
 * button and loadArticles start background loads whose completion calls notifyDataSetChanged,
 * which rebuilds rowMap and reloads the side panel; until it first runs, rowMap is empty and the
 * list shows no rows.
 */
package com.evrelio.dissuehubhubs.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsArticle;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;
import com.evrelio.dissuehubhubs.hubs.HubsCategoryInterface;

import java.util.ArrayList;

public class HubsSectionedArrayAdapter extends ArrayAdapter<HubsCategory> {
    /**
     * Category list the rows index into; notifyDataSetChanged replaces it with the controller's
     * current categories, so a constructor-supplied list only lasts until the first rebuild.
     */
    private ArrayList<HubsCategory> objects;
    /**
     * Article slots per row; stays 3 until notifyDataSetChanged picks 2, 3 or 4 for the device and
     * orientation.
     */
    private int numPerRow = 3;
    private Context context;
    private ArrayList<Integer> selectedIndexes;
    // Each entry is {category index, row index within that category}
    private ArrayList<int[]> rowMap;
    /**
     * Optional spinner set by the caller, shown by loadArticles and hidden when a load completes
     * with a result.
     */
    public ProgressBar articlesLoadingSpinner;

    public Boolean hasCategory(HubsCategoryInterface c) {
        return objects.contains(c);
    }

    public HubsSectionedArrayAdapter(Context context) {
        super(context, R.id.hubs_article_grid);
        // Holds a reference to the controller's list itself, so changes the controller makes to it
        // are seen here.
        this.objects = AppDetails.hubsController.currentCategories;
        this.context = context;
        selectedIndexes = new ArrayList<Integer>();
        rowMap = new ArrayList<int[]>();
    }

    public HubsSectionedArrayAdapter(Context context, int textViewResourceId, int textViewHeaderResourceId, ArrayList<HubsCategory> objects) {
        super(context, textViewResourceId, textViewHeaderResourceId, objects);
        this.objects = objects;
        this.context = context;
        selectedIndexes = new ArrayList<Integer>();
        rowMap = new ArrayList<int[]>();
    }

    /**
     * One list item per grid row, not per category: a category whose numToLoad is 7 at 3 per row
     * counts as 3 items.
     */
    public int getCount() {
        return rowMap.size();
    }

    /**
     * True only for the last row of its category, the one row that may show More; for a category
     * with 3 rows, row index 2 returns true.
     */
    public Boolean canLoadArticlesForRow(int position) {
        int index = rowMap.get(position)[0];
        return rowMap.get(position)[1] == objects.get(index).indexesPerCell.size() - 1 ? true : false;
    }

    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;


        ArrayList<HubsArticle> rowArticles = new ArrayList<HubsArticle>();
        final HubsCategory category = objects.get(rowMap.get(position)[0]);
        // Each bind highlights this row's category in the side panel, so the highlight follows the
        // most recently bound row.
        AppDetails.sidePanelAdapter.highlightCell(category);
        // The slot indexes for this row, as built by loadIndexesPerCell.
        final ArrayList<Integer> indexes = category.indexesPerCell.get(rowMap.get(position)[1]);

        HubRowHolder holder;
        // A new row inflates the layout for phone, 7-inch tablet in portrait, or other tablet, and
        // looks its views up once into a holder that is stored as the tag at the end.
        if (convertView == null) {
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (!AppDetails.isTablet) {
                    view = inflater.inflate(R.layout.hubs_article_list_row, parent, false);
                } else {
                    if (AppDetails.is7inchTablet && !AppDetails.landscape){
                        view = inflater.inflate(R.layout.hubs_article_list_row_tab_seven, parent, false);
                    }else{
                        view = inflater.inflate(R.layout.hubs_article_list_row_tab, parent, false);
                    }
                }
            }
            holder = new HubRowHolder();
            holder.loader = (ProgressBar) view.findViewById(R.id.hub_more_loader);
            holder.loader.setVisibility(View.GONE);
            holder.articleGridView = (GridView) view.findViewById(R.id.articleGrid);
            holder.noArticles = (TextView) view.findViewById(R.id.noArticlesText);
            holder.header = (TextView) view.findViewById(R.id.categoryLabel);
            AppDetails.setFont(holder.header,"Roboto-Black");
            holder.btnMore = (Button) view.findViewById(R.id.btnMore);
            AppDetails.setFont(holder.btnMore,"Roboto-Black");
            holder.typeHeader = (TextView) view.findViewById(R.id.typeHeader);
            AppDetails.setFont(holder.typeHeader,"Roboto-Black");
        } else {
            view = convertView;
            holder = (HubRowHolder) view.getTag();
            // Hiding the loader on every bind is what clears the spinner a More click showed, once
            // the load's rebind reaches this row.
            holder.loader.setVisibility(View.GONE);
        }
        holder.btnMore.setBackgroundColor(category.getColor());
        // Slots for which getArticle yields null are skipped, so a row may hold fewer than
        // numPerRow articles or none.
        for (Integer c : indexes) {
            HubsArticle art = category.getArticle(c);
            if (art!=null){
                rowArticles.add(art);
            }
        }

        if (rowArticles.size() > 0) {
            holder.articleGridView.setNumColumns(numPerRow);

            // A recycled row reuses its grid adapter and only refreshes the articles, category and
            // column count.
            if (holder.articleGridView.getAdapter() != null) {
                HubsArticlesAdapter adapter = (HubsArticlesAdapter) holder.articleGridView.getAdapter();
                adapter.update(context, rowArticles, holder.articleGridView, numPerRow, category);
            } else {
                holder.articleGridView.setAdapter(new HubsArticlesAdapter(context, rowArticles, holder.articleGridView, category));
            }
            holder.articleGridView.setVisibility(View.VISIBLE);
            holder.noArticles.setVisibility(View.GONE);

        } else {
            holder.articleGridView.setVisibility(View.GONE);
            holder.noArticles.setVisibility(View.VISIBLE);
        }
        // A category's first row carries the title and type headers and never a More button; its
        // later rows hide both headers.
        if (rowMap.get(position)[1] == 0) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(category.getTitle());
            holder.header.setTextColor(category.getColor());
            holder.btnMore.setVisibility(View.GONE);

            holder.typeHeader.setVisibility(View.VISIBLE);
            String type = category.type;
            // The "articles" type gets an empty label; other types are capitalised, so "videos"
            // shows as "Videos".
            if (type.equalsIgnoreCase("articles")){
                holder.typeHeader.setText("");
            }else{
                type = type.substring(0, 1).toUpperCase() + type.substring(1);
                holder.typeHeader.setText(type);
            }
            holder.typeHeader.setTextColor(category.getColor());

        } else {
            holder.header.setVisibility(View.GONE);
            holder.typeHeader.setVisibility(View.GONE);
            // More appears only on the last row of a category that can load more and whose row has
            // articles; the tag carries the category index for tileListener.
            if (category.canLoadMore() && canLoadArticlesForRow(position) && rowArticles.size() > 0) {
                holder.btnMore.setVisibility(View.VISIBLE);
                holder.btnMore.setText("MORE IN " + category.title.toUpperCase());
                holder.btnMore.setOnClickListener(tileListener);
                holder.btnMore.setTag(new HubMoreButtonHolder(holder.btnMore, holder.loader, rowMap.get(position)[0]));


            } else {
                holder.btnMore.setVisibility(View.GONE);
            }
        }

        holder.feature = view.findViewById(R.id.featuredcell);
        // The featured block appears only at list position 0, the first row of the first category,
        // and only if that category has a featured article.
        if (category.getFeaturedArticle() != null) {
            if (position == 0) {
                HubsArticle f = category.getFeaturedArticle();
                holder.feature.setVisibility(View.VISIBLE);
                TextView title = (TextView) holder.feature.findViewById(R.id.featured_title);
                if (AppDetails.isTablet && AppDetails.landscape){
                    // Any exception here is ignored, so a layout without the category label simply
                    // shows none.
                    try{
                        TextView cat = (TextView) holder.feature.findViewById(R.id.featured_cat_title);
                        cat.setText(category.getTitle());
                        cat.setTextColor(category.getColor());
                        AppDetails.setFont(cat,"Roboto-Black");
                    }catch(Exception e){

                    }
                }
                TextView text = (TextView) holder.feature.findViewById(R.id.featured_text);
                View v = holder.feature.findViewById(R.id.catColorlayout);
                // Not every featured layout has the colour strip, hence the null check.
                if (v!=null){
                    v.setBackgroundColor(category.getColor());
                }
                HubsWebImageView image = (HubsWebImageView) holder.feature.findViewById(R.id.featured_image);

                title.setText(f.getTitle());
                text.setText(f.getSummary());
                image.setImageUrl(f.getImageURI().toString(), false, f.getTitle());
                // INVISIBLE rather than GONE keeps the text's space while the featured block is
                // shown.
                holder.noArticles.setVisibility(View.INVISIBLE);
                // With no articles counted besides the featured one, the headers and More are
                // hidden so only the featured block shows.
                if (category.CountArticles() == 0) {
                    holder.btnMore.setVisibility(View.GONE);
                    holder.header.setVisibility(View.GONE);
                    holder.typeHeader.setVisibility(View.GONE);
                }
                AppDetails.setFont(title,"Arimo-Regular");
                AppDetails.setFont(text,"Roboto-Light");
                Button button = (Button) holder.feature.findViewById(R.id.featured_button);
                button.setBackgroundColor(category.getColor());
                button.setOnClickListener(readMore);
                button.setTag(f);

            } else {
                holder.feature.setVisibility(View.GONE);
            }
        } else {
            holder.feature.setVisibility(View.GONE);
        }


        // Tag is set after every bind so a recycled view hands this holder back in the else branch
        // above.
        view.setTag(holder);

        return view;
    }
    private class HubRowHolder {
        public ProgressBar loader;
        public Button btnMore;
        public GridView articleGridView;
        public TextView noArticles;
        public TextView header;
        public TextView typeHeader;
        public View feature;

    }
    /**
     * Shows the page spinner and loads categories off the UI thread; the rows are rebuilt in
     * CategoryLoader.onPostExecute.
     */
    public void loadArticles(){
        if (articlesLoadingSpinner!=null){
            articlesLoadingSpinner.setVisibility(View.VISIBLE);
        }
        new CategoryLoader().execute();

    }
    private class CategoryLoader extends AsyncTask<String, String, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            // A negative count leaves the rows unchanged and the spinner visible.
            return  AppDetails.hubsController.loadCategoriesForPublication();
        }
        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Integer articlesLoaded) {
            if (articlesLoaded >=0){
                notifyDataSetChanged();
                if (articlesLoadingSpinner!=null){
                    articlesLoadingSpinner.setVisibility(View.GONE);
                }
                ArrayList<HubsCategoryInterface> sidePanelItems = new ArrayList<HubsCategoryInterface>();
                for(HubsCategory c:objects){
                    sidePanelItems.add(c);
                }
                AppDetails.sidePanelAdapter.reload(sidePanelItems);

            }
        }
    }
    /**
     * position here is the category's index in objects, not a list position.
     */
    private class HubMoreButtonHolder {
        public Button btnMore;
        public ProgressBar loader;
        public int position;

        public HubMoreButtonHolder(Button btn, ProgressBar bar, int pos) {
            btnMore = btn;
            loader = bar;
            position = pos;
        }
    }

    /**
     * Hides More and shows that row's loader, then loads more for the tagged category; INVISIBLE
     * keeps the button's space so the row does not jump.
     */
    View.OnClickListener tileListener = new View.OnClickListener() {
        public void onClick(View v) {
            HubMoreButtonHolder holder = (HubMoreButtonHolder) v.getTag();

            int pos = holder.position;
            // The loader stays up until the rebind that ArticleLoader asks for hides it.
            holder.loader.setVisibility(View.VISIBLE);
            holder.btnMore.setVisibility(View.INVISIBLE);

            new ArticleLoader().execute(pos);
        }
    };

    private class ArticleLoader extends AsyncTask<Integer, String, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            int pos = params[0];
            HubsCategory category = objects.get(pos);
            // Counting downloaded articles before and after getMoreArticles makes the result true
            // only when the count grew.
            int size = category.currentDownloadedArticles();

            category.getMoreArticles();
            if (size < category.currentDownloadedArticles()) {
                return true;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Both outcomes rebuild the rows; only a successful load also hides the page spinner.
            if (updated) {
                notifyDataSetChanged();

                if (articlesLoadingSpinner!=null){
                    articlesLoadingSpinner.setVisibility(View.GONE);
                }
            } else {
                // Nothing new: the rebind hides the loader and shows More again.
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Builds ceil(numToLoad / numPerRow) rows, at least one, of consecutive slots. numToLoad 7 at
     * 3 per row gives 2 + 1 = 3 rows: 0-2, 3-5, 6-8. numToLoad 0 still gives the single row 0-2.
     * The last row is always full, so it may hold slots past numToLoad.
     */
    private void loadIndexesPerCell(HubsCategory category) {
        // The rows live on the category object and are cleared and rebuilt on each call.
        if (category.indexesPerCell == null) {
            category.indexesPerCell = new ArrayList<ArrayList<Integer>>();
        } else {
            category.indexesPerCell.clear();
        }

        int numRows = category.numToLoad() / numPerRow;
        if (category.numToLoad() % numPerRow > 0 || numRows == 0) {
            numRows++;
        }
        int lastIndex = 0;
        for (int i = 0; i < numRows; i++) {
            ArrayList<Integer> row = new ArrayList<Integer>();
            int indexStart = lastIndex + numPerRow;
            for (int j = lastIndex; j < indexStart; j++) {
                row.add(j);
                lastIndex++;
            }
            category.indexesPerCell.add(row);
        }
    }
    @Override
    public void notifyDataSetChanged () {
        //override the old objects

        objects = AppDetails.hubsController.currentCategories;
        // Columns: 2 on phones and on 7-inch tablets in portrait, 3 on 7-inch tablets in
        // landscape, and 4 on other tablets in either orientation.
        numPerRow = 4;
        if ( AppDetails.is7inchTablet && !AppDetails.landscape){
            numPerRow = 2;
        }else if (!AppDetails.isTablet){
            numPerRow = 2;
        }
        else if ( AppDetails.isTablet && AppDetails.landscape){
            if (AppDetails.is7inchTablet){
                numPerRow = 3;
            }else{
                numPerRow = 4;
            }
        }
        // Rows are rebuilt from scratch in category order, each category's rows in order, so list
        // positions follow that order.
        rowMap.clear();
        int index;
        for (HubsCategory c : objects) {
            loadIndexesPerCell(c);

            index = objects.indexOf(c);
            for (int i = 0; i < c.indexesPerCell.size(); i++) {
                int[] row = {index, i};
                rowMap.add(row);
            }


        }
        ArrayList<HubsCategoryInterface> sidePanelItems = new ArrayList<HubsCategoryInterface>();
        for(HubsCategory c:objects){
            sidePanelItems.add(c);
        }
        AppDetails.sidePanelAdapter.reload(sidePanelItems);
        // The superclass notify runs last so the ListView reads the rebuilt rowMap.
        super.notifyDataSetChanged();
    }

    /**
     * Returns the list position of the category's first row, e.g. for scrolling to it, or -1 when
     * the category is absent, since indexOf then gives -1 and no row matches.
     */
    public int firstIndexForCategory(HubsCategoryInterface category){
        int categoryIndex = objects.indexOf(category);
        for(int i = 0; i < rowMap.size(); i++){
            int[] row = rowMap.get(i);
            if ( row[0] == categoryIndex){
                return i;
            }
        }
        return -1;
    }
    /**
     * The featured button's tag holds its article, which opens in the article fragment.
     */
    private View.OnClickListener readMore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HubsArticle article = (HubsArticle) v.getTag();
            AppDetails.hubsArticleFragment.loadArticle(article);
        }
    };

}
