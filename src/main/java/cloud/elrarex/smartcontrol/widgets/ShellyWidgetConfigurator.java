/*
 * Lets the user choose which device, group or scene a home-screen widget controls. onCreate builds
 * the room strip and device grid, then after 500 ms runs setUp, which reads the widget id from the
 * launching intent, lists the saved rooms and records which devices other widgets already use.
 * Choosing a room calls showDevicesForRoom, which fills a new adapter on a background thread and
 * attaches it to the grid on the UI thread. Choosing an item leads to doSelection, which writes
 * the "WIDGET_<id>…" preferences, returns RESULT_OK with a refresh intent for ShellyWidgetProvider
 * and finishes, or to noSelection, which returns RESULT_CANCELED.
 */
package cloud.elrarex.smartcontrol.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.helpers.JsonHelper;
import cloud.elrarex.smartcontrol.helpers.LocaleHelper;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.shelly.ShellyRoom;
import cloud.elrarex.smartcontrol.views.RoomAndDeviceItem;
import cloud.elrarex.smartcontrol.views.RoomAndDeviceListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ShellyWidgetConfigurator extends AppCompatActivity {
	
	//================================================================================
	//
	// Private attributes
	//
	//================================================================================
	
	private int appWidgetId;
	private TextView chooseRoomText;
	private LinearLayout llLoadingScreen;
	/**
	 * Device ids bound to every widget except this one, each mapped to a placeholder device that
	 * carries only that widget's id; used to warn before binding a device twice.
	 */
	private Map<String, ShellyDevice> widgetDevices;
	/**
	 * Read by the splash screen's keep-on-screen condition; it turns false at the end of onCreate,
	 * so the splash never waits for the delayed setUp.
	 */
	private boolean keepSplash = true;
	private RecyclerView deviceList, roomList;
	private RoomAndDeviceListAdapter deviceAdapter, roomAdapter;
	/**
	 * Entries are lowercase, and categoryCanBeUsedAsWidget lowercases its argument before the
	 * lookup.
	 */
	static List<String> devicesThatCanBeWidgets;
	/**
	 * Device currently bound to this widget, looked up in setUp; it stays null until then and also
	 * when the stored id matches no device, and it drives preselection of rooms and devices.
	 */
	private ShellyDevice thisWidgetDevice = null;
	/**
	 * Id stored under "WIDGET_<appWidgetId>", compared against group and scene item ids when
	 * preselecting.
	 */
	private String thisWidgetDeviceID;
	private String thisWidgetType;
	
	//================================================================================
	//
	// Static initializer
	//
	//================================================================================
	
	static {
		// Create a list of devices that we allow to be added as a widget.
		devicesThatCanBeWidgets = new ArrayList<>();
		devicesThatCanBeWidgets.add("relay");
		devicesThatCanBeWidgets.add("light");
		devicesThatCanBeWidgets.add("sensor");
		devicesThatCanBeWidgets.add("emeter");
		devicesThatCanBeWidgets.add("roller");
		// Group items are also filtered by their own "type", so a group appears only if that type
		// is itself in this list.
		devicesThatCanBeWidgets.add("group");
		devicesThatCanBeWidgets.add("scene");
	}
	
	//================================================================================
	//
	// Overridden methods
	//
	//================================================================================
	
	@Override
	protected void attachBaseContext(Context base) {
		// Falls back to the system language; an empty stored value leaves the base context
		// unwrapped.
		String userLanguage = Preferences.PerUserPreferences.getString("userLanguage", Locale.getDefault().getLanguage());
		if (!userLanguage.isEmpty()) {
			Utils.logData("Attaching baseContext for locale " + userLanguage);
			super.attachBaseContext(LocaleHelper.wrap(base, userLanguage));
		} else super.attachBaseContext(base);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Installed before super.onCreate so the splash covers the activity until keepSplash
		// becomes false.
		SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
		splashScreen.setKeepOnScreenCondition(() -> keepSplash);
		super.onCreate(savedInstanceState);
		
		getWindow().setStatusBarColor(getResources().getColor(R.color.darkBackground, getTheme()));
		setContentView(R.layout.activity_widget_configurator);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Utils.logIntentExtras(intent, "ShellyWidgetConfigurator");
		
		findViewById(R.id.deviceListHolder).setClipToOutline(true);
		findViewById(R.id.roomListHolder).setClipToOutline(true);
		
		chooseRoomText = findViewById(R.id.chooseRoomText);
		llLoadingScreen = findViewById(R.id.ll_loading_screen);
		llLoadingScreen.setVisibility(View.VISIBLE);
		
		deviceList = findViewById(R.id.deviceList);
		deviceList.setClipToOutline(true);
		// Three columns in portrait and five otherwise; the room adapter's grid span below uses
		// the same rule.
		deviceList.setLayoutManager(new GridLayoutManager(getApplicationContext(), getResources().getBoolean(R.bool.isPortrait) ? 3 : 5));
		
		roomAdapter = new RoomAndDeviceListAdapter(this);
		roomAdapter.setSingleItemSelection(true);
		roomAdapter.setGridItemSpan(getResources().getBoolean(R.bool.isPortrait) ? 3 : 5);
		roomAdapter.setOnSingleListItemSelectedListener(item -> showDevicesForRoom(item.getId()));
		
		roomList = findViewById(R.id.roomList);
		roomList.setClipToOutline(true);
		roomList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
		
		// With no saved devices, setUp is never run; when extras are null neither branch runs, so
		// the loading screen stays up and no widget id is read.
		if (Preferences.PerUserPreferences.getDevicesFromDeviceListAsJSON().length() == 0) {
			Utils.logData("NO DEVICES FOR WIDGET CONFIGURATOR!!");
			findViewById(R.id.tvNoDevices).setVisibility(View.VISIBLE);
			findViewById(R.id.devicesAndRoomsHolder).setVisibility(View.GONE);
			hideLoading();
		} else if (extras != null) {
			// setUp is posted to the room list's queue and runs 500 ms later on the UI thread.
			roomList.postDelayed(() -> setUp(extras), 500);
		}
		keepSplash = false;
	}
	
	//================================================================================
	//
	// Private methods
	//
	//================================================================================
	
	private void showDevicesForRoom(String roomID) {
		// The grid is emptied and the prompt restored first, so a null or empty room id leaves the
		// grid blank with the prompt showing.
		deviceList.setAdapter(null);
		chooseRoomText.setVisibility(View.VISIBLE);
		chooseRoomText.setText(R.string.label_Choose_room_to_see_devices);
		if (roomID == null || roomID.isEmpty()) return;
		showLoading();
		// A new adapter for each call, stored in the field so a later call replaces it; the loader
		// thread keeps its own reference and compares the two before showing anything.
		deviceAdapter = new RoomAndDeviceListAdapter(this);
		deviceAdapter.setHasStableIds(true);
		deviceAdapter.setSingleItemSelection(true);
		deviceAdapter.setOnSingleListItemSelectedListener(item -> {
			Utils.logData("Item selected: " + item.getData());
			ShellyDevice device = new ShellyDevice(item.getData());
			// The device is bound to another widget: Yes binds it here anyway, No cancels the
			// whole configuration and closes the activity.
			if (widgetDevices.containsKey(device.getId()) && !device.getId().equals(thisWidgetDeviceID)) {
				Utils.showMessageDialog(this,
					getString(R.string.widget_already_added),
					getString(R.string.widget_already_added_confirmation, device.getName()),
					getString(R.string.button_Yes),
					getString(R.string.button_No),
					() -> doSelection(device),
					this::noSelection,
					false);
			} else {
				doSelection(device);
			}
		});
		new Thread() {
			// This thread fills only the adapter created for its own room.
			private final RoomAndDeviceListAdapter deviceAdapter = ShellyWidgetConfigurator.this.deviceAdapter;
			
			@Override
			public void run() {
				// Add the devices for this room...
				List<ShellyDevice> devices = Preferences.PerUserPreferences.getDevicesInRoom(roomID);
				int itemToScrollTo = 0;
				// Devices are shown in ascending position order, followed by groups and then
				// scenes.
				devices.sort(Comparator.comparingLong(ShellyDevice::getPosition));
				for (ShellyDevice device : devices) {
					if (categoryCanBeUsedAsWidget(device.getCategory())) {
						RoomAndDeviceItem item = new RoomAndDeviceItem(device.toJson(), Constants.DeviceItemType.DEVICE);
						item.setBitmap(Utils.getDeviceItemImage(getApplicationContext(), item, true, 100, 100));
						// Preselects the widget's current device by case-insensitive id; the item
						// count before adding is the index the item will take, e.g. two items
						// already added gives index 2, and a later match overwrites the earlier
						// one.
						item.setSelected(thisWidgetDevice != null && device.getId().equalsIgnoreCase(thisWidgetDevice.getId()));
						if (item.isSelected()) itemToScrollTo = deviceAdapter.getItemCount();
						deviceAdapter.addItem(item);
					}
				}
				
				// Add the groups AND scenes for this room (if any)
				JSONObject groups, scenes;
				// Groups and scenes are JSON objects keyed by their ids in the per-user
				// preferences.
				groups = JsonHelper.stringToJsonObject(Preferences.PerUserPreferences.getString("groups"));
				scenes = JsonHelper.stringToJsonObject(Preferences.PerUserPreferences.getString("scenes"));
				Iterator<String> groupsIterator = groups.keys();
				Iterator<String> scenesIterator = scenes.keys();
				List<ShellyDevice> sceneList = new ArrayList<>();
				List<ShellyDevice> groupList = new ArrayList<>();
				ShellyDevice s;
				JSONObject sc, group;
				if (groups.length() > 0) {
					while (groupsIterator.hasNext()) {
						String groupId = groupsIterator.next();
						group = groups.optJSONObject(groupId);
						// A group is kept only if it exists, its type is an allowed category and
						// its "room_id" string equals the room id exactly.
						if (group != null &&
							categoryCanBeUsedAsWidget(group.optString("type")) &&
							group.optString("room_id").equals(roomID)) {
							// The group's own type is kept as groupType while its category is
							// forced to "group", matching the case in doSelection.
							s = new ShellyDevice(group.optInt("room_id"), group.optString("name"), group.optString("image"))
								.setCategory("group")
								.setId(groupId)
								.setGroup(true)
								.setGroupType(group.optString("type"));
							groupList.add(s);
						}
					}
				}
				groupList.sort(Comparator.comparingLong(ShellyDevice::getPosition));
				for (ShellyDevice device : groupList) {
					RoomAndDeviceItem item = new RoomAndDeviceItem(device.toJson(), Constants.DeviceItemType.GROUP);
					item.setBitmap(Utils.getDeviceItemImage(getApplicationContext(), item, true, 100, 100));
					// A group is preselected only when this widget's stored type is "group" and
					// its id matches.
					item.setSelected("group".equalsIgnoreCase(thisWidgetType) && thisWidgetDeviceID.equals(item.getId()));
					if (item.isSelected()) itemToScrollTo = deviceAdapter.getItemCount();
					deviceAdapter.addItem(item);
				}
				
				// Add scenes for this room (if any), skipping scenes that have a "toheat" field
				if (scenes.length() > 0) {
					while (scenesIterator.hasNext()) {
						String sceneId = scenesIterator.next();
						sc = scenes.optJSONObject(sceneId);
						if (sc != null) {
							JSONObject _meta = sc.optJSONObject("_meta");
							// A scene is kept when its "_meta.room" string equals the room id and
							// it has no "toheat" key.
							if (_meta != null && _meta.optString("room").equals(roomID) && !sc.has("toheat")) {
								s = new ShellyDevice(_meta.optInt("room"), _meta.optString("name"), _meta.optString("image"))
									.setCategory("scene")
									.setPosition(_meta.optInt("position"))
									.setId(sceneId)
									.setScene(true);
								sceneList.add(s);
							}
						} else Utils.logData("SCENE " + sceneId + " IS NULL?!?!?!?");
					}
				}
				sceneList.sort(Comparator.comparingLong(ShellyDevice::getPosition));
				for (ShellyDevice device : sceneList) {
					// a scene item takes its id and name from the scene's "_id" and "_meta"
					RoomAndDeviceItem item = new RoomAndDeviceItem(JsonHelper.addToJson(JsonHelper.addToJson(device.toJson(), "_id", device.getId()),
						"_meta", scenes.optJSONObject(device.getId()).optJSONObject("_meta")), Constants.DeviceItemType.SCENE);
					item.setBitmap(Utils.getDeviceItemImage(getApplicationContext(), item, true, 100, 100));
					// Same preselection rule as for groups, keyed on type "scene".
					item.setSelected("scene".equalsIgnoreCase(thisWidgetType) && thisWidgetDeviceID.equals(item.getId()));
					if (item.isSelected()) itemToScrollTo = deviceAdapter.getItemCount();
					deviceAdapter.addItem(item);
				}
				
				final int finalItemToScrollTo = itemToScrollTo;
				runOnUiThread(() -> {
					// Another room has been chosen since this one started loading.
					if (deviceAdapter != ShellyWidgetConfigurator.this.deviceAdapter) return;
					// The "no devices" text is set every time but only visible when nothing was
					// added.
					chooseRoomText.setVisibility((deviceAdapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);
					chooseRoomText.setText(R.string.label_No_devices_in_this_room);
					deviceList.setAdapter(deviceAdapter);
					// The scroll to the preselected item is posted 300 ms after the adapter is
					// attached.
					deviceList.postDelayed(() -> deviceList.smoothScrollToPosition(finalItemToScrollTo), 300);
					hideLoading();
				});
			}
		}.start();
	}
	
	private void setUp(@NonNull Bundle extras) {
		// A logged-out user sees the message, but room loading below still runs.
		if (Preferences.PerUserPreferences.getString("username").isEmpty()) {
			((TextView) findViewById(R.id.tvNoDevices)).setText(R.string.widget_shelly_is_logged_out);
			findViewById(R.id.tvNoDevices).setVisibility(View.VISIBLE);
			hideLoading();
		}
		
		Map<Integer, ShellyRoom> rooms = Preferences.PerUserPreferences.getSavedRooms();
		// Every "WIDGET_<id>…" key below depends on this id; without the extra it is
		// INVALID_APPWIDGET_ID.
		appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		int[] existingWidgetIDs = Utils.getWidgetIDs(getApplicationContext());
		// Room written by an earlier doSelection for this widget; the default 0 opens a room only
		// if a saved room has id 0.
		int preOpenRoomId = Preferences.getInt(getApplicationContext(), "WIDGET_" + appWidgetId + "_ROOM", 0);
		thisWidgetType = Preferences.getString(getApplicationContext(), "WIDGET_" + appWidgetId + "_TYPE");
		
		Utils.logData("All widgetIDs: " + Arrays.toString(existingWidgetIDs));
		
		thisWidgetDeviceID = Preferences.getString(getApplicationContext(), "WIDGET_" + appWidgetId);
		thisWidgetDevice = Preferences.PerUserPreferences.getDeviceFromDeviceList(thisWidgetDeviceID);
		
		Utils.logData("This widgetID, " + appWidgetId + "'s device is " + thisWidgetDeviceID);
		
		
		// Collect the devices already used by other widgets
		String deviceId;
		widgetDevices = new HashMap<>();
		// Two other widgets sharing a device leave one entry, the later widget id overwriting the
		// earlier.
		for (int widgetID : existingWidgetIDs) {
			deviceId = Preferences.getString(getApplicationContext(), "WIDGET_" + widgetID);
			Utils.logData("Widget " + widgetID + "'s device is " + deviceId);
			if (widgetID != appWidgetId) widgetDevices.put(deviceId, new ShellyDevice().setWidgetID(widgetID));
		}
		
		Utils.logData("All widget devices: " + widgetDevices);
		
		// Rooms
		List<ShellyRoom> sortedRooms = new ArrayList<>(rooms.values());
		// Rooms appear in ascending position order.
		sortedRooms.sort(Comparator.comparingInt(ShellyRoom::getPosition));
		RoomAndDeviceItem item;
		int selectedIndex = -1;
		for (ShellyRoom room : sortedRooms) {
			item = new RoomAndDeviceItem(room.toJson(), Constants.DeviceItemType.ROOM);
			item.setExpanded(false);
			item.setBitmap(Utils.getDeviceItemImage(getApplicationContext(), item, true, 100, 100));
			// The bitmap is drawn with the item collapsed; afterwards the room holding this
			// widget's current device is marked expanded, unless that device is a dummy.
			item.setExpanded(thisWidgetDevice != null && !thisWidgetDevice.isDummy() && thisWidgetDevice.getRoomID() == room.getId());
			// Index the room will take once added, e.g. the third room gives 2.
			if (preOpenRoomId == room.getId()) selectedIndex = roomAdapter.getItemCount();
			roomAdapter.addItem(item);
		}
		
		roomList.setAdapter(roomAdapter);
		// When the stored room is found it is selected and its devices loaded, and
		// showDevicesForRoom hides the loading screen itself; otherwise loading is hidden here.
		if (selectedIndex >= 0) {
			roomAdapter.setSingleSelectedItem(selectedIndex);
			Utils.logData("Pre-opening room " + preOpenRoomId + " at position " + selectedIndex);
			showDevicesForRoom(String.valueOf(preOpenRoomId));
		} else hideLoading();
	}
	
	@Override
	protected void onDestroy() {
		Utils.logData("onDestroy()");
		// Runs whether the user picked an item or cancelled, so widgets refresh after either
		// outcome.
		Utils.updateWidgets(getApplicationContext());
		super.onDestroy();
	}
	
	/**
	 * Case-insensitive: "Relay" and "relay" are both accepted.
	 */
	public static boolean categoryCanBeUsedAsWidget(@NonNull String category) {
		return devicesThatCanBeWidgets.contains(category.toLowerCase());
	}
	
	private void doSelection(ShellyDevice device) {
		// Store the selected device for this widget and return RESULT_OK with a refresh intent.
		
		switch (device.getCategory()) {
			// Only groups need extra data: their type and device array are stored, and a group
			// missing from the saved groups ends the configuration as cancelled.
			case "group":
				JSONObject groups = Preferences.PerUserPreferences.getJSONObject("groups");
				JSONObject thisGroup = groups.optJSONObject(device.getId());
				if (thisGroup == null) {
					// The group is not in the saved groups
					noSelection();
					return;
				}
				Utils.logData("A group was selected: " + thisGroup);
				Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId + "_GROUP_TYPE", thisGroup.optString("type"));
				Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId + "_GROUP_DEVICES", thisGroup.optJSONArray("devices"));
				break;
		}
		
		// "WIDGET_<id>" and its "_ROOM" and "_TYPE" keys are read back by setUp when this widget
		// is configured again, and "WIDGET_<id>" by other widgets' duplicate check.
		Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId, device.getId());
		Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId + "_TYPE", device.getCategory());
		Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId + "_NAME", device.getName());
		Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId + "_ROOM", device.getRoomID());
		Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId + "_USER", Utils.getUsername());
		Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId + "_API_URL", Preferences.PerUserPreferences.getString("userApiUrl"));
		// The stored user, API URL and token are copied from the current user's preferences at the
		// time of selection.
		Preferences.put(getApplicationContext(), "WIDGET_" + appWidgetId + "_USER_TOKEN", Preferences.PerUserPreferences.getStringForUser(Utils.getUsername(), "authToken", ""));
		
		Utils.logData("Widget " + appWidgetId + "'s device saved: " + device.toJsonString());
		
		Intent refreshIntent = new Intent(getApplicationContext(), ShellyWidgetProvider.class);
		refreshIntent.setAction("cloud.elrarex.action.REFRESH_WIDGET_DATA");
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Setting the data to the intent's own URI makes intents for different widget ids differ,
		// since Intent.filterEquals compares data.
		refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
		setResult(Activity.RESULT_OK, refreshIntent);
		
		finish();
	}
	
	private void noSelection() {
		// Returns no intent, only RESULT_CANCELED, before closing.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	//================================================================================
	//
	// Loading screen
	//
	//================================================================================
	
	private void showLoading() {
		Utils.logData("showLoading()", Log.DEBUG);
		// Posted to the UI thread, so it can be called from the loader thread as well as the UI
		// thread.
		runOnUiThread(() -> Utils.showElementWithAnimation(this, llLoadingScreen, R.anim.fade_in, true));
		
	}
	
	private void hideLoading() {
		// Also posted to the UI thread, matching showLoading.
		runOnUiThread(() -> Utils.hideElementWithAnimation(this, llLoadingScreen, R.anim.fade_out));
	}
	
}
