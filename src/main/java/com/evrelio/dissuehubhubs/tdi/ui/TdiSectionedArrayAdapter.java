/*
 * Lays out publications as a vertical list of rows, each row a grid showing one slice of a
 * publication's issues. notifyDataSetChanged rebuilds everything: it reloads publications from the
 * controller, picks the column count from device flags, splits each publication's issue positions
 * into slices of that size, and flattens them into rowMap. Each rowMap entry is {publication index
 * in objects, slice index}. getCount and getView read only that map, so the list stays empty until
 * notifyDataSetChanged has run. loadArticles fetches categories on a background task and triggers
 * that rebuild when it finishes.
 */
package com.evrelio.dissuehubhubs.tdi.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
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
import com.evrelio.dissuehubhubs.hubs.HubsCategoryInterface;
import com.evrelio.dissuehubhubs.tdi.TdiIssue;
import com.evrelio.dissuehubhubs.tdi.TdiPublication;

import java.util.ArrayList;

public class TdiSectionedArrayAdapter extends ArrayAdapter<TdiPublication>
{
    private Context context;
    /**
     * Columns per grid and also the slice size; recalculated in notifyDataSetChanged from the
     * device flags.
     */
    private int numPerRow = 3;
    private ArrayList<HubsCategoryInterface> objects;
    
    /**
     * One entry per list row: [0] indexes objects, [1] indexes that publication's indexesPerCell.
     * With two publications of 7 and 2 issues at 3 per row, the rows are {0,0},{0,1},{0,2},{1,0}.
     */
    private ArrayList<int[]> rowMap;
    
