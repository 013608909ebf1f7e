/*
 * Binds a publication's issues to grid cells and turns taps into download actions. getView asks
 * layoutForArticles for a cell, which inflates or reuses it, stores a ViewHolder as its tag and
 * fills title, status text and progress from the issue's download state. getView then attaches the
 * shared listeners, sets fonts once per cell and loads the cover image. A tap reads the holder
 * from the tag and pauses, opens or starts the issue depending on its state. A long press stores
 * the issue in articleToDelete and asks before deleting its downloaded files, and the dialog
 * listener acts on that field.
 */
package com.evrelio.dissuehubhubs.tdi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.activity.IssueDetailActivity;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.tdi.TdiIssue;

import java.util.ArrayList;

public class TdiArticlesAdapter extends ArrayAdapter<TdiIssue>
{
	Context mContext;
	ArrayList<TdiIssue> articles;
	int textViewResourceId;
	
	/**
	 * Set by showPrompt and read by the dialog listener, so only the issue from the most recent
	 * prompt is acted on.
	 */
	private TdiIssue articleToDelete;

	LayoutInflater inflater;
	
	public TdiArticlesAdapter(Context _context, ArrayList<TdiIssue> _articles) {
		super(_context, R.id.hubs_article_grid, _articles);

		articles = _articles;
		mContext = _context;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private static class ViewHolder {
		public TdiWebImageView image;
		public ProgressBar progress;
		public TextView articleTitle;
		public TextView articleUrl;
		public LinearLayout articleLine;
		public TdiIssue issue;
		/**
		 * Records per inflated cell whether fonts were applied, so a recycled cell skips repeated
		 * setFont calls.
		 */
		public Boolean fontsSet = false;
	}
	public void showPrompt(TdiIssue article)
	{
		articleToDelete = article;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Delete downloaded files for " + article.title + " ?").setPositiveButton("Delete", dialogClickListener).setNegativeButton("Cancel", dialogClickListener).show();
	}
	View.OnClickListener tileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ViewHolder stored by layoutForArticles, so holder.issue is the issue
            // currently bound to this recycled cell.
            ViewHolder holder = (ViewHolder) v.getTag();
            TdiIssue issue = holder.issue;
            Log.d("TdiArticlesAdapter","Selected Issue: " + issue.title);
            // Passes the tapped cell's progress bar and status text to the issue before any state
            // change below.
            issue.updateViews(v,holder.progress,holder.articleUrl);
            
            // A downloading issue is paused, a downloaded one opens in the detail screen, and a
            // paused or unstarted one starts downloading; other states do nothing.
            switch (issue.downloadState) {
			case DOWNLOADING:
			{
				issue.pauseDownloading();
				break;
			}
			case DOWNLOADED:
			{
				//Show issue
				Intent detailIntent = new Intent(mContext, IssueDetailActivity.class);
				detailIntent.putExtra("issue", issue);
	            mContext.startActivity(detailIntent);
				break;
			}
			case PAUSED:
			case NOTSTARTED:
			{
				//Start downloading article
				Log.d("TdiArticlesAdapter","Should start download");
				issue.startDownloading(mContext);
				break;
			}
			default:
				break;
			}
        }
    };
    View.OnLongClickListener longListener = new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) 
		{
			ViewHolder holder = (ViewHolder) v.getTag();
			TdiIssue issue = holder.issue;
            showPrompt(issue);
			// Returning true consumes the long press, so the tap listener does not also fire.
			return true;
		}
    	
    };
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Delete removes the stored files of the issue held in articleToDelete; Cancel only
			// clears the field.
			case DialogInterface.BUTTON_POSITIVE:
				articleToDelete.deleteStoredFiles();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				articleToDelete = null;
				break;
			}
			
		}
	};
    
	public int getCount()
	{
		return articles.size();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TdiIssue articleForCell = articles.get(position);
		View v = layoutForArticles(articleForCell,convertView, parent);
        // Listeners are set on every bind because convertView may come from another position; the
        // shared listeners find the current issue through the tag.
        v.setOnClickListener(tileListener);
        v.setLongClickable(true);
        v.setOnLongClickListener(longListener);
		ViewHolder holder = (ViewHolder) v.getTag();
		if(!holder.fontsSet)
		{
			holder.fontsSet = true;
			AppDetails.setFont(holder.articleTitle, "RobotoSlab-Regular");
			AppDetails.setFont(holder.articleUrl, "Raleway-Regular");
		}
		// Image errors are caught and logged, so one bad cover does not stop the cell from being
		// returned.
		try{
			if(holder.image != null && holder.issue.getImageURI() != null) {
				holder.image.setImageUrl(holder.issue.getImageURI().toString(), holder.issue.localImagePath);
				// Shows the loading drawable while the image has not been set yet.
				if (! holder.image.imageSet()) {
					holder.image.setPlaceholderImage(R.drawable.loading);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return v;
	}
	
	private View layoutForArticles(TdiIssue issue, View cell, ViewGroup parent) {
		
		ViewHolder holder;
		// Only a new cell looks up its child views; a recycled cell reuses the ViewHolder stored
		// in its tag.
		if(cell == null) {
			holder = new ViewHolder();
			cell = inflater.inflate(R.layout.dissuecell_general, parent, false);
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.tdi_image_line);
			holder.articleTitle = (TextView) cell.findViewById(R.id.tdi_article_title);
			holder.articleUrl = (TextView) cell.findViewById(R.id.tdi_article_url);
			holder.progress = (ProgressBar) cell.findViewById(R.id.tdi_progressbar);
			holder.image = (TdiWebImageView) cell.findViewById(R.id.tdi_article_image);
		}
		else
			holder = (ViewHolder) cell.getTag();
		
		holder.articleLine.setBackgroundColor(issue.getColor());
		holder.articleTitle.setText(issue.title);
		// While downloading, the status text hides and the bar shows the issue's progress; in the
		// other states the bar hides and the text shows the date, or "Paused".
		switch (issue.downloadState) {
		case DOWNLOADING:
			holder.articleUrl.setVisibility(View.INVISIBLE);
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setProgress(issue.progress);
			break;
		case DOWNLOADED:
			holder.articleUrl.setText(issue.getDate());
			holder.progress.setVisibility(View.INVISIBLE);
			break;
		case PAUSED:
			holder.articleUrl.setText("Paused");
			holder.progress.setVisibility(View.INVISIBLE);
			break;
		case NOTSTARTED:
			holder.articleUrl.setText(issue.getDate());
			holder.progress.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
		
		issue.updateViews(cell,holder.progress,holder.articleUrl);
		// Rebinding holder.issue on each call keeps the click listeners on the issue now shown,
		// not one from an earlier position; setTag gives a freshly inflated cell its holder before
		// getView reads it.
		holder.issue = issue;
		cell.setTag(holder);
		return cell;
	}
}
