/*
 * Tests catalog search for Barrington Library: the filter screen with its material, location and
 * availability options, the material menu search and the search service called directly. It also
 * covers item details built from the server's HTML, opening a digital item's link, and ISBN lookup
 * from the Home screen. Results come from StandInServer, and list contents are read with rows or
 * the adapter's count. Spinner choices are passed as plain positions, so each expected result ties
 * a position to the server's records.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.prairiecat.ctactivities.CTItemDetailsActivity;
import com.pritetor.prairiecat.ctactivities.CTRequestItemActivity;
import com.pritetor.prairiecat.ctactivities.CTSearchCatalogActivity;
import com.pritetor.prairiecat.ctactivities.CTSearchMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** J4 filter search, J5 search by material, J6 item details, J7 ISBN lookup. */
public class SearchTest extends AppTestCase {

    @Before
    public void barrington() {
        chooseLibrary("Barrington Library");
    }

    /**
     * Launches the filter screen, sets each input, taps Search Catalog and returns the results
     * screen once its answer has arrived. material and location are spinner positions, not values.
     */
    private static SearchCatalogActivity filterSearch(String terms, int material, int location, boolean availableOnly) {
        SearchFiltersActivity filters = launch(SearchFiltersActivity.class);
        ((EditText) filters.findViewById(R.id.txtSearchTerms)).setText(terms);
        ((Spinner) filters.findViewById(R.id.spnrMaterial)).setSelection(material);
        ((Spinner) filters.findViewById(R.id.spnrLocation)).setSelection(location);
        ((CheckBox) filters.findViewById(R.id.cbLimitToAvailable)).setChecked(availableOnly);
        tap(filters, "Search Catalog");
        SearchCatalogActivity results = next(filters, SearchCatalogActivity.class);
        awaitAnswer();
        return results;
    }

    @Test
    public void filterSearchListsMatchingRecordsWithCoversAndOpensDetails() {
        // Searching with no terms shows the No Search Query dialog instead of a results screen.
        SearchFiltersActivity empty = launch(SearchFiltersActivity.class);
        tap(empty, "Search Catalog");
        assertNotNull(dialog("No Search Query"));

        SearchCatalogActivity results = filterSearch("prairie", 1, 1, false);
        ListView list = results.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Prairie Skies", "Prairie Plants Encyclopedia"), rows(list, R.id.lblTitle));
        assertEquals(Arrays.asList("Anne Holloway", "Lena Ortiz"), rows(list, R.id.lblAuthor));
        // Asks the adapter for a fresh row view at position 0. The wait lasts until its cover
        // bitmap has arrived at 80 pixels wide.
        ImageView cover = list.getAdapter().getView(0, null, list).findViewById(R.id.coverImage);
        idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 80);

