/*
 * An activity showing one YouTube feed as a list, which plugs into YouTubeActivityBase through
 * overrides. These supply the layout, the feed URL from a string resource, an adapter built with a
 * fixed "16:9" string, the toolbar setting, analytics names and the parent class list. onCreate
 * wires the pull-to-refresh gesture to refreshFeed(true), and the refresh start and complete
 * callbacks turn the spinner on and off.
 */
package com.mivorio.dev137436.app444986;

import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.Menu;

public class Youtube132938 extends YouTubeActivityBase
{
	/**
	 * Static and created on first request, so one instance is shared by every instance of this
	 * activity.
	 */
	private static BindingViewResolver	itemBindingUtils;
	private SwipeRefreshLayout		swipeRefresh;
	private static MivorioActivity.ParentChecker			parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.youtube_main);
	}

	@Override
	protected final String getFeedUrl()
	{
		return (getString(R.string.Youtube132938_youtube_feed_url));
	}

	@Override
	protected final YouTubeListAdapter createAdapter()
	{
		return (new YouTubeListAdapter(this, "16:9"));
	}

	@Override
	public ViewResolver	getItemBindingUtils()
	{
		if (itemBindingUtils == null)
			itemBindingUtils = new BindingViewResolver();

		return (itemBindingUtils);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The check is delegated to the shared static checker with the fixed "material" argument.
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Youtube132938_activity_title);			
		// The layout may lack this view, so every later use of swipeRefresh is null-checked.
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		if (swipeRefresh != null)
		{
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener () {
				@Override
				public void onRefresh() {
					refreshFeed(true);
				}
			});
		}		
	}

	@Override
	protected final void onRefreshStarted()
	{
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
	}

	@Override
	protected final void onRefreshComplete()
	{
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("YouTube");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Youtube132938_activity_title));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}
	
	/**
	 * Only passes through to the superclass; no extra state is restored or saved here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle save)
	{
		super.onSaveInstanceState(save);
	}

}
