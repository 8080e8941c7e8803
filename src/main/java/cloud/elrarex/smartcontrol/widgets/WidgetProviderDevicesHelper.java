/*
 * Serves this widget by passing every interface call unchanged to the static methods of
 * WidgetProviderLightsRelays. It therefore shows the same status updates, last-update text and
 * refresh animation as that widget.
 */
package cloud.elrarex.smartcontrol.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class WidgetProviderDevicesHelper implements WidgetProvidersInterface {
    @Override
    public void updateWidgetStatus(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        WidgetProviderLightsRelays.updateWidgetStatus(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void setLastUpdateText(Context context, int appWidgetId, AppWidgetManager appWidgetManager, boolean updating) {
        WidgetProviderLightsRelays.setLastUpdateText(context, appWidgetId, appWidgetManager, updating);
    }

    @Override
    public void startRefreshAnimation(Context context, int[] appWidgetIds) {
        WidgetProviderLightsRelays.startRefreshAnimation(context, appWidgetIds);
    }
}
