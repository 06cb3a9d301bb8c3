/*
 * Shows three news feeds, one per action-bar tab, each in its own pull-to-refresh list backed by a
 * static item list and a TweetItemAdapter. Selecting a tab, pulling a list or pressing the custom
 * refresh button calls one of the refresh methods, which starts a TaskLoader. The loader fetches
 * and parses the feed off the UI thread and fills that tab's list on the UI thread; its
 * onPostExecute attaches the adapter and ends the refresh animation. The item lists are static,
 * so loaded items outlive a recreated activity, while the adapters, adapterSet and the tip flags
 * belong to each instance. A
 * theme change in the shared preferences sets a static flag that makes onResume restart the
 * activity, and the selected tab is saved so the next start opens it.
 */
package ph.gov.ralsalor.noah.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import ph.gov.ralsalor.noah.android.adapters.SlideMenuItemAdapter;
import ph.gov.ralsalor.noah.android.adapters.TweetItemAdapter;
import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.models.SlideMenuItem;
import ph.gov.ralsalor.noah.android.models.TaskDownload;
import ph.gov.ralsalor.noah.android.models.rss.Rss;
import ph.gov.ralsalor.noah.android.models.rss.RssItem;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.RssHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

/**
 * Activity for the News screen
 */
public class ActivityNews extends SlidingActivity implements ActionBar.TabListener {
	
	/**
	 * Holds the action bar's themed context, set in onCreate and used for toasts, adapters, online
	 * checks and cache lookups, including from the background loader.
	 */
	private Context context;
	/**
	 * Only one of these three lists is visible at a time; onTabSelected switches their visibility.
	 */
	private PullToRefreshListView lvNewsDOSTPagasa, lvNewsClimateX, lvNewsPagasaFFWS;
	
	/**
	 * Hidden while a TaskLoader runs and shown again when it finishes, with the action-bar spinner
	 * shown in its place meanwhile.
	 */
	private ImageButton ibCustomRefresh;
	
	/**
	 * True only until the first onTabSelected call returns; it gates both loading and saving of
	 * the tab preference during setup.
	 */
	private boolean firstLoad = true;
		
	/**
	 * Static so loaded items survive activity recreation; a non-empty list makes onTabSelected
	 * reuse it instead of first loading with the cache allowed. The loader refills it on the UI
	 * thread, where the adapter reads it.
	 */
	private static List<RssItem> itemsDOSTPagasa = new ArrayList<RssItem>();
	/**
	 * Recreated in every onCreate around the same static list, so a new instance gets a fresh
	 * adapter over the items already loaded.
	 */
	private TweetItemAdapter adapterDOSTPagasa;
	
	private static List<RssItem> itemsClimateX  = new ArrayList<RssItem>();
	private TweetItemAdapter adapterClimateX;
	
	private static List<RssItem> itemsPagasaFFWS = new ArrayList<RssItem>();
	private TweetItemAdapter adapterPagasaFFWS;
	
	/**
	 * Updated from WebHelper.isOnline by the refresh methods and onTabSelected; TaskLoader reads
	 * it to decide whether a stored copy may replace a download.
	 */
	private static boolean isOnline = false;
	/**
	 * One flag per tab index, 0 to 2, telling whether that list already has its adapter attached
	 * in this instance. As an instance field it starts false after a restart, so adapters are
	 * reattached even though the static lists persist.
	 */
	private boolean[] adapterSet = new boolean[]{false,false,false};
	
	/**
	 * Tab positions, matching the order the tabs are added in onCreate; refreshNews and
	 * onTabSelected compare getPosition() against these.
	 */
	private static final int TAB_INDEX_DOST_PAGASA = 0;
	private static final int TAB_INDEX_CLIMATEX = 1;
	private static final int TAB_INDEX_PAGASA_FFWS = 2;
	
	/**
	 * TaskDownload ids that tell TaskLoader which list a download fills and which adapter to
	 * process afterwards.
	 */
	private static final int TASK_DOST_PAGASA = 1;
	private static final int TASK_CLIMATEX = 2;
	private static final int TASK_PAGASA_FFWS = 3;
	
