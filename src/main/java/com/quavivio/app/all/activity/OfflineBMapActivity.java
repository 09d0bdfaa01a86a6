/*
 * Shows the offline-map screen, with a city list, a search list and an update list, and sends
 * every download, pause, stop and delete action to a bound OfflineMapService. onCreate builds the
 * views and empty adapters, then starts and binds the service. When the binding arrives it
 * registers this activity as the service's callback and copies the service's city list, city map
 * and update elements into the adapters. Task 300 results from the service repeat that copy. The
 * listeners read the shared cityMap and updateElements fields, which refreshData replaces each
 * time.
 */
package com.quavivio.app.all.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.OfflineCityItem;
import com.quavivio.app.all.service.OfflineMapService;
import com.quavivio.app.all.widget.ClearEditView;
import com.quavivio.app.all.widget.OfflineCityAdapter;
import com.quavivio.app.all.widget.OfflineSearchAdapter;
import com.quavivio.app.all.widget.UpdateElementAdapter;
import com.quavivio.app.framework.app.BaseActivity;
import com.quavivio.app.framework.app.BaseService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PrefsUtil;

import java.util.ArrayList;

public class OfflineBMapActivity extends BaseActivity implements
		UpdateElementAdapter.OnUpdateItemClickListener,
		BaseService.ServiceCallback {

	/**
	 * Null until onServiceConnected runs and again after disconnect, so every action path checks
	 * it before use.
	 */
	private OfflineMapService mapService; // 离线地图服务引用
	private ArrayList<OfflineCityItem> cities;
	/**
	 * Keyed by city ID; the city click, search filter and search-row click all resolve cities
	 * through this map.
	 */
	private SparseArray<OfflineCityItem> cityMap;
	private ArrayList<MKOLUpdateElement> updateElements;
	private ImageButton backButton;
	private Button updateAllButton;
	private ListView updateListView;
	private ExpandableListView cityListView;
	private ClearEditView searchEdit;
	private OfflineCityAdapter cityAdapter;
	private UpdateElementAdapter updateAdapter;
	private OfflineSearchAdapter searchAdapter;
	private ListView searchListView;
	private RadioGroup tabGroup;
	private RelativeLayout cityListLayout;
	/**
	 * Read from the "FROM" intent extra in initAdapters; when true, onCreate switches to the
	 * update tab after a delay.
	 */
	private boolean fromUpdate;
	/**
	 * Created while the activity is built on the main thread, so the delayed tab switch in
	 * onCreate runs on the UI thread.
	 */
	private Handler handler = new Handler();

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// 获取到Service的用来和Activity通信的Binder
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// mapService must be assigned before showTabDialog runs, because showTabDialog
			// dereferences it.
			OfflineMapService.MapServiceBinder binder = (OfflineMapService.MapServiceBinder) iBinder;
			mapService = binder.getService();
			showTabDialog();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mapService = null;
		}
	};

	private void showTabDialog() {
		// Registers the callback first, so later task results reach onTaskResult, then loads the
		// current data.
		mapService.setCallback(this);
		refreshData();
	}

	@Override
	public void onTaskResult(int taskId, Result result) {
		// Only task 300 causes a reload; any other task ID is ignored.
		switch (taskId) {
		case 300: // 离线数据刷新
			refreshData();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips the whole setup when isRestarted() is true.
		if (!isRestarted()) {
			setContentView(R.layout.activity_offline);

			PrefsUtil.init(this);
			// initAdapters must run before the fromUpdate check below, because it sets that flag
			// and creates empty lists so the adapters have data before the service connects.
			initViews();
			initAdapters();
			setListeners();

			boolean cardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			if (cardExist) {
				// 绑定Service
				Intent i = new Intent(OfflineBMapActivity.this, OfflineMapService.class);
				// Starting the service as well as binding it keeps it running after this activity
				// unbinds in onDestroy.
				startService(i);
				bindService(new Intent(OfflineBMapActivity.this,
						OfflineMapService.class), serviceConnection,
						Context.BIND_AUTO_CREATE);

			} else {
				// 通知用户无sdcard
				Toast.makeText(this, R.string.sdcard_not_exist, Toast.LENGTH_SHORT).show();
				finish();
			}
			// Checking the right tab fires onTabChanged, which shows the city list and hides the
			// update controls.
			tabGroup.check(R.id.titlebar_rbtn_right);
			if (fromUpdate) { // 如果是从有更新提示跳进来的，要展示更新页面
				// 延时切换到更新页面
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						tabGroup.check(R.id.titlebar_rbtn_left);
						if (AllOnlineApp.sHasUpdate) {
							updateAllButton.setVisibility(View.VISIBLE);
						}
					}
				}, 400);
			}
		}
	}

	private void initViews() {
		cityListView = (ExpandableListView) findViewById(R.id.lvExp);
		updateListView = (ListView) findViewById(R.id.lv_update);
		tabGroup = (RadioGroup) findViewById(R.id.rGroup_update);
		searchListView = (ListView) findViewById(R.id.lv_search);
		searchEdit = (ClearEditView) findViewById(R.id.cte_search);
		cityListLayout = (RelativeLayout) findViewById(R.id.rl_city_list);
		backButton = (ImageButton) findViewById(R.id.left_button);
		updateAllButton = (Button) findViewById(R.id.update_all_btn);
	}

	private void initAdapters() {
		// Defaults to false when the extra is absent.
		fromUpdate = getIntent().getBooleanExtra("FROM", false);
		tabGroup.setVisibility(View.VISIBLE);
		cities = new ArrayList<OfflineCityItem>();
		updateElements = new ArrayList<MKOLUpdateElement>();
		cityMap = new SparseArray<OfflineCityItem>();
		cityListView.setGroupIndicator(null);
		cityAdapter = new OfflineCityAdapter(this, cities);
		cityListView.setAdapter(cityAdapter);
		updateAdapter = new UpdateElementAdapter(this, updateElements);
		updateListView.setAdapter(updateAdapter);
		searchAdapter = new OfflineSearchAdapter(this);
		searchListView.setAdapter(searchAdapter);
	}

	private void setListeners() {
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		updateAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a download for each element flagged for update, then disables the button.
				// An empty list leaves the button unchanged.
				if (updateElements != null && updateElements.size() > 0) {
					for (MKOLUpdateElement element : updateElements) {
						if (element.update){
							startDownload(element.cityID);
							updateAdapter.notifyDataSetChanged();
						}
					}
					updateAllButton.setEnabled(false);
				}
			}
		});

		updateAdapter.setOnUpdateItemClickListener(this);
		cityAdapter
				.setOnCityClickListener(new OfflineCityAdapter.OnCityClickListener() {
					@Override
					public void onCityClick(int cityID) {
						OfflineCityItem city = cityMap.get(cityID);
						if (city != null) {
							// Only cities whose cityType is 0 or 2 are downloaded; a city ID not
							// in cityMap, or an unbound service, does nothing.
							if ((city.cityType == 2 || city.cityType == 0) && mapService != null) {
								mapService.downloadCity(city);
							}
						}
					}
				});

		updateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final UpdateElementAdapter adapter = (UpdateElementAdapter) updateListView
						.getAdapter();
				adapter.onItemClicked(position);
			}
		});

		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabChanged(checkedId);
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			public void afterTextChanged(Editable s) {
				// Filters cityMap values whose name contains the lowercased query. Typing "AB"
				// searches for "ab", so the match is case-sensitive on the city-name side.
				if(s.length()>0&&cityMap != null&&cityMap.size()>0){
					ArrayList<OfflineCityItem> itemList = new ArrayList<OfflineCityItem>();
					for (int i = 0; i < cityMap.size(); i++) {
						OfflineCityItem city = cityMap.valueAt(i);
						if (city != null
								&& city.cityName.contains(s.toString()
								.toLowerCase())) {
							itemList.add(city);
						}
					}
					searchAdapter.setData(itemList);
					// No matches falls back to the full city list instead of showing an empty
					// search list.
					if (itemList.size() < 1) {
						cityListView.setVisibility(View.VISIBLE);
						searchListView.setVisibility(View.GONE);
					} else {
						cityListView.setVisibility(View.GONE);
						searchListView.setVisibility(View.VISIBLE);
					}
				}else{
					// An empty query, or no city data yet, restores the city list and clears the
					// search results.
					cityListView.setVisibility(View.VISIBLE);
					searchListView.setVisibility(View.GONE);
					searchAdapter.setData(null);
				}
			}
		});

		searchListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
					                        int position, long id) {
						// The row id is used directly as the cityMap key; -1 is skipped.
						if (id != -1) {
							OfflineCityItem city = cityMap.get((int) id);
							if (city != null&&mapService!=null) {
								mapService.downloadCity(city);
							}
						}
					}
				});
	}

	private void onTabChanged(int checkedId) {
		if (checkedId == R.id.titlebar_rbtn_left) {
			cityListLayout.setVisibility(View.GONE);
			updateListView.setVisibility(View.VISIBLE);
			// The update-all button appears only if at least one element has its update flag set;
			// otherwise its visibility is left unchanged.
			if (updateElements != null && updateElements.size() > 0) {
				for (MKOLUpdateElement element : updateElements) {
					if (element.update) {
						updateAllButton.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		} else {
			updateAllButton.setVisibility(View.GONE);
			cityListLayout.setVisibility(View.VISIBLE);
			updateListView.setVisibility(View.GONE);
			updateAllButton.setVisibility(View.GONE);
		}
	}

	private void refreshData(){
		// Requires a bound service. The activity's fields are replaced with the service's
		// collections, so later listener lookups read the service's data.
		cities = mapService.getCities();
		cityMap = mapService.getCityMap();
		updateElements = mapService.getUpdateElements();
		updateAdapter.setData(updateElements);
		cityAdapter.setData(cities);
		// The search adapter is only notified while its list is visible; its results are rebuilt
		// on the next text change anyway.
		if (searchListView.getVisibility() == View.VISIBLE) {
			searchAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Release and unbind happen only while bound; after a disconnect both are skipped.
		if (mapService != null) {
			mapService.release();
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	// 开始下载
	@Override
	public void startDownload(int cityID) {
		// Called by the update-all button and the update adapter; ignored while no service is
		// bound.
		if (mapService != null)
			mapService.start(cityID);
	}

	// 暂停下载
	@Override
	public void pauseDownload(int cityID) {
		if (mapService != null)
			mapService.pause(cityID);
	}

	// 停止下载
	@Override
	public void stopDownload(int cityID) {
		if (mapService != null)
			mapService.stop(cityID);
	}

	// 删除离线地图
	@Override
	public void delete(int cityID) {
		// Forwards the delete request for this city ID to the service.
		mapService.delete(cityID);
	}
}
