/*
 * Starts the main screen over a database that holds one seizure from the current minute, and
 * checks that the seizure shows as the only calendar card and as a bar of height one in the day
 * graph.
 */
package com.belmelio.epilepsyjournal;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idling the main looper runs the work posted during start-up before the test reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int cards(MainActivity activity) {
        // The adapter's item count is the number of cards in the calendar list.
        return ((RecyclerView) activity.findViewById(R.id.calendar_list)).getAdapter().getItemCount();
    }

    @Test
    public void startShowsStoredSeizureAsCardAndInTheDayGraph() {
        // This minute is on today's page and in the last 24 hours at any hour.
        String[] now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().getTime()).split(" ");
        DbHelper.getInstance(app).insertSeizure(seizure(now[0], now[1], "1:30", "Tonic"));
        MainActivity activity = start();
        assertEquals(1, cards(activity));
        BarChart day = activity.findViewById(R.id.graph_bars);
        // The tallest bar in the day graph is 1, the single stored seizure.
        assertEquals(1f, day.getData().getYMax(), 0f);
    }
}
