/*
 * Shows one downloaded issue full screen: the TdiIssue in the "issue" extra gives the window title
 * and the folder whose index.html the web view loads from the app's files.
 */
package com.evrelio.dissuehubhubs.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.tdi.TdiIssue;

import java.io.File;

/**
 * Shows a downloaded issue (the "issue" extra) from its unpacked files.
 */
public class IssueDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_detail);

		TdiIssue issue = (TdiIssue) getIntent().getSerializableExtra("issue");
		setTitle(issue.title);

		WebView webView = (WebView) findViewById(R.id.issue_detail);
		// File access lets the web view open the file URL built below and the pages it links to in
		// that folder.
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(Uri.fromFile(new File(issue.storageFolder(this), "index.html")).toString());
	}
}
