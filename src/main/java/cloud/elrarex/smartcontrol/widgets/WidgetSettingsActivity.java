package cloud.elrarex.smartcontrol.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;

/**
 * The widget settings, opened from the widget monitor's notification: update interval (seconds),
 * today's energy in the notification, notification shown without widgets, room name in the widget
 * title. Each is kept in the store its readers use.
 */
public class WidgetSettingsActivity extends AppCompatActivity {

    private EditText etUpdateInterval;
    private CheckBox cbShowEnergyConsumption, cbAlwaysShowNotification, cbShowRoomName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);
        etUpdateInterval = findViewById(R.id.etUpdateInterval);
        cbShowEnergyConsumption = findViewById(R.id.cbShowEnergyConsumption);
        cbAlwaysShowNotification = findViewById(R.id.cbAlwaysShowNotification);
        cbShowRoomName = findViewById(R.id.cbShowRoomName);

        etUpdateInterval.setText(Preferences.getString(this, "widgetUpdateInterval", "21600"));
        cbShowEnergyConsumption.setChecked(Preferences.getBoolean(this, "showEnergyConsumption", false));
        cbAlwaysShowNotification.setChecked(Preferences.getBoolean(this, "alwaysShowNotification", false));
        cbShowRoomName.setChecked(Preferences.PerUserPreferences.getBoolean("widgetShowRoomName", false));

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void save() {
        String interval = etUpdateInterval.getText().toString().trim();
        if (!interval.isEmpty()) Preferences.put(this, "widgetUpdateInterval", interval);
        Preferences.put(this, "showEnergyConsumption", cbShowEnergyConsumption.isChecked());
        Preferences.put(this, "alwaysShowNotification", cbAlwaysShowNotification.isChecked());
        Preferences.PerUserPreferences.put("widgetShowRoomName", cbShowRoomName.isChecked());

        // The monitor re-reads the interval and the energy setting, then the widgets redraw
        startService(new Intent(this, WidgetMonitorService.class).setAction("rearmAlarm"));
        startService(new Intent(this, WidgetMonitorService.class).setAction("showEnergyConsumption"));
        Utils.updateWidgets(this);
        finish();
    }
}
