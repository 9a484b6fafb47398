/*
 * Shows the user's favorite recordings as a list grouped under pinned date headers, with a
 * snapshot image for each entry and pull-to-refresh. A browse task returns the entries, which are
 * filtered for temporary files, sorted newest first, indexed by date and flattened into header and
 * item rows for the adapter. Background tasks report back only through a handler that holds the
 * fragment weakly and drops messages once the activity is gone. Snapshots are looked up in a
 * memory cache, then on disk, and are otherwise requested from a task whose reply fills both.
 * Tapping an entry opens playback, and a returned removal drops that entry and rebuilds the rows.
 */
package com.teltario.aicam.aicam_android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import com.squareup.leakcanary.RefWatcher;
import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.FavoriteEntity;
import com.teltario.aicam.aicam_android.task2.FileBrowseTask;
import com.teltario.aicam.aicam_android.task.FavoriteFolderTask;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.task.RemoveFileTask;
import com.teltario.aicam.aicam_android.task.VideoSnapshotTask;
import com.hb.views.PinnedSectionListView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class  FavoriteFragment extends android.support.v4.app.Fragment {

	/**
	 * Replaced with a fresh dialog each time the handler shows the error message, so it always
	 * refers to the dialog currently on screen.
	 */
	protected android.support.v7.app.AlertDialog alertDialog;
	private SwipeRefreshLayout refreshLayout;
	private PinnedSectionListView listView;



	private AiCamManager fileStorage = null;

	private FavoriteAdapter adapter;
	private DialogInterface.OnClickListener okListener;

	/**
	 * Shorter side of the display in pixels, taken in onActivityCreated; row height is measured
	 * against 40% of it.
	 */
	private int minScreenSize = 0;
	/**
	 * Zero until the first row has been measured in onBrowseComplete; after that, every snapshot
	 * view uses it as its minimum height.
	 */
	private int itemHeight = 0;

	/**
	 * Entries are kept in fileNameComparator order; ListItem.position and the index lists in
	 * sectionDateMap are indices into this list, so both must be rebuilt after any change to it.
	 */
	private List<FavoriteEntity> favoriteItems = new ArrayList<>();
	/**
	 * Maps each entry's dateKey to the ascending indices of its entries in favoriteItems.
	 */
	private HashMap<String, List<Integer>> sectionDateMap = new HashMap<>();
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place rather than
	 * reassigned.
	 */
	private List<ListItem> displayItems = new ArrayList<>();

	private LruCache<String, Bitmap> bitmapCache;
	/**
	 * Orders yyyyMMdd keys newest first by comparing the parsed times in reverse. If either key
	 * fails to parse, it falls back to plain case-insensitive ascending order.
	 */
	Comparator<String> dateComparator = new Comparator<String>() {
		@Override
		public int compare(String date1, String date2) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			try {
				c1.setTime(format.parse(date1));
				c2.setTime(format.parse(date2));
				Timestamp t1 = new Timestamp(c1.getTimeInMillis());
				Timestamp t2 = new Timestamp(c2.getTimeInMillis());
				return t2.compareTo(t1);
			} catch (Exception e) {
				Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
			}
			return date1.compareToIgnoreCase(date2);
		}
	};

	/**
	 * Sorts newest first by the first 14 characters of the last underscore-separated part of each
	 * file name. That part must be at least 14 characters long, or substring throws.
	 */
	Comparator<FavoriteEntity> fileNameComparator = new Comparator<FavoriteEntity>() {
		@Override
		public int compare(FavoriteEntity entity1, FavoriteEntity entity2) {
			String[] temp = entity1.getFileName().split("_");
			String value1 = temp[temp.length-1].substring(0, 14);
			temp = entity2.getFileName().split("_");
			String value2 = temp[temp.length-1].substring(0, 14);

			return value2.compareTo(value1);
		}
	};

	private Handler handler;

	/**
	 * One row of the list: type 1 is a date header whose text is a dateKey, and type 0 is an entry
	 * whose text is its fileId and whose position indexes favoriteItems.
	 */
	static class ListItem {
		final public String text;
		final public int type;
		int position;
		ListItem(int type, String text) {
			this.type = type;
			this.text = text;
		}
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Its result reaches the fragment only as a handler message; arg1 10033 leads on to
	 * refreshFavorites.
	 */
	private void fetchFavorites() {
		FavoriteFolderTask task = new FavoriteFolderTask(handler, "AicamFavorite", 1);
		task.start();
	}

	private void buildDisplayList() {
		ArrayList<String> dateKeys = new ArrayList<>();
		for (String key : sectionDateMap.keySet()) {
			dateKeys.add(key);
		}
		Collections.sort(dateKeys, dateComparator);
		displayItems.clear();
		for (String key : dateKeys) {
			ListItem item = new ListItem(1, key);
			displayItems.add(item);
			for (int i : sectionDateMap.get(key)) {
				item = new ListItem(0, favoriteItems.get(i).getFileId());
				item.position = i;
				displayItems.add(item);
			}
		}
	}

	/**
	 * Runs when browsing fails with error code 2. It clears the stored service configuration and
	 * starts a new login that reports to the same handler.
	 */
	private void syncFavoritesToServer() {
		ProfileLoader aiCamLogin = new ProfileLoader(handler);
		aiCamLogin.clearServiceConfig();
		aiCamLogin.startLogin();
	}

	private void refreshFavorites() {

		// The browse callbacks run later, so the fragment may be detached by then;
		// onBrowseComplete checks for this before touching views.
		FileBrowseTask bt = new FileBrowseTask("favorite", 0) {
			@Override
			protected void onError(int errorCode) {
				if(errorCode == 2){
					String tempTag ="[" + this.getClass().getSimpleName() + "]  runGetfavorites EXC_AAA";
					syncFavoritesToServer();
				}
			}
			@Override
			protected void onBrowseComplete(List<FavoriteEntity> newSetFav, HashMap<String, String> deviceList, List<FavoriteEntity> newSetPlayback) {

				// The spinner is stopped even on this early return, so the refresh gesture never
				// stays stuck.
				if (fileStorage.deviceNatMap == null || FavoriteFragment.this.getActivity() == null) {
					refreshLayout.setRefreshing(false);
					return;
				}

				List<FavoriteEntity> favTempEntities = new ArrayList<FavoriteEntity>();
				if (favoriteItems != null) {
					favoriteItems.clear();
				}
				for (FavoriteEntity fe : newSetFav) {
					if (fe.getFileName().contains("temp")) {
						favTempEntities.add(fe);
					} else {
						favoriteItems.add(fe);
					}
				}

				// Temporary entries of the last day stay listed until their finished file exists; all others are deleted
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
				for (FavoriteEntity fe : favTempEntities) {
					boolean checkTempExist = false;
					// Only temporary entries created within the last 86400000 ms (24 hours) come
					// here; checkTempExist is set for each of them, so only older ones reach the
					// deletion block below.
					if (fe.getCreatedTime() >= calendar.getTimeInMillis() - 86400000) {
						int favIdx = -1;
						for (int i = 0; i < favoriteItems.size(); i++) {
							// The finished file's name is taken to be the first 33 characters of
							// the temporary name; a match means processing has finished and the
							// temporary copy can go.
							if (favoriteItems.get(i).getFileName().equals(fe.getFileName().substring(0, 33))) {
								favIdx = i;
								break;
							}
						}

						if (favIdx > -1) {
							if (fileStorage.deviceNatMap.containsKey(fe.getFileName())) {
								fileStorage.deviceNatMap.remove(fe.getFileName());
							}
							new RemoveFileTask(handler, fe.getFileId(), "DeleteTEMP").start();
						} else
							favoriteItems.add(fe);
						checkTempExist = true;
					}

					if (!checkTempExist){
						if (fileStorage.deviceNatMap.containsKey(fe.getFileName()))
							fileStorage.deviceNatMap.remove(fe.getFileName());

						new RemoveFileTask(handler, fe.getFileId(), "DeleteTEMP").start();
					}
				}

				// Rebuilt from the kept entries, so the shared map ends up holding exactly name to
				// fileId for every listed favorite.
				fileStorage.deviceNatMap.clear();
				for (FavoriteEntity fe : favoriteItems)
					fileStorage.deviceNatMap.put(fe.getFileName(), fe.getFileId());

				// Sorting must come before buildDateIndex, because the index lists record
				// positions in the sorted list.
				Collections.sort(favoriteItems, fileNameComparator);

				buildDateIndex(favoriteItems);
				buildDisplayList();

				if (adapter == null) {
					adapter = new FavoriteAdapter(FavoriteFragment.this, displayItems);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(adapter);
					listView.setShadowVisible(false);
					listView.setFastScrollEnabled(false);
					listView.setVerticalScrollBarEnabled(false);
				} else {
					adapter.notifyDataSetChanged();
				}

				// Measures the first row once. For example, a 1080-pixel short side gives an exact
				// height spec of 432 pixels, and the measured height then becomes the minimum for
				// all snapshot views.
				if (itemHeight == 0 && favoriteItems.size() > 0) {
					View itemView = listView.getAdapter().getView(0, null, listView);
					if (itemView != null) {
						itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec((Double.valueOf((double) minScreenSize * 0.4)).intValue(), View.MeasureSpec.EXACTLY));
						itemHeight = itemView.getMeasuredHeight();
					}
				}

				refreshLayout.setRefreshing(false);
			}
		};
		bt.execute((Void)null);

	}

	/**
	 * Holds the fragment through a WeakReference, so queued messages do not keep a destroyed
	 * fragment in memory.
	 */
	private static class FavoriteHandler extends Handler {
		private WeakReference<FavoriteFragment> activityRef;
		public FavoriteHandler(FavoriteFragment fragment){
			activityRef = new WeakReference<>(fragment);
		}

		/**
		 * For arg1 10021, the snapshot is cached under the bare fileId and saved under "Favorite_"
		 * plus the fileId, which is the name loadSnapshot looks for on disk. The notify then
		 * redraws the rows so they pick up the cached image.
		 */
		private void handleSnapshotMessage(Message msg){
			FavoriteFragment fragment = activityRef.get();
			switch (msg.arg1){
				case 10021:
					fragment.cacheBitmap(msg.getData().getString("fileId", ""), (Bitmap) msg.getData().getParcelable("snapshot"));
					fragment.saveSnapshot("Favorite_" + msg.getData().getString("fileId", ""), (Bitmap) msg.getData().getParcelable("snapshot"));
					fragment.adapter.notifyDataSetChanged();
					break;
				case 100213:
					if(fragment.alertDialog.isShowing())
						fragment.alertDialog.dismiss();
					// A new dialog is built only after any dialog still showing has been
					// dismissed.
					fragment.alertDialog = new   AlertDialog.Builder(fragment.getActivity()).create();

					fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_caexception));
					fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.alertdialog_btn_ok), fragment.okListener);

					fragment.alertDialog.show();
					break;
			}
		}

		/**
		 * Only arg1 10033 and 100333 trigger work, a refresh or a folder fetch respectively; the
		 * other listed codes only build a tag string.
		 */
		private void handleApiResult(Message msg){
			FavoriteFragment fragment = activityRef.get();
			switch (msg.arg1) {
				case 10033:
					fragment.refreshFavorites();
					break;
				case 100333:
					fragment.fetchFavorites();
					break;
				case 10034:
				case 100326:
				case 100334:
					String tempTag = "[" + this.getClass().getSimpleName() + "] handle failed AWS API: " + msg.arg1;
					break;
				case 100325:
					tempTag = "[" + fragment.getClass().getSimpleName() + "] handle AWS API: " + msg.arg1;
					break;
				default:
					break;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment is collected, detached or finishing are
			// ignored, because both sub-handlers use the fragment's activity and views.
			FavoriteFragment fragment = activityRef.get();
			if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
				return;
			}

			switch (msg.what){
				case 1003:
					this.handleApiResult(msg);
					break;

				case 1002:
					this.handleSnapshotMessage(msg);
					break;
			}
		}
	};

	/**
	 * Writes the bitmap as a JPEG at quality 100 and returns what compress reports. It returns
	 * false for null arguments or when the file cannot be opened; errors on closing are only
	 * logged.
	 */
	public static boolean saveBitmapToFile(File output, Bitmap bitmap) {
		if (output == null || bitmap == null)
			return false;
		FileOutputStream fo = null;
		BufferedOutputStream bos = null;
		boolean result = false;
		try {
			fo = new FileOutputStream(output);
			bos = new BufferedOutputStream(fo);
			result = bitmap.compress(Bitmap.CompressFormat.JPEG , 100 , bos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// The buffered stream is closed first, so its remaining bytes reach the file.
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					Log.e("AiCam_Debug", e.toString());
				}
			}

			if (fo != null) {
				try {
					fo.close();
				} catch (Exception e) {
					Log.e("AiCam_Debug", e.toString());
				}
			}
		}

		return result;
	}

	/**
	 * Turns a yyyyMMdd string into yyyy-MM-dd. If parsing fails, the calendar keeps the current
	 * time, so today's date is returned.
	 */
	private String formatShortDate(String sourceDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(format.parse(sourceDate));
		} catch (Exception e) {
			Log.e("AiCam_Debug", "[" + FavoriteFragment.class.getSimpleName() + "] " + e.toString());
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return sdf.format(cal.getTime());
	}

	/**
	 * Builds header text as ordinal day, uppercase US short month, then year. As in
	 * formatShortDate, a key that fails to parse yields the current date.
	 */
	private String formatLongDate(String sourceDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(format.parse(sourceDate));
		} catch (Exception e) {
			Log.e("AiCam_Debug", "[" + FavoriteFragment.class.getSimpleName() + "] " + e.toString());
		}
		String year = String.valueOf(cal.get(Calendar.YEAR));
		String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US).toUpperCase();
		String day = "";
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		// The 11th to 13th take "th"
		switch ((dayOfMonth / 10 == 1) ? 0 : (dayOfMonth % 10)) {
			case 1:
				day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "st";
				break;
			case 2:
				day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "nd";
				break;
			case 3:
				day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "rd";
				break;
			default:
				day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "th";
				break;
		}
		return day + " " + month + ", " + year;
	}

	/**
	 * Groups indices by dateKey in list order. Because positions only increase, each index list
	 * stays ascending and follows the sorted order of newSetFav.
	 */
	private void buildDateIndex(List<FavoriteEntity> newSetFav) {
		int position = 0;
		sectionDateMap.clear();
		for (FavoriteEntity fe : newSetFav) {
			if (!sectionDateMap.containsKey(fe.dateKey)) {
				sectionDateMap.put(fe.dateKey, new ArrayList<Integer>());
				sectionDateMap.get(fe.dateKey).add(position);
			} else {
				if (!sectionDateMap.get(fe.dateKey).contains(position))
					sectionDateMap.get(fe.dateKey).add(position);
			}
			position++;
		}
	}

	/**
	 * The first bitmap stored for an id is kept; later ones for the same id are ignored while it
	 * remains in the cache.
	 */
	public void cacheBitmap(String fileId, Bitmap snapshot) {
		if (getCachedBitmap(fileId) == null) {
			bitmapCache.put(fileId, snapshot);
		}
	}

	/**
	 * Creates the file if needed, then overwrites it with the bitmap. A failure to create the file
	 * is only printed, and saving is still attempted.
	 */
	public void saveSnapshot(String fileId, Bitmap snapshot) {
		File file = new File(AiCamManager.snapshotDir, fileId);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		saveBitmapToFile(file, snapshot);
	}

	public Bitmap getCachedBitmap(String fileId) {
		return bitmapCache.get(fileId);
	}

	/**
	 * Looks in the memory cache, then for "Favorite_" plus the fileId on disk. Failing both, it
	 * shows the placeholder and starts a snapshot task, whose reply through the handler caches the
	 * image, saves it and redraws.
	 */
	public void loadSnapshot(String fileId, ImageView snapshotView) {
		Bitmap snapshot = getCachedBitmap(fileId);
		if (snapshot != null) {
			snapshotView.setImageBitmap(snapshot);
		} else {
			File file = new File(AiCamManager.snapshotDir, "Favorite_" + fileId);
			if (file.exists()) {
				FileInputStream is = null;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Reads only the image dimensions, without allocating pixels, to decide
					// whether a full decode is needed.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.toString(), options);
					// Taller-than-wide files on disk are never decoded; they keep showing the
					// placeholder.
					if (options.outHeight > options.outWidth) {
						snapshotView.setImageResource(R.drawable.loading_page);
					} else {
						is = new FileInputStream(file);
						snapshot = BitmapFactory.decodeStream(is);
						cacheBitmap(fileId, snapshot);
						snapshotView.setImageBitmap(snapshot);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							Log.e("AiCam_Debug", "[" + FavoriteFragment.class.getSimpleName() + "] " + e.toString());
						}
					}
				}
			} else {
				snapshotView.setImageResource(R.drawable.loading_page);
				VideoSnapshotTask vst = new VideoSnapshotTask(handler, fileId);
				vst.start();
			}
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// Gives the bitmap cache one eighth of the maximum heap, counted in KB to match sizeOf.
		// For example, a 262144 KB heap yields a 32768 KB cache.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 8;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};

		fileStorage = AiCamManager.getInstance();
		alertDialog = new   AlertDialog.Builder(getActivity()).create();

		Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		minScreenSize = Math.min(point.x, point.y);

		handler = new FavoriteHandler(this);
		// listView and refreshLayout come from onCreateView, which runs before this method.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			                     int visibleItemCount, int totalItemCount) {
				// Swipe-to-refresh is enabled only while the first row sits flush at the top, so
				// pulling down mid-list scrolls the list instead.
				if (listView.getChildAt(0) != null && firstVisibleItem == 0 && listView.getChildAt(0).getTop() == 0) {
					refreshLayout.setEnabled(true);
				} else {
					refreshLayout.setEnabled(false);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFavorites();
			}
		});
		// A non-empty pending device id triggers a browse straight away; otherwise the folder task
		// runs first and its reply starts the browse.
		if (fileStorage.pendingDeviceId.length() > 0)
			refreshFavorites();
		else
			fetchFavorites();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 20 matches the startActivityForResult call in onItemClick. A result of OK
		// carries the fileId of the removed entry.
		if(requestCode == 20){

			if (resultCode == Activity.RESULT_OK) {
				String removeFileID= data.getStringExtra("removeFileID");
				int deleteIdx = -1;
				// If several entries share the id, the last match is the one removed.
				for (FavoriteEntity fe : favoriteItems) {
					if (fe.getFileId().equals(removeFileID)) {
						deleteIdx = favoriteItems.indexOf(fe);
					}
				}

				if (deleteIdx > -1) {
					// The index and rows are rebuilt because removing an entry shifts the
					// positions of all the entries after it.
					favoriteItems.remove(deleteIdx);
					buildDateIndex(favoriteItems);
					buildDisplayList();
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The drawer toggle is a static field on MainActivity and may not exist yet, hence the
		// null check.
		if(MainActivity.drawerToggle !=null){
			MainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
			MainActivity.drawerToggle.syncState();
		}
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View V = inflater.inflate(R.layout.fragment_favorite, container, false);
		listView =  V.findViewById(R.id.list_favorite);
		refreshLayout= V.findViewById(R.id.swipe_aicamsurvey);
		return V;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Dropping queued messages stops late task replies from reaching this fragment.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		// Hands the destroyed fragment to LeakCanary's watcher when one is available, so a
		// retained instance would be reported.
		RefWatcher refWatcher = MyApplication.componentOf(getActivity());
		if(refWatcher != null){
			refWatcher.watch(this);
		}
	}
	/**
	 * Serves displayItems as two view types and pins the header type. It also handles row taps,
	 * opening playback with every listed entry.
	 */
	public class FavoriteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, PinnedSectionListView.PinnedSectionListAdapter {

		private WeakReference<FavoriteFragment> activityRef;
		private List<ListItem> items;
		public final class ViewHolder {
			LinearLayout sectionLayout;
			TextView sectionText;
			LinearLayout itemLayout;
			ImageView snapshotView;
			TextView dateText;
		}


		private FavoriteAdapter(FavoriteFragment fragment, List<ListItem> items) {
			activityRef = new WeakReference<>(fragment);
			inflater = LayoutInflater.from(activityRef.get().getActivity());
			this.items = items;
		}

		private LayoutInflater inflater = null;
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers and temporary (still-processing) entries cannot be clicked, so onItemClick
			// only ever sees finished entries.
			return (items.get(position).type != 1 && !favoriteItems.get(items.get(position).position).getFileName().contains("temp"));
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == 1;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct type values, 0 and 1, that getItemViewType can
			// return.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			// One layout holds both the header and the entry views; a recycled view may come from
			// either type, so both branches set the visibility of both parts.
			if (v == null) {
				holder = new ViewHolder();

				v = inflater.inflate(R.layout.fragment_favorite_listitem, null);

				holder.sectionLayout = (LinearLayout) v.findViewById(R.id.layout_section);
				holder.sectionText = (TextView) v.findViewById(R.id.txt_fav_section);
				holder.itemLayout = (LinearLayout) v.findViewById(R.id.layout_item);
				holder.snapshotView = (ImageView) v.findViewById(R.id.image_fav_snapshot);
				holder.dateText = (TextView) v.findViewById(R.id.txt_fav_datetime);

				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}

			if (items.get(position).type == 1) {
				holder.sectionLayout.setVisibility(View.VISIBLE);
				holder.itemLayout.setVisibility(View.GONE);
				String ld = formatLongDate(items.get(position).text);
				holder.sectionText.setText(ld);
				holder.sectionText.setTextColor(ContextCompat.getColor(activityRef.get().getActivity(), R.color.all_blue));
			} else {
				holder.sectionLayout.setVisibility(View.GONE);
				holder.itemLayout.setVisibility(View.VISIBLE);

				// Temporary entries show a processing label and a placeholder, and never request a
				// snapshot.
				if (favoriteItems.get(items.get(position).position).getFileName().contains("temp")) {
					String txt = formatShortDate(favoriteItems.get(items.get(position).position).getDate()) + " " +
							favoriteItems.get(items.get(position).position).getTime() + " " + getString(R.string.favoritepage_txt_processing);

					holder.dateText.setText(txt);
					holder.snapshotView.setMinimumHeight(itemHeight);
					holder.snapshotView.setImageResource(R.drawable.loading_page);
				} else {
					String txt = formatShortDate(favoriteItems.get(items.get(position).position).getDate()) + " " +
							favoriteItems.get(items.get(position).position).getTime();

					holder.dateText.setText(txt);
					holder.snapshotView.setMinimumHeight(itemHeight);
					// The row's text is the entry's fileId, which is the key loadSnapshot uses for
					// the cache and the disk file.
					loadSnapshot(items.get(position).text, holder.snapshotView);
				}


			}

			return v;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			ArrayList<CharSequence> fileIDList = new ArrayList<>();
			ArrayList<CharSequence> fileNameList = new ArrayList<>();
			ArrayList<CharSequence> ODfileIDList = new ArrayList<>();
			// The three lists are parallel and follow favoriteItems order, with an empty string
			// standing in for a missing OD file id.
			for(int i = 0; i<favoriteItems.size();i++){
				fileIDList.add(favoriteItems.get(i).getFileId());
				fileNameList.add(favoriteItems.get(i).getFileName());
				ODfileIDList.add(favoriteItems.get(i).getOdFileId()!=null? favoriteItems.get(i).getOdFileId():"");
			}
			Message pp_msg =Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("fi", favoriteItems.get(items.get(position).position).getFileId());
			bundle.putString("fiName", favoriteItems.get(items.get(position).position).getFileName());
			bundle.putCharSequenceArrayList("fileIDList",fileIDList);
			bundle.putCharSequenceArrayList("fileNameList",fileNameList);
			bundle.putCharSequenceArrayList("ODfileIDList",ODfileIDList);

			pp_msg.setData(bundle);
			Intent intent = new Intent();
			intent.setClass(getActivity(), PlaybackplayingActivity.class);
			// The bundle is built on a Message and then copied into the intent extras; the message
			// itself is never sent.
			intent.putExtras(pp_msg.getData());
			startActivityForResult(intent, 20);
		}
	}

}
