/*
 * Contract for app widget providers: update one widget's status or last-update text, or start a
 * refresh animation on several widgets.
 */
package cloud.elrarex.smartcontrol.widgets

import android.appwidget.AppWidgetManager
import android.content.Context

interface WidgetProvidersInterface {
    fun updateWidgetStatus(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetID: Int
    )

    fun setLastUpdateText(
        context: Context,
        widgetID: Int,
        appWidgetManager: AppWidgetManager,
        updateWidgetNow: Boolean
    )

    /**
     * Takes an array of widget IDs, unlike the single-ID methods above.
     */
    fun startRefreshAnimation(context: Context, widgetIDs: IntArray)
}
