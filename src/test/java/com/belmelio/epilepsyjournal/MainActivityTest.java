package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private static String today(int minusHours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -minusHours);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int cards(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.calendar_list)).getAdapter().getItemCount();
    }

    @Test
    public void startShowsStoredSeizureAsCardAndInTheDayGraph() {
        // An hour back, so the record stays on today's page and in the last 24 hours.
        String[] when = today(0).split(" ");
        String[] earlier = today(1).split(" ");
        DbHelper.getInstance(app).insertSeizure(seizure(earlier[0], earlier[1], "1:30", "Tonic"));
        MainActivity activity = start();
        if (earlier[0].equals(when[0])) assertEquals(1, cards(activity));
        BarChart day = activity.findViewById(R.id.graph_bars);
        assertEquals(1f, day.getData().getYMax(), 0f);
    }

    @Test
    public void newSeizureFromTheButtonIsStoredAndShown() {
        MainActivity activity = start();
        activity.findViewById(R.id.fab_new_seizure).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(NewSeizureActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(1, request.getStringArrayExtra("rescuemeds").length);

        String[] now = today(0).split(" ");
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", seizure(now[0], now[1], "0:45", "Absence")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, DbHelper.getInstance(app).getDbSize());
        assertEquals(1, cards(activity));
        SeizureModel stored = DbHelper.getInstance(app).getSeizures(Calendar.getInstance()).get(0);
        assertEquals("Absence", stored.getType());
    }
}
