package com.belmelio.epilepsyjournal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

/**
 * The home-screen button: it shows the widget style chosen on the themes screen and opens the app
 * to record a seizure.
 */
public class WidgetProvider extends AppWidgetProvider {

    /** The largest text size in px at which text fits a square of targetPx. */
    public static float refitText(String text, int targetPx) {
        Paint paint = new Paint();
        float low = 1, high = Math.max(1, targetPx);
        while (high - low > 0.5f) {
            float size = (low + high) / 2;
            paint.setTextSize(size);
            if (paint.measureText(text) <= targetPx && paint.getFontSpacing() <= targetPx) low = size;
            else high = size;
        }
        return low;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The label is in the app's language, also when the launcher asks after a restart.
        LanguageHelper.setLanguage(context);
        int style = PreferenceManager.getDefaultSharedPreferences(context).getInt("preferenceWidget", 0);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("newseizure", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_button);
            views.setTextViewText(R.id.widget_text, context.getString(R.string.button_text));
            views.setInt(R.id.widget_layout, "setBackgroundResource",
                    MainActivity.WIDGET_LIST[Math.min(style, MainActivity.WIDGET_LIST.length - 1)]);
            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int side = Math.min(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
            if (side > 0) {
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, side, context.getResources().getDisplayMetrics());
                views.setTextViewTextSize(R.id.widget_text, TypedValue.COMPLEX_UNIT_PX, refitText(context.getString(R.string.button_text), px));
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /** The launcher reports a widget's size once placed and on every resize: fit the text again. */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }
}
