package cloud.elrarex.carlibrary.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

// Logging and small helpers of the car library.
public class Utils {
    private static LoggerInterface logger;

    public static void setLogger(LoggerInterface loggerInterface) {
        logger = loggerInterface;
    }

    public static void logData(String logMsg) {
        if (logger != null) logger.logData(logMsg);
    }

    // The text cut to at most length characters.
    public static String maxLength(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }

    // Request parameters as logged ("{password=..., email=...}") with each password value masked.
    public static String removePasswordFromOutput(String text) {
        return text == null ? null : text.replaceAll("(?i)(password\"?\\s*[=:]\\s*\"?)[^,}&\"\\s]*", "$1***");
    }

    // Draws the view, measured within width x height, into a bitmap of its measured size.
    public static Bitmap createDrawableFromView(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
