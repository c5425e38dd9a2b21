/*
 * Tests the member panel's Activity and Protect history pages and the full-history screen under
 * Robolectric, driving them as a user through Host and MonitorTabTest helpers against the test
 * server. Server settings such as plan and page size are set before the panel opens, so its first
 * load already uses them. The private helpers locate a page, a row or a list item by finding a
 * view with the given text and climbing its parents until a container test holds. Assertions
 * compare the listed domains in screen order, so they depend on the server's data and sort order.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrilor.safernet.model.response.AgeRangeFilterResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.calrilor.safernet.MonitorTabTest.openPanel;
import static com.calrilor.safernet.MonitorTabTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The member panel's Activity and Protect tabs (HistoryFragment); the full history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HistoryTest extends AppTestBase {

    /** The history page (Activity or Protect) that shows the text. */
    private static View page(Activity panel, String text) {
        // Pages load asynchronously, so wait until the text appears before searching for its view.
        Host.waitForText(panel, text);
        View v = Host.find(panel.findViewById(R.id.vp_item_details), text);
        while (v.getParent().getClass() != ViewPager.class) v = (View) v.getParent();
        return v;
    }

    /** The domains (or apps) the page lists, top to bottom. */
    private static List<String> rows(View page) {
        // Keeps only texts with a dot, so "m.youtube.com" stays while "Jan 14, 2025" or "@ 04:05
        // PM" are dropped; order follows the depth-first view walk, which is top to bottom here.
        return Host.texts(page).stream().filter(t -> t.contains(".")).collect(Collectors.toList());
    }

    /** The row of the page that shows the domain. */
    private static View row(View page, String domain) {
        View v = Host.find(page, domain);
        while (v.findViewById(R.id.wr_item) == null || v.findViewById(R.id.wr_item) == v) v = (View) v.getParent();
        return v;
    }

    /** The list item (with its day header, if it starts a day) that shows the text. */
    private static View item(View list, String text) {
        View v = Host.find(list, text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    private static void search(View page, String text) {
        EditText field = page.findViewById(R.id.txt_search);
        field.setText(text);
        // Setting text alone does not search; the search editor action is what fires the page's
        // listener.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theLogShowsDaysDetailsAndFindsBySearchAndCategory() {
        Activity panel = openPanel(0);
        Host.click(panel, "Activity");
        View page = page(panel, "khanacademy.org");
        // The Activity page lists the newest first, and each day's first item carries its date
        // header.
        assertEquals(Arrays.asList("m.youtube.com", "youtube.com", "khanacademy.org"), rows(page));
        assertTrue(Host.texts(item(page, "m.youtube.com")).contains("Jan 14, 2025"));
        assertTrue(Host.texts(item(page, "khanacademy.org")).contains("Jan 13, 2025"));

        tap(row(page, "youtube.com").findViewById(R.id.wr_expander));
        Host.waitForText(panel, "@ 04:05 PM");

        // The search button opens the search field before it is filled.
        tap(page.findViewById(R.id.btn_search));
        search(page, "khan");
        Host.waitFor(() -> rows(page).equals(Arrays.asList("khanacademy.org")));

        // An empty search brings back all three rows.
        search(page, "");
        Host.waitFor(() -> rows(page).size() == 3);
        Spinner categories = page.findViewById(R.id.sp_categories);
        // The category is picked by title, not by position, because the spinner's order comes from
        // the server.
        for (int i = 0; i < categories.getCount(); i++) {
            if ("Streaming".equals(((AgeRangeFilterResponse.Category) categories.getItemAtPosition(i)).title)) categories.setSelection(i);
        }
        Host.waitFor(() -> rows(page).equals(Arrays.asList("m.youtube.com", "youtube.com")));
    }

    @Test
    public void loadMoreAsksForTheNextPageAndPullingDownForTheFirst() {
        // With two entries a page, the Protect tab first shows only two rows.
        server.setPageSize(2);
        Activity panel = openPanel(0);
        Host.click(panel, "Protect");
        View page = page(panel, "roblox.com");
        assertEquals(Arrays.asList("roblox.com", "tiktok.com"), rows(page));

        // Dragging up at the end of the list loads the next page and appends pokerstars.com.
        Host.drag(page.findViewById(R.id.refresher), 0, -400);
        Host.waitFor(() -> rows(page).size() > 2);
        assertEquals(Arrays.asList("roblox.com", "tiktok.com", "pokerstars.com"), rows(page));

        // Pulling down reloads only the first page, so the appended row goes away again.
        Host.drag(page.findViewById(R.id.refresher), 0, 400);
        Host.waitFor(() -> rows(page).size() == 2);
        assertEquals(Arrays.asList("roblox.com", "tiktok.com"), rows(page));
    }

    @Test
    public void rowsAllowADomainOrAppAndAreRemovedOrClearedAll() {
        server.setPlan("premium");
        Activity panel = openPanel(0);
        Host.click(panel, "Protect");
        View page = page(panel, "roblox.com");

        Host.clickItem(panel, "roblox.com");
        tap(row(page, "roblox.com").findViewById(R.id.btn_action));
        Host.click(panel, "Yes");
        Host.waitForText(panel, "Profile configuration has been updated successfully.");

        Host.clickItem(panel, "tiktok.com");
        View allowApp = row(page, "tiktok.com").findViewById(R.id.btn_action);
        // For an app row, tiktok.com here, the action button reads "Allow?".
        assertEquals("Allow?", ((TextView) allowApp).getText().toString());
        tap(allowApp);
        Host.click(panel, "Yes");

        Host.clickItem(panel, "pokerstars.com");
        tap(row(page, "pokerstars.com").findViewById(R.id.btn_rm));
        Host.click(panel, "Yes");
        Host.waitFor(() -> rows(page).equals(Arrays.asList("roblox.com", "tiktok.com")));

        Host.clickMenu(panel, "Clear All");
        Host.click(panel, "Yes");
        Host.waitFor(() -> rows(page).isEmpty());

        // what reached the server, as Noah's tabs and then Emma's load it again
        MonitorTabTest.reload(panel, "Noah", "fortnite.com");
        Host.waitFor(() -> Host.find(page, "No activity found") != null);
        assertTrue(rows(page).isEmpty());
        Host.click(panel, "Control");
        // Both allowed entries now count as allowed websites, and nothing remains blocked.
        Host.waitForText(panel, "Allowed websites: 2");
        Host.waitForText(panel, "Blocked websites: 0");
        assertEquals("", ((TextView) panel.findViewById(R.id.txt_apps_restricted)).getText().toString());
    }

    /** Emma's full history, opened from the Activity tab, two entries a page. */
    private Activity fullHistory() {
        server.setPageSize(2);
        Activity panel = openPanel(0);
        Host.click(panel, "Activity");
        // The load-full button starts the full-history activity, which Host.next creates.
        tap(page(panel, "youtube.com").findViewById(R.id.btn_load_full));
        return Host.next();
    }

    @Test
    public void fullHistoryGroupsVisitsPagesAndRemovesAGroup() {
        Activity full = fullHistory();
        Host.waitForText(full, "youtube.com");
        // The first page of two visits shows as a single youtube.com group.
        assertEquals(Arrays.asList("youtube.com"), rows(full.findViewById(android.R.id.list)));

        Host.clickItem(full, "youtube.com");
        Host.waitForText(full, "m.youtube.com");
        Host.click(full, "Load more");
        Host.waitForText(full, "khanacademy.org");
        assertEquals(Arrays.asList("khanacademy.org", "youtube.com", "m.youtube.com", "youtube.com"), rows(full.findViewById(android.R.id.list)));

        tap(item(full.findViewById(android.R.id.list), "m.youtube.com").findViewById(R.id.btn_rm));
        Host.click(full, "Yes");
        // Removing the m.youtube.com group leaves only khanacademy.org and youtube.com.
        Host.waitFor(() -> rows(full.findViewById(android.R.id.list)).equals(Arrays.asList("khanacademy.org", "youtube.com")));
        Host.click(full, "Load more");
        // Once all history is loaded, Load more shows again and adds no rows.
        Host.waitForText(full, "Load more");
        assertEquals(Arrays.asList("khanacademy.org", "youtube.com"), rows(full.findViewById(android.R.id.list)));

        Host.clickMenu(full, "Clear All");
        Host.click(full, "Yes");
        Host.waitForText(full, "No activity found");
        // Launching again with the same intent shows whether Clear All reached the server.
        Activity again = Host.launch(SafernetMgrHistoryLoadFullActivityV2.class, full.getIntent());
        Host.waitForText(again, "No activity found");
        assertFalse(Host.texts(again).contains("youtube.com"));
    }

    @Test
    public void fullHistoryLoadMoreComesBackAfterANetworkFailure() {
        Activity full = fullHistory();
        Host.waitForText(full, "Load more");
        // With the server stopped, the next page request fails, and the Load more button must come
        // back.
        server.stop();
        Host.click(full, "Load more");
        Host.waitForText(full, "Load more");
    }
}