	/**
	 * Saved tab tag, one of "dost_pagasa", "climatex" or "pagasa_ffws"; any other value falls back
	 * to the first tab in onCreate.
	 */
	private static String preferenceNewsTab;
	/**
	 * Style resource chosen from the theme preference; it is compared with Theme_Sherlock_Light to
	 * pick light or dark layouts and menus.
	 */
	private static int preferenceTHEME;
	private SharedPreferences preferences;
	private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	/**
	 * Set by the preference listener on a theme change and consumed by onResume, which restarts
	 * the activity so the new theme is applied.
	 */
	private static boolean restart = false;
		
	/**
	 * Item under the last long-press, set in onCreateContextMenu and read by
	 * onContextItemSelected; null when the press was not on a feed row.
	 */
	private RssItem currentRssItem = null;
	
	private ListView lvSlidingMenu;
	
	/**
	 * Each tip toast is shown at most once per activity instance, pull-to-refresh first; see
	 * showTip.
	 */
	private boolean showTipPullToRefresh = true, showTipItemMenu = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is read first because setTheme has to run before super.onCreate and before any
		// view is inflated; any stored value other than "light" selects the dark Sherlock theme.
		preferences = this.getSharedPreferences("NOAHSettings", Context.MODE_MULTI_PROCESS);
		if (preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light")) {
			preferenceTHEME = R.style.Theme_Sherlock_Light;
		} else {
			preferenceTHEME = R.style.Theme_Sherlock;
		}
		setTheme(preferenceTHEME);
		
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; this enables the spinner that
        // TaskLoader shows while loading, which starts hidden below.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setSlidingActionBarEnabled(true);
        
        setContentView(R.layout.activity_news);
        setBehindContentView(R.layout.layout_slide_menu);
        
        setSupportProgressBarIndeterminateVisibility(false);

    	preferenceNewsTab = preferences.getString(getString(R.string.preferences_key_news_tab), "dost_pagasa");
    	
        final boolean isLight = (preferenceTHEME == R.style.Theme_Sherlock_Light);
        