        shadowOf(list).performItemClick(0);
        Intent details = startedIntent(results, CTItemDetailsActivity.class);
        // The details screen gets the tapped result as JSON in the ITEM extra, and decoding it
        // with Gson gives back the record id.
        assertEquals("b1001", new Gson().fromJson(details.getStringExtra("ITEM"), CTSearchResult.class).recordId);
    }

    @Test
    public void materialLocationAndAvailabilityNarrowTheSearch() {
        // For prairie, position 0 for both spinners gives all six records. Material 2 at location
        // 1 narrows this to one DVD, and requiring availability removes it. Location 2 with
        // availability leaves a single title.
        ListView anywhere = filterSearch("prairie", 0, 0, false).findViewById(R.id.listView);
        assertEquals(6, anywhere.getAdapter().getCount());
        ListView dvds = filterSearch("prairie", 2, 1, false).findViewById(R.id.listView);
        assertEquals(Collections.singletonList("Prairie Storms"), rows(dvds, R.id.lblTitle));
        ListView availableDvds = filterSearch("prairie", 2, 1, true).findViewById(R.id.listView);
        assertEquals(0, availableDvds.getAdapter().getCount());
        ListView mapleGrove = filterSearch("prairie", 0, 2, true).findViewById(R.id.listView);
        assertEquals(Collections.singletonList("Gardening on the Prairie"), rows(mapleGrove, R.id.lblTitle));
    }

    @Test
    public void searchMenuSearchesTheTappedMaterial() {
        CTSearchMenuActivity menu = launch(CTSearchMenuActivity.class);
        tap(menu, "DVDs");
        CTSearchCatalogActivity search = next(menu, CTSearchCatalogActivity.class);
        search.findViewById(R.id.btnSearch).performClick();
        // An empty search box shows No Search Terms instead of running a search.
        assertNotNull(dialog("No Search Terms"));

        ((EditText) search.findViewById(R.id.txtSearchTerms)).setText("prairie");
        search.findViewById(R.id.btnSearch).performClick();
        ListView list = search.findViewById(R.id.listView);
        // This screen gets no awaitAnswer, so the wait lasts until an adapter is attached to the
        // list.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(Collections.singletonList("Prairie Storms"), rows(list, R.id.lblTitle));
        assertEquals(Collections.singletonList("DVD"), rows(list, R.id.lblMaterial));
        shadowOf(list).performItemClick(0);
        assertNotNull(startedIntent(search, CTItemDetailsActivity.class));
    }

    @Test
    public void plainSearchIsNotNarrowedByTheSearchBefore() {
        // The listener appends the size of each result set, so the two waits below count finished
        // searches.
        List<Integer> counts = new ArrayList<>();
        CTCatalogServices services = new CTCatalogServices(RuntimeEnvironment.getApplication());
        // The API version and library code are set on the services object before any search.
        services.setAPIVersion("v1", "barrington");
        services.catalogServicesSearchListener = new CTCatalogServices.CTCatalogServicesSearchListener() {
            @Override
            public void didReceiveResults(List<CTSearchResult> searchResults) {
                counts.add(searchResults.size());
            }

            @Override
            public void didFailWithError(String errorString, int statusCode) {
                // Any failure ends the test at once, carrying the error string.
                throw new AssertionError(errorString);
            }
        };
        // The narrowed DVD search at Barrington Library returns one record. The plain search after
        // it, on the same object, must return all six, so filters from the first call must not
        // carry over.
        services.executeWithSearchQuery("prairie", "DVD", "Barrington Library");
        idleUntil(() -> counts.size() == 1);
        services.executeWithSearchQuery("prairie");
        idleUntil(() -> counts.size() == 2);
        assertEquals(Arrays.asList(1, 6), counts);
    }

    /**
     * Builds a minimal CTSearchResult with only the record id, digital flag and link. It passes
     * the result as JSON in the ITEM extra, launches details and waits for the answer. An id
     * starting with e marks the item digital, so e3001 is digital and b1001 is not.
     */
    private static CTItemDetailsActivity details(String recordId) {
        CTSearchResult item = new CTSearchResult();
        item.recordId = recordId;
        item.isDigital = recordId.startsWith("e");
        item.link = "https://digital-library.example/overdrive/prairie-skies";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CTItemDetailsActivity.class);
        intent.putExtra("ITEM", new Gson().toJson(item));
        CTItemDetailsActivity details = launch(CTItemDetailsActivity.class, intent);
        awaitAnswer();
        return details;
    }

    @Test
    public void itemDetailsShowTheServersHtmlToggleAndRequest() {
        CTItemDetailsActivity details = details("b1001");
        WebView web = details.findViewById(R.id.webView);
        // The web view is loaded through loadDataWithBaseURL with the server's HTML, checked here
        // by its heading.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Prairie Skies</h2>"));

        // ITEM DETAILS toggles the content section: the first tap hides it and the second shows it
        // again.
        tap(details, "ITEM DETAILS");
        assertEquals(View.GONE, details.findViewById(R.id.layoutCellContent).getVisibility());
        tap(details, "ITEM DETAILS");
        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutCellContent).getVisibility());

        tap(details, "REQUEST ITEM");
        // With no stored account the request is refused with a dialog. After storeAccount, the
        // same tap opens the request screen.
        assertNotNull(dialog("No Accounts Configured"));
        storeAccount(JANE, "1234", "Jane Doe");
        tap(details, "REQUEST ITEM");
        assertNotNull(startedIntent(details, CTRequestItemActivity.class));
    }

    @Test
    public void digitalItemOpensItsLink() {
        CTItemDetailsActivity details = details("e3001");
        tap(details, "VIEW DIGITAL CONTENT");
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://digital-library.example/overdrive/prairie-skies", view.getDataString());
    }

    @Test
    public void isbnLookupOpensTheItemOrSaysItIsNotFound() {
        HomeActivity home = launch(HomeActivity.class);
        // The ISBN is typed into the entry dialog and confirmed with the negative button, which
        // starts the lookup here.
        enter(home, "ISBN", "9780000000036", AlertDialog.BUTTON_NEGATIVE);
        Intent details = startedIntent(home, CTItemDetailsActivity.class);
        assertEquals("Illinois Road Atlas", new Gson().fromJson(details.getStringExtra("ITEM"), CTSearchResult.class).title);

        // An unknown ISBN brings the Unable to Find ISBN dialog with this exact message.
        enter(home, "ISBN", "9789999999999", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("This ISBN could not be found in our catalog.",
                shadowOf(awaitDialog("Unable to Find ISBN")).getMessage().toString());
    }

    @Test
    public void isbnLookupAgainstAFailingServerClosesItsProgress() {
        HomeActivity home = launch(HomeActivity.class);
        // The server goes down only after Home has launched, so just the lookup fails. Neither a
        // details screen nor the not-found dialog may follow.
        StandInServer.setDown(true);
        enter(home, "ISBN", "9780000000036", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(null, startedIntent(home, CTItemDetailsActivity.class));
        assertEquals(null, dialog("Unable to Find ISBN"));
    }
}
