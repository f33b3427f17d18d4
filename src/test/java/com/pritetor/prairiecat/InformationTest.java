/*
 * Tests three information screens for Barrington Library. The branch screen shows a list and map
 * markers with directions, call and website actions for each branch. The digital collections
 * screen lists sorted services with icons fetched over the network. The connect screen puts social
 * links in fixed slots. Each test checks what is shown and the intent a tap starts, read from the
 * activity's shadow.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J21 library information, J22 digital collections, J23 connect with us. */
public class InformationTest extends AppTestCase {

    @Before
    public void barrington() {
        chooseLibrary("Barrington Library");
    }

    @Test
    public void branchesAreListedAndMarkedWithTheirDirectionsPhoneAndWebsite() {
        BranchActivity branches = launch(BranchActivity.class);
        ListView list = branches.findViewById(R.id.listView);
        List<String> names = Arrays.asList("Barrington Library", "Barrington Train Station", "Maple Grove Library");
        assertEquals(names, rows(list, R.id.txtLibraryName));

        // The getMapAsync callback collects the marker titles. The assert right after expects them
        // in the same order as the branch rows.
        List<String> markers = new ArrayList<>();
        ((MapView) branches.findViewById(R.id.mapView)).getMapAsync(map -> {
            for (Marker marker : map.getMarkers()) markers.add(marker.getTitle());
        });
        assertEquals(names, markers);

        // The row view is taken before the click so that its expanded detail layout can be checked
        // afterwards.
        View row = list.getChildAt(1);
        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutBranchData).getVisibility());
        row.findViewById(R.id.directionsButton).performClick();
        // The destination address is URL-encoded, with each space as %20 and the comma as %2C. The
        // empty saddr leaves the start point unset.
        assertEquals("http://maps.google.com/?saddr&daddr=201%20S%20Spring%20St%2C%20Barrington%2C%20IL%2060010&directionsmode=driving",
                shadowOf(branches).getNextStartedActivity().getDataString());
        row.findViewById(R.id.callButton).performClick();
        assertEquals("tel:8475550106", shadowOf(branches).getNextStartedActivity().getDataString());
        row.findViewById(R.id.txtLibraryWebsite).performClick();
        assertEquals("https://barrington.library.example/station", shadowOf(branches).getNextStartedActivity().getDataString());
    }

    @Test
    public void digitalCollectionsAreSortedWithFetchedIconsAndOpenTheirLinks() {
        DigitalCollectionsActivity collections = launch(DigitalCollectionsActivity.class);
        ListView list = collections.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Hoopla", "Kanopy", "Overdrive"), rows(list, R.id.lblName));
        ImageView icon = list.getChildAt(0).findViewById(R.id.imgService);
        // The icon arrives later, so the wait lasts until a BitmapDrawable with a bitmap is
        // present. The fetched image is 64 pixels wide.
        idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        shadowOf(list).performItemClick(1);
        assertEquals("https://digital-library.example/kanopy", shadowOf(collections).getNextStartedActivity().getDataString());
    }

    @Test
    public void socialLinksFillTheFirstSlotsAndOpenTheirPages() {
        ConnectWithUsActivity connect = launch(ConnectWithUsActivity.class);
        // Three icons fill the first three of the four slots in this order. The fourth slot stays
        // unused.
        int[] slots = {R.id.libinfo1, R.id.libinfo2, R.id.libinfo3, R.id.libinfo4};
        int[] icons = {R.drawable.handheld_btn_facebook, R.drawable.handheld_btn_instagram, R.drawable.handheld_btn_youtube};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = (ImageView) ((LinearLayout) connect.findViewById(slots[i])).getChildAt(0);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The unused fourth slot gets no click listener.
        assertTrue(!connect.findViewById(R.id.libinfo4).hasOnClickListeners());

        // A click on the second slot opens that service's page with ACTION_VIEW.
        connect.findViewById(R.id.libinfo2).performClick();
        Intent page = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://social.example/instagram/barringtonlibrary", page.getDataString());
    }
}
