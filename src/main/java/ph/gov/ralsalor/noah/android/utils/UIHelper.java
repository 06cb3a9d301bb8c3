/*
 * Static UI helpers that work out the screen orientation, capture a view or activity as a PNG in
 * the image cache's disk directory (optionally offering it through a share chooser), and build and
 * dispatch the slide menu. The screenshot path depends on WebHelper and re-initializes its image
 * cache before asking for the directory. The ids that getSlideMenuItems puts on each menu entry
 * are the ones slideMenuItemSelected switches on, so each of the six entries leads to one activity
 * launch.
 */
package ph.gov.ralsalor.noah.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ph.gov.ralsalor.noah.android.ActivityHelp;
import ph.gov.ralsalor.noah.android.ActivityInfo;
import ph.gov.ralsalor.noah.android.ActivityListView;
import ph.gov.ralsalor.noah.android.ActivityMap;
import ph.gov.ralsalor.noah.android.ActivityNews;
import ph.gov.ralsalor.noah.android.ActivitySettings;
import ph.gov.ralsalor.noah.android.Constants;
import ph.gov.ralsalor.noah.android.R;
import ph.gov.ralsalor.noah.android.models.Screenshot;
import ph.gov.ralsalor.noah.android.models.SlideMenuItem;

public class UIHelper {

	// Falls back to comparing the display dimensions when the configuration reports no orientation
	public static int getOrientation(Context context, int width, int height) {
		int orientation = context.getResources().getConfiguration().orientation;

		// With no reported orientation, a 480 by 800 size gives portrait, 800 by 480 gives
		// landscape, and equal sides give the square constant.
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			if (width == height) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else {
				if (width < height) {
					orientation = Configuration.ORIENTATION_PORTRAIT;
				} else {
					orientation = Configuration.ORIENTATION_LANDSCAPE;
				}
			}
		}

		return orientation;
	}

	/**
	 * Returns true once the PNG is written and any share chooser is started. Any exception along
	 * the way is logged, a long toast with the share_error string is shown, and false is returned.
	 * Because the name is joined to the cache directory, an existing file of the same name is
	 * overwritten.
	 */
	public static boolean takeScreenshot(Activity _activity, View _rootView, String _filename, boolean _share, String _shareMessage) {
		try {
			Screenshot sc = null;
			// A non-null root view is captured on its own; otherwise the whole activity is
			// captured.
			if(_rootView != null){
				sc = new Screenshot(_rootView);
			}else{
				sc = new Screenshot(_activity);
			}

			// Re-creating the image cache here makes sure the disk directory exists, but it also
			// replaces whatever cache object WebHelper already held.
			WebHelper.initializeImageCache(_activity);
			String imgDir = WebHelper.getImageCache().getDiskCacheDirectory();


			File file = new File(imgDir, _filename);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
			} catch (Exception e) {
				LogHelper.e("FileOutputStream error", e);
			}

			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
			Bitmap bmSc = sc.snap();
			// Quality 100 has no effect for PNG, which is lossless.
			bmSc.compress(Bitmap.CompressFormat.PNG, 100, bos);
			try {
				bos.flush();
				bos.close();
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (IOException e) {
				LogHelper.e("Error in cleaning up streams", e);
			}

			if(_share){
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				// The URI is built from the same directory and name as the file just written, so
				// the receiving app reads that PNG.
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imgDir + "/" + _filename));
				// The chooser title is share_prefix, then the caller's message, then share_suffix.
				_activity.startActivity(Intent.createChooser(shareIntent, _activity.getString(R.string.share_prefix) + _shareMessage + _activity.getString(R.string.share_suffix)));
			}
			// Recycling after the chooser starts is fine because sharing reads from disk, not from
			// the bitmap.
			bmSc.recycle();

			return true;
		} catch (Exception e) {
			LogHelper.e("Error taking/sharing screenshot", e);
			Toast.makeText(_activity, _activity.getString(R.string.share_error), Toast.LENGTH_LONG).show();
		}

		return false;
	}


	/**
	 * Both branches add the same six ids in the same order (map, list, news, help, info, settings)
	 * with the same titles; _light only switches to the inverse icon set.
	 */
	public static ArrayList<SlideMenuItem> getSlideMenuItems(boolean _light) {
		ArrayList<SlideMenuItem> menuItems = new ArrayList<SlideMenuItem>();

		if(_light){
			menuItems.add(new SlideMenuItem(Constants.MENU_MAP, R.drawable.ic_location_map_inverse, R.string.menu_map_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_LIST, R.drawable.ic_action_list_inverse, R.string.menu_list_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_NEWS, R.drawable.ic_action_news_inverse, R.string.menu_news_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_HELP, R.drawable.ic_action_help_inverse, R.string.menu_help_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_INFO, R.drawable.ic_action_about_inverse, R.string.menu_info_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_SETTINGS, R.drawable.ic_action_settings_inverse, R.string.menu_settings_title));
		}else{
			menuItems.add(new SlideMenuItem(Constants.MENU_MAP, R.drawable.ic_location_map, R.string.menu_map_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_LIST, R.drawable.ic_action_list, R.string.menu_list_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_NEWS, R.drawable.ic_action_news, R.string.menu_news_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_HELP, R.drawable.ic_action_help, R.string.menu_help_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_INFO, R.drawable.ic_action_about, R.string.menu_info_title));
			menuItems.add(new SlideMenuItem(Constants.MENU_SETTINGS, R.drawable.ic_action_settings, R.string.menu_settings_title));
		}

		return menuItems;
	}


	/**
	 * Defaults to suppressing the transition animation.
	 */
	public static void slideMenuItemSelected(Context _context, SlideMenuItem _item) {
		slideMenuItemSelected(_context, _item, true);
	}

	public static void slideMenuItemSelected(Context _context, SlideMenuItem _item, boolean _noAnimate) {
	    // Each known id starts its activity from _context and adds FLAG_ACTIVITY_NO_ANIMATION when
	    // _noAnimate is true; an id matching no case starts nothing.
	    switch(_item.getId()){
			case Constants.MENU_MAP:{
				Intent intentMapView = new Intent(_context, ActivityMap.class);
				if(_noAnimate){
			    	intentMapView.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}
				_context.startActivity(intentMapView);
			    break;
			}

			case Constants.MENU_LIST:{
				Intent intentListView = new Intent(_context, ActivityListView.class);
		    	if(_noAnimate){
		    		intentListView.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	}
		    	_context.startActivity(intentListView);
		    	break;
			}

			case Constants.MENU_NEWS:{
				Intent intentNews = new Intent(_context, ActivityNews.class);
				if(_noAnimate){
			    	intentNews.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}
				_context.startActivity(intentNews);
				break;
			}

			case Constants.MENU_HELP:{
				Intent intentHelp = new Intent(_context, ActivityHelp.class);
		    	if(_noAnimate){
		    		intentHelp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	}
		    	_context.startActivity(intentHelp);
		    	break;
			}

			case Constants.MENU_INFO:{
				Intent intentInfo = new Intent(_context, ActivityInfo.class);
		    	if(_noAnimate){
		    		intentInfo.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	}
		    	_context.startActivity(intentInfo);
		    	break;
			}

			case Constants.MENU_SETTINGS:{
				Intent intentSettings = new Intent(_context, ActivitySettings.class);
		    	if(_noAnimate){
		    		intentSettings.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	}
		    	_context.startActivity(intentSettings);
		    	break;
			}
	    }
  	}
}