        // Setup Custom Nav Bar
        LayoutInflater inflater = LayoutInflater.from(this);
		// The custom nav view carries the title and the refresh button, and its layout follows the
		// chosen theme.
		View customNav = inflater.inflate((isLight ? R.layout.custom_view_common_top_light : R.layout.custom_view_common_top_dark), null);
        getSupportActionBar().setCustomView(customNav);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        TextView tvCustomTitle = (TextView)customNav.findViewById(R.id.tvCustomTitle);
        tvCustomTitle.setText(getString(R.string.activity_news_title));
        ibCustomRefresh = (ImageButton) customNav.findViewById(R.id.ibCustomRefresh);
        ibCustomRefresh.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		refreshNews();
        	}
        });
        
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setTitle("");
		
    	// Views and toasts built from the themed context match the action bar; the background
    	// loader uses it too.
    	context = getSupportActionBar().getThemedContext();   	
        
		// Setup Slide Menu
        final ArrayList<SlideMenuItem> listSlideMenu = UIHelper.getSlideMenuItems(isLight);
        SlideMenuItemAdapter adapterSlideMenu = new SlideMenuItemAdapter(context,
				R.layout.list_item_slide_menu, listSlideMenu);
        lvSlidingMenu = (ListView)findViewById(R.id.lvSlideMenu);
		lvSlidingMenu.setAdapter(adapterSlideMenu);
		// A tap always closes the slide menu; any entry other than this screen's is handled 100 ms
		// later, after toggle() has started.
		lvSlidingMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, final int index, long l) {
				toggle();
				// item 2 is this news screen
				if (listSlideMenu.get(index).getId() != Constants.MENU_NEWS) {
			        new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							UIHelper.slideMenuItemSelected(ActivityNews.this, listSlideMenu.get(index));
						}			        	
			        }, 100);
				}
			}		            		
		});
		
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
               
        // Enable pull-to-refresh
        lvNewsDOSTPagasa = (PullToRefreshListView) findViewById(R.id.lvNewsDOSTPagasa);
        // A pull always refreshes with the cache flag off, unlike the first load that
        // onTabSelected starts for an empty list.
        lvNewsDOSTPagasa.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshDOSTPagasaFacebook(false);
			}
        });
        
        // List positions run one ahead of the item list, so position 1 opens element 0;
        // onCreateContextMenu applies the same index - 1 shift.
        lvNewsDOSTPagasa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int index, long l) {
				openRssItem(itemsDOSTPagasa.get(index - 1));
			}
		});
        
        // Long-presses on each list open the menu built in onCreateContextMenu.
        registerForContextMenu(lvNewsDOSTPagasa);
        
        // The adapter wraps the static list itself, so TaskLoader's changes to the list show after
        // notifyDataSetChanged. The string argument matches the prefix TaskLoader strips from this
        // feed's text.
        adapterDOSTPagasa = new TweetItemAdapter(context, R.layout.tweet_item,
        		itemsDOSTPagasa, "dost_pagasa");
        
        lvNewsClimateX = (PullToRefreshListView) findViewById(R.id.lvNewsClimateX);
        lvNewsClimateX.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshClimateXTwitter(false);
			}
        });
        
        lvNewsClimateX.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int index, long l) {
				openRssItem(itemsClimateX.get(index - 1));
			}
		});
        
        registerForContextMenu(lvNewsClimateX);
        
        adapterClimateX = new TweetItemAdapter(context, R.layout.tweet_item,
        		itemsClimateX, "PHClimateX");

        lvNewsPagasaFFWS = (PullToRefreshListView) findViewById(R.id.lvNewsPagasaFFWS);
        lvNewsPagasaFFWS.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshPagasaFFWSTwitter(false);
			}
        });
        
        lvNewsPagasaFFWS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int index, long l) {
				openRssItem(itemsPagasaFFWS.get(index - 1));
			}
		});
        
        registerForContextMenu(lvNewsPagasaFFWS);
        
        adapterPagasaFFWS = new TweetItemAdapter(context, R.layout.tweet_item,
        		itemsPagasaFFWS, "PAGASAFFWS");
                
        // Each tab's tag is what onTabSelected branches on and what gets saved as the tab
        // preference; the add order defines positions 0, 1 and 2.
        ActionBar.Tab tabNewsDOSTPagasa = getSupportActionBar().newTab();
        tabNewsDOSTPagasa.setTag("dost_pagasa");
        tabNewsDOSTPagasa.setText(getString(R.string.news_pagasa_title));        
        tabNewsDOSTPagasa.setTabListener(this);
        getSupportActionBar().addTab(tabNewsDOSTPagasa);
        
        ActionBar.Tab tabNewsClimateX = getSupportActionBar().newTab();
        tabNewsClimateX.setTag("climatex");
        tabNewsClimateX.setText(getString(R.string.news_climatex_title));
        tabNewsClimateX.setTabListener(this);
        getSupportActionBar().addTab(tabNewsClimateX);       
        
        ActionBar.Tab tabNewsPagasaFFWS = getSupportActionBar().newTab();
        tabNewsPagasaFFWS.setTag("pagasa_ffws");
        tabNewsPagasaFFWS.setText(getString(R.string.news_pagasaffws_title));
        tabNewsPagasaFFWS.setTabListener(this);
        getSupportActionBar().addTab(tabNewsPagasaFFWS);
        
        LogHelper.d("preferenceNewsTab: " + preferenceNewsTab);
        
        // Selecting the saved tab leads to onTabSelected, which loads that feed.
        if (preferenceNewsTab.equals("climatex")) {
        	getSupportActionBar().selectTab(tabNewsClimateX);
        } else if (preferenceNewsTab.equals("pagasa_ffws")) {
        	getSupportActionBar().selectTab(tabNewsPagasaFFWS);
        } else { // dost_pagasa
        	getSupportActionBar().selectTab(tabNewsDOSTPagasa);
        }
        
        // Only the theme key is acted on; the tab key that onTabSelected writes also arrives here
        // and is ignored. The new style is recorded and restart is flagged rather than applied
        // immediately; a non-light value stores Theme_Sherlock_Light_DarkActionBar here.
        settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {							
				LogHelper.d("ActivityNews: onSharedPreferences changed " + key);
				if (key.equals(getString(R.string.preferences_key_theme))) {
					preferenceTHEME = (preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light") ?
							R.style.Theme_Sherlock_Light : R.style.Theme_Sherlock_Light_DarkActionBar);
					restart = true;
				}
			}
        };
		preferences.registerOnSharedPreferenceChangeListener(settingsListener);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// restart is cleared before the posted restart so the new instance does not restart again.
    	// Posting defers the work until onResume has returned; the same intent is restarted with
    	// transitions set to 0 and the no-animation flag.
    	if (restart) {
			restart = false;
	        new Handler().post(new Runnable() {
	        	public void run() {
	        		Intent intent = getIntent();
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					overridePendingTransition(0, 0);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
	        	}
	        });
    	}
    }
    
    @Override
    protected void onDestroy() {
    	try {
    		// Stops this instance from reacting to theme changes once destroyed; any exception is
    		// only logged, so super.onDestroy still runs.
    		preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
    	} catch (Exception e) {
    		LogHelper.e("Error unregistering settingsListener", e);    		
    	}
    	super.onDestroy();
    }
    
    /* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Same theme test as onCreate, used to pick the light or dark menu resource.
		boolean isLight = (preferenceTHEME == R.style.Theme_Sherlock_Light);
		MenuInflater inflater = getSupportMenuInflater();
		if (isLight) {
			inflater.inflate(R.menu.action_bar_light, menu);	
		} else {
			inflater.inflate(R.menu.action_bar_dark, menu);
		}
		
		// Set menu item always hidden
		menu.getItem(Constants.MENU_SHARE).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		
		return super.onCreateOptionsMenu(menu);
	}
    
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button opens or closes the slide menu.
			case android.R.id.home: // toggle slide menu
				toggle();
				break;
				
			// Passes UIHelper.takeScreenshot the file name share_news.png and a text built as app
			// name, " - ", screen title.
			case R.id.menuShare: // share
				UIHelper.takeScreenshot(this, null, "share_news.png", true, getString(R.string.app_name) + " - " +
						getString(R.string.activity_news_title));
				break;				
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// After setup every selection loads. During the first call only the first tab loads, and
		// only when the saved tag is "dost_pagasa"; any other first call just clears firstLoad, so
		// the later selectTab in onCreate does the load.
		if (!firstLoad || (tab.getPosition() == TAB_INDEX_DOST_PAGASA && preferenceNewsTab.equals("dost_pagasa"))) {
			if (tab.getTag().equals("dost_pagasa")) { // PAGASA/DOST Facebook news
				lvNewsDOSTPagasa.setVisibility(View.VISIBLE);
				lvNewsClimateX.setVisibility(View.GONE);
				lvNewsPagasaFFWS.setVisibility(View.GONE);
				
				// An empty list means nothing has loaded yet in this process, so the feed loads
				// with the cache allowed. Otherwise the adapter is reattached and the feed is
				// refetched only when online and the stored copy is at least
				// CACHE_TWITTER_FEED_MAX_MS old; with no stored copy nothing is refetched.
				if (itemsDOSTPagasa.size() == 0) {
					refreshDOSTPagasaFacebook(true);
				} else {
					processDOSTPagasaAdapter();
					// check if page needs to be refreshed
					isOnline = WebHelper.isOnline(context);
					if (isOnline) {
						DBCache dbCacheDOSTPagasaFacebook = 
								DBCacheHelper.getDBCacheByUrl(context, "https://www.facebook.com/feeds/page.php?format=rss20&id=302746419835274");
						if (dbCacheDOSTPagasaFacebook != null) {
							if (DBCacheHelper.getCurrentTimeDiff(dbCacheDOSTPagasaFacebook) >= Constants.CACHE_TWITTER_FEED_MAX_MS) {
								refreshDOSTPagasaFacebook(false);
							}
						}
					}
				}
			} else if (tab.getTag().equals("climatex")) {
				lvNewsDOSTPagasa.setVisibility(View.GONE);
				lvNewsClimateX.setVisibility(View.VISIBLE);
				lvNewsPagasaFFWS.setVisibility(View.GONE);
				
				// Same flow as the first tab, using the second list, its feed URL and
				// refreshClimateXTwitter.
				if (itemsClimateX.size() == 0) {
					refreshClimateXTwitter(true);
				} else {
					processClimateXAdapter();
					// check if page needs to be refreshed
					isOnline = WebHelper.isOnline(context);
					if (isOnline) {
						DBCache dbCacheClimateXFacebook = 
								DBCacheHelper.getDBCacheByUrl(context, "https://www.facebook.com/feeds/page.php?format=rss20&id=227648547357307");
						if (dbCacheClimateXFacebook != null) {
							if (DBCacheHelper.getCurrentTimeDiff(dbCacheClimateXFacebook) >= Constants.CACHE_TWITTER_FEED_MAX_MS) {
								refreshClimateXTwitter(false);
							}
						}
					}
				}
			} else if (tab.getTag().equals("pagasa_ffws")) {
				lvNewsDOSTPagasa.setVisibility(View.GONE);
				lvNewsClimateX.setVisibility(View.GONE);
				lvNewsPagasaFFWS.setVisibility(View.VISIBLE);
				
				// Same flow again for the third list, its feed URL and refreshPagasaFFWSTwitter.
				if (itemsPagasaFFWS.size() == 0) {
					refreshPagasaFFWSTwitter(true);
				} else {
					processPAGASAFFWSAdapter();
					// check if page needs to be refreshed
					isOnline = WebHelper.isOnline(context);
					if (isOnline) {
						DBCache dbCachePagasaFFWSTwitter = 
								DBCacheHelper.getDBCacheByUrl(context, "https://wtf.roflcopter.fr/twitter-rss/user/pagasaffws.xml");
						if (dbCachePagasaFFWSTwitter != null) {
							if (DBCacheHelper.getCurrentTimeDiff(dbCachePagasaFFWSTwitter) >= Constants.CACHE_TWITTER_FEED_MAX_MS) {
								refreshPagasaFFWSTwitter(false);
							}
						}
					}
				}
			}
		}
		
		// The first call is not saved, so setup cannot replace the stored tab; later selections,
		// including the selectTab from onCreate, store the tab's tag.
		if (!firstLoad) {
			// save current tab in settings
			preferenceNewsTab = tab.getTag().toString();
			SharedPreferences.Editor saveEditor = preferences.edit();
			saveEditor.putString(getString(R.string.preferences_key_news_tab), preferenceNewsTab);
			saveEditor.commit();
		}
		
		// Cleared after the first call whatever it did, so every later selection loads and saves.
		firstLoad = false;
	}

	/**
	 * Nothing is needed on unselect or reselect, since onTabSelected sets the visibility of all
	 * three lists.
	 */
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
	
	/* Creates the context menu for item */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The position is shifted by one as in the click listeners, so a press at position 0 gives
		// -1 and leaves currentRssItem null.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String[] menuItems = getResources().getStringArray(R.array.news_item_context_menu);
		int index = info.position - 1;

		// Item ids are the array indexes, which onContextItemSelected maps as 0 share and 1 open.
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
		// Reset so a press outside the feed rows cannot act on the previously pressed item.
		currentRssItem = null;
		
		switch (v.getId()) {
			case R.id.lvNewsDOSTPagasa:
    			if (index >= 0 && itemsDOSTPagasa.size() > index) {
    				currentRssItem = itemsDOSTPagasa.get(index);
    			}			
				break;
				
			case R.id.lvNewsClimateX:
    			if (index >= 0 && itemsClimateX.size() > index) {
    				currentRssItem = itemsClimateX.get(index);
    			}			
				break;
				
			case R.id.lvNewsPagasaFFWS:
    			if (index >= 0 && itemsPagasaFFWS.size() > index) {
    				currentRssItem = itemsPagasaFFWS.get(index);
    			}			
				break;
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/* Handles item selections */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Choices do nothing without an item; ids other than 0 and 1 just go to super.
		if (currentRssItem != null) {
			switch (item.getItemId()) {
				case 0: // share
					shareRssItem(this.currentRssItem);
					break;
				case 1: // open
					openRssItem(this.currentRssItem);
					break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Runs one feed download per execute: onPreExecute swaps the refresh button for the spinner,
	 * doInBackground fetches, parses and filters the feed into the matching static list, and
	 * onPostExecute restores the button, attaches the adapter and ends the pull-to-refresh
	 * animation.
	 */
	private class TaskLoader extends AsyncTask<TaskDownload, Void, List<TaskDownload>> {
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            ibCustomRefresh.setVisibility(View.GONE);
            setSupportProgressBarIndeterminateVisibility(true);
        }

		@Override
		protected List<TaskDownload> doInBackground(TaskDownload... params) {
			// Only params[0] is processed, so the result holds one entry, or none when executed
			// without arguments.
			List<TaskDownload> taskDownloads = new ArrayList<TaskDownload>();				
			
			if (params.length > 0) {
				TaskDownload taskDownload = params[0];
				String url = taskDownload.getUrl();
				if (url != null) {
					DBCache dbCache = DBCacheHelper.getDBCacheByUrl(context, url);
					Rss rssResults = null;
					// The stored copy is parsed only when it is younger than
					// CACHE_TWITTER_FEED_MAX_MS and the device is offline; when online, RssHelper
					// gets the URL and the task's useCache flag, even with a recent copy stored.
					if (dbCache != null && DBCacheHelper.getCurrentTimeDiff(dbCache) < Constants.CACHE_TWITTER_FEED_MAX_MS && !isOnline) {
						rssResults = RssHelper.getRss(
								new ByteArrayInputStream(dbCache.getContentBody().getBytes()),
								0);	
					} else {
						rssResults = RssHelper.getRss(url, 0, taskDownload.useCache());
					}
					if (rssResults != null) {
						LogHelper.d("downloaded url: " + url);
						int totalItems = 0;
						// filled here, then swapped into the tab's list on the UI thread
						final List<RssItem> loaded = new ArrayList<RssItem>();
						switch (taskDownload.getId()) {
							case TASK_DOST_PAGASA:
								// The list is cleared before refilling, so items from the last
								// load are replaced, not merged. The prefix is stripped from the
								// title and entries then starting with "@" are dropped;
								// "dost_pagasa: Rainfall advisory" becomes "Rainfall advisory",
								// while "dost_pagasa: @someone thanks" is skipped.
								totalItems = rssResults.getChannel().getItems().size();
								String desc = "";
								for (int i = 0; i < totalItems; i++) {
									desc = rssResults.getChannel().getItems().get(i).getTitle().replace("dost_pagasa:", "").trim();
									if (!desc.startsWith("@")) {
										rssResults.getChannel().getItems().get(i).setTitle(desc);
										loaded.add(rssResults.getChannel().getItems().get(i));
									}
								}
								// The list is refilled and an attached adapter notified on the UI
								// thread; an unattached one is attached later by onPostExecute.
								refillOnUiThread(itemsDOSTPagasa, loaded);
								if (adapterSet[TAB_INDEX_DOST_PAGASA]) {
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												adapterDOSTPagasa.notifyDataSetChanged();
											} catch (Exception e) {
												LogHelper.e("Error calling adapterDOSTPagasa.notifyDataSetChanged()", e);
											}
										}		            				
									});
								}
								break;
								
							case TASK_CLIMATEX:
								// This feed uses the description rather than the title: the
								// "PHClimateX:" prefix is stripped from it and the result replaces
								// the title, so the row shows the description text.
								totalItems = rssResults.getChannel().getItems().size();
								desc = "";
								for (int i = 0; i < totalItems; i++) {
									desc = rssResults.getChannel().getItems().get(i).getDescription().replace("PHClimateX:", "").trim();
									if (!desc.startsWith("@")) {
										rssResults.getChannel().getItems().get(i).setTitle(desc); // put description in the title
										loaded.add(rssResults.getChannel().getItems().get(i));
									}
								}
								refillOnUiThread(itemsClimateX, loaded);
								if (adapterSet[TAB_INDEX_CLIMATEX]) {
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												adapterClimateX.notifyDataSetChanged();
											} catch (Exception e) {
												LogHelper.e("Error calling adapterClimateX.notifyDataSetChanged()", e);
											}
										}		            				
									});
								}
								break;
								
							case TASK_PAGASA_FFWS:
								// Same as the branch above, with the "PAGASAFFWS:" prefix.
								totalItems = rssResults.getChannel().getItems().size();
								desc = "";
								for (int i = 0; i < totalItems; i++) {
									desc = rssResults.getChannel().getItems().get(i).getDescription().replace("PAGASAFFWS:", "").trim();
									if (!desc.startsWith("@")) {
										rssResults.getChannel().getItems().get(i).setTitle(desc); // put description in the title
										loaded.add(rssResults.getChannel().getItems().get(i));
									}
								}
								refillOnUiThread(itemsPagasaFFWS, loaded);
								if (adapterSet[TAB_INDEX_PAGASA_FFWS]) {
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												adapterPagasaFFWS.notifyDataSetChanged();
											} catch (Exception e) {
												LogHelper.e("Error calling adapterPagasaFFWS.notifyDataSetChanged()", e);
											}
										}		            				
									});
								}
								break;
						}
						// totalItems counts the feed's items before the "@" filter, so a feed
						// whose items were all dropped still reports 0; an empty feed or a null
						// parse result reports -1.
						if (totalItems > 0) {
							taskDownload.setResultCode(TaskDownload.RESULT_SUCCESS);
						} else {
							taskDownload.setResultCode(TaskDownload.RESULT_ERROR);
						}
					} else {
						taskDownload.setResultCode(TaskDownload.RESULT_ERROR);
					}
				}
				taskDownloads.add(taskDownload);
			}
			return(taskDownloads);
		}
		
		protected void onPostExecute(final List<TaskDownload> taskDownloads) {
			ibCustomRefresh.setVisibility(View.VISIBLE);
			setSupportProgressBarIndeterminateVisibility(false);
			// Each task overwrites hasError, so it ends up reflecting the last task; with one task
			// per execute that is the only one.
			boolean hasError = false;
			for (int x = 0; x < taskDownloads.size(); x++) {
				TaskDownload taskDownload = taskDownloads.get(x);
				if (taskDownload != null) {
					try {
						if (taskDownload.getResultCode() != TaskDownload.RESULT_SUCCESS) {
							hasError = true;
						} else {
							hasError = false;
						}
						// The adapter is attached here on the UI thread even after a failed
						// download, so a list filled earlier stays shown; onRefreshComplete stops
						// the animation started by setRefreshing.
						switch (taskDownload.getId()) {
							case TASK_DOST_PAGASA:
								processDOSTPagasaAdapter();
								lvNewsDOSTPagasa.onRefreshComplete();
								break;
							case TASK_CLIMATEX:
								processClimateXAdapter();
								lvNewsClimateX.onRefreshComplete();
								break;
							case TASK_PAGASA_FFWS:
								processPAGASAFFWSAdapter();
								lvNewsPagasaFFWS.onRefreshComplete();
								break;
						}
					} catch (Exception e) {
						LogHelper.e("Error in processing results.", e);
						hasError = true;
					}
				} else {
					hasError = true;
				}
			}
			// The error toast appears only when online, since offline refreshes already showed the
			// no-internet toast.
			if (hasError && WebHelper.isOnline(context)) {
				Toast.makeText(context, getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(taskDownloads);
		}
	}
	
	/**
	 * Replaces a tab's items with a load's on the UI thread, where its adapter reads them; posted
	 * ahead of that adapter's notify and of onPostExecute.
	 */
	private void refillOnUiThread(final List<RssItem> items, final List<RssItem> loaded) {
		runOnUiThread(new Runnable() {
			public void run() {
				items.clear();
				items.addAll(loaded);
			}
		});
	}
	
	/**
	 * Called by the custom refresh button; refreshes only the selected tab's feed, with the cache
	 * flag off.
	 */
	private void refreshNews() {
		switch (getSupportActionBar().getSelectedTab().getPosition()) {
			case TAB_INDEX_DOST_PAGASA:
	        	refreshDOSTPagasaFacebook(false);
				break;
			case TAB_INDEX_CLIMATEX:
				refreshClimateXTwitter(false);
				break;
			case TAB_INDEX_PAGASA_FFWS:
				refreshPagasaFFWSTwitter(false);
				break;
		}
	}
		
	/**
	 * useCache is true only when onTabSelected finds the list empty; pulls, the refresh button and
	 * stale-copy refreshes pass false. Offline forces it on and shows a toast. The last-updated
	 * label is set to the current time before the load starts, and setRefreshing shows the spinner
	 * until onPostExecute calls onRefreshComplete.
	 */
	private void refreshDOSTPagasaFacebook(boolean useCache) {
		TaskDownload taskDownload = new TaskDownload(TASK_DOST_PAGASA,
				"https://www.facebook.com/feeds/page.php?format=rss20&id=302746419835274", useCache);
		isOnline = WebHelper.isOnline(context);
		if (!isOnline) {
			taskDownload.setUseCache(true);
			Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();					
		}
		lvNewsDOSTPagasa.setLastUpdatedLabel(DateUtils.formatDateTime(context,  System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
	    lvNewsDOSTPagasa.setRefreshing();
	    new TaskLoader().execute(new TaskDownload[]{taskDownload});
	}
	
	/**
	 * Attaches the adapter once per instance; the flag is set before notifyDataSetChanged so later
	 * loader results notify it directly, and each first attach counts toward showTip.
	 */
	private void processDOSTPagasaAdapter() {
    	if (!adapterSet[TAB_INDEX_DOST_PAGASA]) {
            try {
            	lvNewsDOSTPagasa.setAdapter(adapterDOSTPagasa);
            	adapterSet[TAB_INDEX_DOST_PAGASA] = true;
            	adapterDOSTPagasa.notifyDataSetChanged();
            	showTip();
            } catch (Exception e) {
            	LogHelper.e("Error calling adapterDOSTPagasa.notifyDataSetChanged()", e);
            }
    	}		
	}
	
	/**
	 * Same flow as refreshDOSTPagasaFacebook, for the second tab's list and feed.
	 */
	private void refreshClimateXTwitter(boolean useCache) {
		TaskDownload taskDownload = new TaskDownload(TASK_CLIMATEX,
				"https://www.facebook.com/feeds/page.php?format=rss20&id=227648547357307", useCache);
		isOnline = WebHelper.isOnline(context);
		if (!isOnline) {
			taskDownload.setUseCache(true);
			Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();					
		}
		lvNewsClimateX.setLastUpdatedLabel(DateUtils.formatDateTime(context,  System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
	    lvNewsClimateX.setRefreshing();
	    new TaskLoader().execute(new TaskDownload[]{taskDownload});
	}
	
	/**
	 * Same as processDOSTPagasaAdapter, for the second tab.
	 */
	private void processClimateXAdapter() {
    	if (!adapterSet[TAB_INDEX_CLIMATEX]) {
            try {
            	lvNewsClimateX.setAdapter(adapterClimateX);
            	adapterSet[TAB_INDEX_CLIMATEX] = true;
            	adapterClimateX.notifyDataSetChanged();
            	showTip();
            } catch (Exception e) {
            	LogHelper.e("Error calling adapterClimateX.notifyDataSetChanged()", e);
            }
		} 
	}
	
	/**
	 * Same flow as refreshDOSTPagasaFacebook, for the third tab's list and feed.
	 */
	private void refreshPagasaFFWSTwitter(boolean useCache) {
		TaskDownload taskDownload = new TaskDownload(TASK_PAGASA_FFWS,
				"https://wtf.roflcopter.fr/twitter-rss/user/pagasaffws.xml", useCache);
		isOnline = WebHelper.isOnline(context);
		if (!isOnline) {
			taskDownload.setUseCache(true);
			Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();					
		}
		lvNewsPagasaFFWS.setLastUpdatedLabel(DateUtils.formatDateTime(context,  System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
	    lvNewsPagasaFFWS.setRefreshing();
	    new TaskLoader().execute(new TaskDownload[]{taskDownload});
	}
	
	/**
	 * Same as processDOSTPagasaAdapter, for the third tab.
	 */
	private void processPAGASAFFWSAdapter() {
    	if (!adapterSet[TAB_INDEX_PAGASA_FFWS]) {
            try {
            	lvNewsPagasaFFWS.setAdapter(adapterPagasaFFWS);
            	adapterSet[TAB_INDEX_PAGASA_FFWS] = true;
            	adapterPagasaFFWS.notifyDataSetChanged();
            	showTip();
            } catch (Exception e) {
            	LogHelper.e("Error calling adapterPagasaFFWS.notifyDataSetChanged()", e);
            }        				
    	} 
	}
	
	/**
	 * String.replace changes every occurrence, so a link containing "/statuses/123" opens as
	 * "/status/123". Any exception, including one from a null link, is only logged.
	 */
	private void openRssItem(RssItem rssItem) {
		try {
			WebHelper.openBrowser(rssItem.getLink().replace("statuses", "status"), context);
		} catch (Exception e) {
			LogHelper.e("Error in openRssItem.", e);        				
		}
	}
	
	/**
	 * Passes the description as the text and the title as the second argument to
	 * WebHelper.shareText; failures are only logged.
	 */
	private void shareRssItem(RssItem rssItem) {
		try {
			WebHelper.shareText(rssItem.getDescription(), rssItem.getTitle(), context);
		} catch (Exception e) {
			LogHelper.e("Error in shareRssItem.", e);        				
		}
	}
	
	/**
	 * Runs on each first adapter attach: the first attach shows the pull-to-refresh tip, the
	 * second the item-menu tip, and the third shows nothing.
	 */
	private void showTip() {
		if (showTipPullToRefresh) {
			showTipPullToRefresh = false;
			Toast.makeText(context, getString(R.string.tip_news_pull_to_refresh), Toast.LENGTH_LONG).show();		
		} else if (showTipItemMenu) {
			showTipItemMenu = false;
			Toast.makeText(context, getString(R.string.tip_news_item_menu), Toast.LENGTH_LONG).show();
		}
	}
}