    /**
     * Used by the More button: swaps the button for its row's spinner.
     */
    View.OnClickListener tileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HubMoreButtonHolder holder = (HubMoreButtonHolder) v.getTag();
            holder.loader.setVisibility(View.VISIBLE);
            holder.btnMore.setVisibility(View.INVISIBLE);

        }
    };
    
    public ProgressBar articlesLoadingSpinner;


    public TdiSectionedArrayAdapter(Context _context, int resource, int textViewResourceId, ArrayList<TdiPublication> _objects)
    {
    	
        super(_context, resource, textViewResourceId, _objects);
        this.context = _context;

        if(objects == null)
        	objects = new ArrayList < HubsCategoryInterface >();
        
        // Publications are copied only when the controller exists and has at least one library.
        if(AppDetails.evrelioController != null && AppDetails.evrelioController.libraries.size() > 0)
        {
        	objects.addAll(AppDetails.evrelioController.getPublications());	
        }
        
        // rowMap starts empty, so getCount is 0 until notifyDataSetChanged fills it.
        rowMap = new ArrayList <int[]> ();
    }
    public TdiSectionedArrayAdapter(Context context) {
		super(context, R.id.hubs_article_grid);
		if(objects == null)
        	objects = new ArrayList < HubsCategoryInterface >();
        
        if(AppDetails.evrelioController != null && AppDetails.evrelioController.libraries.size() > 0)
        {
        	objects.addAll(AppDetails.evrelioController.getPublications());	
        }
		this.context = context;
		this.rowMap = new ArrayList <int[]> ();
	}
	public int getCount() {

        return rowMap.size();
    }
	/**
	 * True when the row holds the last slice of its publication, e.g. slice 2 of a 7-issue
	 * publication at 3 per row.
	 */
	public Boolean canLoadArticlesForRow(int position)
	{
		int index = rowMap.get(position)[0];
        TdiPublication publication =  (TdiPublication) objects.get(index);

        if (rowMap.get(position)[1] == publication.indexesPerCell.size()-1 ){
			
			return true;
		}
		
		else{
			return false;
		}
	}
    @SuppressLint("DefaultLocale") 
    public View getView(int position, View view, ViewGroup parent)
    {
        HubRowHolder holder;
    	// Creates each horizontal row of the meta level list.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.hubs_article_list_row, parent, false);
            holder = new HubRowHolder();
            holder.loader = (ProgressBar)view.findViewById(R.id.hub_more_loader);
            holder.loader.setVisibility(View.GONE);
            holder.articleGridView = (GridView) view.findViewById(R.id.articleGrid);
            holder.noArticles = (TextView) view.findViewById(R.id.noArticlesText);

            holder.header = (TextView) view.findViewById(R.id.categoryLabel);
            AppDetails.setFont(holder.header,"Raleway-ExtraBold");
            holder.btnMore = (Button) view.findViewById(R.id.btnMore);
            AppDetails.setFont(holder.btnMore,"Raleway-Regular");
            holder.typeHeader = (TextView) view.findViewById(R.id.typeHeader);
            AppDetails.setFont(holder.typeHeader,"Raleway-Regular");

		} else {
			holder = (HubRowHolder) view.getTag();
			// A recycled row may still show its spinner from an earlier More tap, so it is hidden
			// again.
			holder.loader.setVisibility(View.GONE);
		}
        view.findViewById(R.id.featuredcell).setVisibility(View.GONE);


        ArrayList<TdiIssue> rowIssues = new ArrayList<TdiIssue>();

        TdiPublication publication =  (TdiPublication) objects.get(rowMap.get(position)[0]);
        if(AppDetails.sidePanelAdapter != null)
        {
        	// Runs on every row bind, so the side panel highlight follows whichever publication
        	// was bound most recently.
        	AppDetails.sidePanelAdapter.highlightCell(publication);
        }

        ArrayList<Integer> indexes = publication.indexesPerCell.get(rowMap.get(position)[1]);

        // Slots past the end of the issue list return null from getIssue and are skipped, so a
        // last slice can hold fewer issues than numPerRow.
        for(Integer c : indexes)
        {
        	TdiIssue issue = publication.getIssue(c);
        	if(issue != null)
        	{
        		rowIssues.add(issue);
        	}
        }
        if(rowIssues.size() >0)
        {
        	// A new issues adapter is built on every bind, over just this row's issues.
        	holder.articleGridView.setAdapter(new TdiArticlesAdapter(context, rowIssues));
        	holder.articleGridView.setNumColumns(numPerRow);
	        holder.articleGridView.setVisibility(View.VISIBLE);
	        holder.noArticles.setVisibility(View.GONE);
        }
        else
        {
        	holder.articleGridView.setVisibility(View.GONE);
	        holder.noArticles.setVisibility(View.VISIBLE);
        }
        
        // The first slice of a publication carries its title and type header; later slices hide
        // both.
        if(rowMap.get(position)[1] == 0) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(publication.getTitle());
            holder.header.setTextColor(publication.getColor());
            holder.btnMore.setVisibility(View.GONE);
            holder.typeHeader.setVisibility(View.VISIBLE);
            String type = publication.type;
            // Type "articles" gets an empty label; any other type is shown with its first letter
            // uppercased, e.g. "local_flipbook" becomes "Local_flipbook".
            if(type.equalsIgnoreCase("articles"))
            {
            	holder.typeHeader.setText("");
            }
            else
            {
            	type = type.substring(0, 1).toUpperCase() + type.substring(1);
            	holder.typeHeader.setText(type);
            	holder.typeHeader.setVisibility(View.VISIBLE);
            }
            holder.typeHeader.setTextColor(publication.getColor());
            
        }
        else{
            holder.header.setVisibility(View.GONE);
            holder.typeHeader.setVisibility(View.GONE);
            // The More button shows only on a publication's last slice when that slice is not its
            // first and holds issues, so a publication that fits in one row never shows it.
            if(canLoadArticlesForRow(position) && rowIssues.size()>0)
            {

                holder.btnMore.setVisibility(View.VISIBLE);
                holder.btnMore.setText("MORE IN "+publication.title.toUpperCase());
                holder.btnMore.setOnClickListener(tileListener);
                holder.btnMore.setTag(new HubMoreButtonHolder(holder.btnMore,holder.loader,rowMap.get(position)[0]));
            }
            else{
                holder.btnMore.setVisibility(View.GONE);
            }
        }
        view.setTag(holder);
        return view;
    }

    public void loadArticles(){
    	if(articlesLoadingSpinner != null)
    	{
    		articlesLoadingSpinner.setVisibility(View.VISIBLE);
    	}
    	new CategoryLoader().execute();
    }
    
    private void loadIndexesPerCell(HubsCategoryInterface c)
    {
    	TdiPublication category = (TdiPublication)c;
    	
    	if(category.indexesPerCell == null)
    	{
    		category.indexesPerCell = new ArrayList<ArrayList<Integer>>();
    	}
    	else
    	{
    		category.indexesPerCell.clear();
    	}
    	
    	// Rows round up and never drop to zero: 7 issues at 3 per row give 7/3=2 plus one for the
    	// remainder, so 3 rows, and 0 issues give 1 row. Every row gets exactly numPerRow
    	// consecutive positions, so 7 issues yield [0,1,2],[3,4,5],[6,7,8].
    	int numRows = category.numToLoad()/numPerRow;
    	if( (category.numToLoad()%numPerRow) > 0 || numRows == 0)
    		numRows++;
    	
    	int i =0;
    	for( int k = 0; k<numRows;k++)
    	{
    		ArrayList<Integer> row = new ArrayList<Integer>();
    		int indexStart = i+numPerRow;
    		for(int j= i; j<indexStart;j++)
    		{
    			row.add(j);
    			i++;
    		}
    		
    		category.indexesPerCell.add(row);
    	}
    }

    private class CategoryLoader extends AsyncTask<String, String, Integer>
    {
 		@Override
		protected Integer doInBackground(String ...params) {
            // Runs off the UI thread; a negative result skips the refresh in onPostExecute.
            return AppDetails.hubsController.loadCategoriesForPublication();
		}
		@Override
  		protected void onProgressUpdate(String ...strings)
  		{

  		}
  		@Override
  		protected void onPostExecute(Integer  result)
  		{
  			if(result>=0)
  			{
  				Log.i("Section Array Adapter", "reloading cells");
                // Rebuilds the rows from the freshly loaded publications before the spinner is
                // hidden.
                notifyDataSetChanged();
  				if(articlesLoadingSpinner != null)
				{
  					articlesLoadingSpinner.setVisibility(View.GONE);
				}
  				if(AppDetails.sidePanelAdapter != null)
  					AppDetails.sidePanelAdapter.reload(objects);
  				//reload sidepane
			}
  			
  		}    	
    }
    public void notifyDataSetChanged()
    {
    	// Empties the list and refills it from the controller; with no controller it stays empty.
    	objects.removeAll(objects);
        if(AppDetails.evrelioController != null)
        	objects.addAll(AppDetails.evrelioController.getPublications());
        
        // Starts at 3 and drops to 2 on a 7-inch tablet in portrait or on any non-tablet; other
        // tablets keep 3 in either orientation.
        numPerRow = 3;
		if(AppDetails.is7inchTablet && !AppDetails.landscape)
		{
			numPerRow = 2;
		}
		else if(!AppDetails.isTablet){
			numPerRow = 2;
		}
		else if (AppDetails.isTablet && AppDetails.landscape) {
			numPerRow = 3;
		}

    	rowMap.clear();
    	int[] row;
    	
    	for(HubsCategoryInterface c : objects)
    	{
    		loadIndexesPerCell(c);
    		TdiPublication publication =  (TdiPublication)c;
            
        	// The publication's position in objects, stored in each of its rows so getView can
        	// find it again.
        	int index = objects.indexOf(c);
        	for(int i = 0; i<publication.indexesPerCell.size(); i++)
        	{
        		row = new int[]{index,i};
        		rowMap.add(row);
        	}
    	}
    	if(AppDetails.sidePanelAdapter !=null)
    	{
    		AppDetails.sidePanelAdapter.reload(objects);
    	}
        super.notifyDataSetChanged();
        
    }

    private class HubRowHolder {

        public TextView header;
        public TextView typeHeader;
        public GridView articleGridView;
        public TextView noArticles;
        public Button btnMore;
        public ProgressBar loader;
    }
    private class HubMoreButtonHolder{
        public HubMoreButtonHolder(Button btn,ProgressBar bar, int pos){
            btnMore = btn;
            loader = bar;
        }
        public Button btnMore;
        public ProgressBar loader;
    }
    /**
     * Returns the list position of a publication's first row, or -1 when it has none; because
     * rowMap is built in order, the first match is its slice 0.
     */
    public int firstIndexForCategory(HubsCategoryInterface hubsCategoryInterface)
	{
		int publicationIndex = objects.indexOf(hubsCategoryInterface);
		for(int i =0 ;i<rowMap.size();i++)
		{
			if(rowMap.get(i)[0] == publicationIndex)
			{
				return i;
			}
		}
		return -1;
	}

    
}
