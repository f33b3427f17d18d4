/*
 * Tests the events screens for Barrington Library: the list fetched from StandInServer, keyword
 * search, the detail screen with its registration link and calendar intent, and the error dialog
 * when the server is down. It also covers a library whose Events button opens its own calendar web
 * page instead of the list. Each test first calls chooseLibrary for Barrington, and the last one
 * switches to Maple Grove before launching.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.prairiecat.ctactivities.CTEventDetailsActivity;
import com.pritetor.prairiecat.ctactivities.CTEventsActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import standin.StandInServer;

/** J20 events: list, search, details, register online, add to calendar. */
public class EventsTest extends AppTestCase {

    @Before
    public void barrington() {
        chooseLibrary("Barrington Library");
    }

    @Test
    public void eventsAreListedSearchedAndAddedToTheCalendar() {
        HomeActivity home = launch(HomeActivity.class);
        tap(home, "Events");
        CTEventsActivity events = next(home, CTEventsActivity.class);
        awaitAnswer();
        ListView list = events.findViewById(R.id.listView);
        // The row order and the formatted date and time of the second row are taken from what the
        // list adapter renders.
        assertEquals(Arrays.asList("Storytime in the Park", "Prairie Book Club", "Tech Help Drop-In"), rows(list, R.id.eventTitle));
        assertEquals("Tuesday, January 12 at 7:00 PM", rows(list, R.id.eventDateTime).get(1));

        ((EditText) events.findViewById(R.id.txtSearchTerms)).setText("book club");
        events.findViewById(R.id.btnSearch).performClick();
        awaitAnswer();
        // The search fills the same ListView, which now holds only the one match.
        assertEquals(Collections.singletonList("Prairie Book Club"), rows(list, R.id.eventTitle));

        shadowOf(list).performItemClick(0);
        CTEventDetailsActivity details = next(events, CTEventDetailsActivity.class);
        // The room is read from a fresh row view that the adapter builds for position 0, the only
        // match still listed.
        assertEquals("Meeting Room A", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.eventRoom)).getText().toString());
        assertEquals("7:00 PM", ((TextView) details.findViewById(R.id.eventTime)).getText().toString());

        tap(details, "Register Online");
        assertEquals("https://barrington.library.example/events/bookclub", shadowOf(details).getNextStartedActivity().getDataString());
        tap(details, "Add to Calendar");
        Intent calendar = shadowOf(details).getNextStartedActivity();
        // beginTime is in milliseconds since the epoch, so it is read back through a Calendar in
        // the default time zone and compared field by field, with the start at 19:00.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(calendar.getLongExtra("beginTime", 0));
        assertEquals(Arrays.asList(2027, Calendar.JANUARY, 12, 19, 0), Arrays.asList(start.get(Calendar.YEAR),
                start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));
        // The event lasts 90 minutes: 90 times 60000 gives 5,400,000 ms between beginTime and
        // endTime.
        assertEquals(90 * 60000L, calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0));
        assertEquals("Meeting Room A - Barrington Library", calendar.getStringExtra("eventLocation"));
    }

    @Test
    public void eventsFromAFailingServerShowTheErrorDialog() {
        // The server is set down before launch, so the very first fetch fails.
        StandInServer.setDown(true);
        launch(CTEventsActivity.class);
        awaitAnswer();
        assertNotNull(dialog("Error"));
    }

    @Test
    public void libraryWithItsOwnCalendarOpensIt() {
        chooseLibrary("Maple Grove Library");
        HomeActivity home = launch(HomeActivity.class);
        tap(home, "Events");
        assertEquals("https://maplegrove.library.example/calendar", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
