/*
 * Exercises the app grid through a real MainActivity built with Robolectric. Each test calls
 * start() to build a fresh screen, then lays the RecyclerView out at a fixed size so that visible
 * rows are bound and can be read through the view helpers. Background work, such as installs,
 * label checks, badge counts and Glide loads, is awaited with waitFor, which idles the main
 * looper, lays out again and sleeps until a condition holds. Other tests call the adapter's edit
 * methods directly and check both the resulting item list and the package order saved by
 * AppOrderUtils.
 */
package com.seltatra.hide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.hider.master.lite.R;
import com.seltatra.gaia.client.ipc.BadgerClient;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.hide.bean.AddAppItem;
import com.seltatra.hide.bean.HiddenAppItem;
import com.seltatra.hide.bean.ListItem;
import com.seltatra.hide.bean.TempAppItem;
import com.seltatra.hide.bean.UrlAppItem;
import com.seltatra.hide.ui.acitivity.MainActivity;
import com.seltatra.hide.ui.adapter.AppListAdapter;
import com.seltatra.hide.ui.widgets.CoverLoadingIconView;
import com.seltatra.hide.utils.AppOrderUtils;
import com.seltatra.testing.GuestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The grid's jobs, through the real MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGridTest {
    private static final String GUEST = GuestApp.PACKAGE;

    /**
     * Replaced by each start() call together with grid and adapter, so assertions always read the
     * latest screen.
     */
    private ActivityController<MainActivity> controller;
    private RecyclerView grid;
    private AppListAdapter adapter;

    @Test
    public void gridShowsEngineAppsThenAddItem() {
        GuestApp.installOnDevice();
        GuestApp.installInEngine();
        start();
        // Only the engine's app is listed, with the add item last; names() reports the app by
        // package.
        assertEquals(Arrays.asList(GUEST, "Add app"), names());
        assertTrue(adapter.getItems().get(0) instanceof HiddenAppItem);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("Guest", text(0, R.id.item_app_name));
        assertNotNull(((ImageView) view(0, R.id.item_app_icon)).getDrawable());
        // Showing the grid also saves the app packages in order, without the add item.
        assertEquals(Arrays.asList(GUEST), AppOrderUtils.loadOrder());
    }

    @Test
    public void addAppInstallsItAndTheCopyOutlivesTheDeviceApp() {
        GuestApp.installOnDevice();
        start();
        // The engine holds no app here, so position 0 is the add item; id 0 makes view() return
        // the row itself.
        view(0, 0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("Guest", dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(0);
        // Choosing the device app puts a temporary item ahead of the add item while the install
        // runs.
        assertTrue(adapter.getItems().get(0) instanceof TempAppItem);
        assertTrue(adapter.getItems().get(1) instanceof AddAppItem);
        layout();
        // The icon's progress starts at 0.
        assertEquals(0, icon(0).getProgress());

        waitFor(() -> adapter.getItems().get(0) instanceof HiddenAppItem);
        layout();
        // Once the install finishes, the temp item becomes a HiddenAppItem whose icon reads 100.
        assertEquals(100, icon(0).getProgress());
        GuestApp.removeFromDevice();
        start();
        // A fresh screen still lists the engine copy after the device copy is removed.
        assertEquals(Arrays.asList(GUEST, "Add app"), names());
        assertEquals("Guest", text(0, R.id.item_app_name));
    }

    @Test
    public void progressLoopStopsAtTheInstallsEndBeforeItsInstalledCheck() throws Exception {
        GuestApp.installOnDevice();
        GuestApp.installInEngine();
        start();
        adapter.insertItem(new TempAppItem(GUEST, "Guest", adapter.getItems().get(0).getIcon()));
        layout();
        // Real time lets background work run before the looper is idled; a temp item for a package
        // the engine already holds is expected to end its progress loop without a single step.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, icon(1).getProgress());
    }

    @Test
    public void labelIsDualWhileTheDeviceHasTheAppElseHidden() {
        GuestApp.installOnDevice();
        GuestApp.installInEngine();
        start();
        waitFor(() -> "Dual".equals(text(0, R.id.isHiden)));
        TextView label = (TextView) view(0, R.id.isHiden);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertFalse(label.isEnabled());
        // While the device also has the app, the label reads Dual, is disabled, and uses the dual
        // color.
        assertEquals(grid.getContext().getColor(R.color.dual_text_color), label.getCurrentTextColor());

        GuestApp.removeFromDevice();
        start();
        waitFor(() -> "Hidden".equals(text(0, R.id.isHiden)));
        label = (TextView) view(0, R.id.isHiden);
        // Once the app is only in the engine, the label reads Hidden, is enabled, and uses the
        // hidden color.
        assertTrue(label.isEnabled());
        assertEquals(grid.getContext().getColor(R.color.hiden_text_color), label.getCurrentTextColor());
    }

    @Test
    public void badgeFollowsTheCountSent() {
        GuestApp.installOnDevice();
        GuestApp.installInEngine();
        start();
        waitFor(() -> {
            // The count is resent on every poll until the row shows 5, rather than sent once
            // before waiting.
            BadgerClient.get().updateBadger(new BadgerInfo(GUEST, 5));
            return "5".equals(text(0, R.id.notification_count));
        });
        assertEquals(View.VISIBLE, view(0, R.id.notification_count).getVisibility());
        // 0 drops the entry, a new entry of 0 stays hidden, and a later count updates it.
        BadgerClient.get().updateBadger(new BadgerInfo(GUEST, 0));
        // Laying out again rebinds the row so that the new count is drawn.
        layout();
        assertEquals(View.GONE, view(0, R.id.notification_count).getVisibility());
        BadgerClient.get().updateBadger(new BadgerInfo(GUEST, 0));
        layout();
        assertEquals(View.GONE, view(0, R.id.notification_count).getVisibility());
        BadgerClient.get().updateBadger(new BadgerInfo(GUEST, 2));
        layout();
        assertEquals("2", text(0, R.id.notification_count));

        // A holder that showed a badge and is bound again to the add item shows none.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.notification_count).getVisibility());
        // A destroyed screen takes no more counts.
        adapter.onBindViewHolder(holder, 0);
        controller.pause().stop().destroy();
        BadgerClient.get().updateBadger(new BadgerInfo(GUEST, 7));
        layout();
        // The row keeps the last count taken before the screen was destroyed.
        assertEquals("2", text(0, R.id.notification_count));
    }

    @Test
    public void urlItemShowsAdFlagAndGlideLoadsItsIcon() throws Exception {
        start();
        // The icon is copied from the source tree into a temp file so the url item has a real file
        // path; the relative path resolves against the working directory.
        File png = File.createTempFile("icon", ".png");
        Files.copy(Paths.get("src/main/res/drawable/ic_add_app.png"), png.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        adapter.insertItem(new UrlAppItem("com.example.ad", "Ad", png.getPath()));
        layout();
        // The ad flag shows only on the url item, not on the add item after it.
        assertEquals(View.VISIBLE, view(0, R.id.ad_flag).getVisibility());
        assertEquals(View.GONE, view(1, R.id.ad_flag).getVisibility());
        // Glide loads off the main thread, so the test polls until the drawable is set.
        waitFor(() -> icon(0).getDrawable() != null);
    }

    @Test
    public void editCallsChangeTheLiveGridAndSaveTheOrder() {
        start();
        adapter.insertItem(url("a"));
        adapter.insertItem(url("b"));
        adapter.insertItem(url("c"));
        adapter.moveItem(2, 0);
        // Inserts go just before the add item, giving a, b, c; moving position 2 to 0 then gives
        // c, a, b.
        assertEquals(Arrays.asList("c", "a", "b", "Add app"), names());
        adapter.removeItem(url("a"));
        adapter.replaceItem(0, url("d"));
        // Index 2 here is the add item, whose icon is reused; the update changes b's label to B2
        // and sets user 3.
        adapter.updateAppItem(new HiddenAppItem("b", "B2", adapter.getItems().get(2).getIcon(), 3));
        assertEquals(Arrays.asList("d", "b", "Add app"), names());
        assertEquals(Arrays.asList("d", "b"), AppOrderUtils.loadOrder());
        // Lookup matches both package and user, so b is found under user 3 but not under user 0.
        assertEquals(1, adapter.findItemsByPackage("b", 3).size());
        assertEquals(0, adapter.findItemsByPackage("b", 0).size());
        layout();
        assertEquals("B2", text(1, R.id.item_app_name));

        adapter.addFooterView(new View(grid.getContext()));
        adapter.removeFooterView();
        // Adding and then removing a footer leaves three items: d, b and the add item.
        assertEquals(3, adapter.getItemCount());
        adapter.refreshPackage("b");
        layout();
        assertEquals("B2", text(1, R.id.item_app_name));
    }

    @Test
    public void setDataSortsBySavedOrderAndHeaderFooterTakeARow() {
        start();
        AppOrderUtils.saveOrder(Arrays.asList("c", "a"));
        adapter.addHeaderView(new View(grid.getContext()));
        adapter.addFooterView(new View(grid.getContext()));
        // Index 1 is the add item, sitting between the header and footer just added.
        adapter.setData(Arrays.asList(url("a"), url("b"), url("c"), adapter.getItems().get(1)));
        // Saved packages come first in the saved order c, a; the unsaved b follows, then the add
        // item; the header and footer appear as nulls at either end.
        assertEquals(Arrays.asList(null, "c", "a", "b", "Add app", null), names());
        // setData saves the resulting order, now including b.
        assertEquals(Arrays.asList("c", "a", "b"), AppOrderUtils.loadOrder());
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // The header and footer rows span all 4 columns, while each item takes one.
        assertEquals(Arrays.asList(4, 1, 1, 1, 1, 4), Arrays.asList(spans.getSpanSize(0),
                spans.getSpanSize(1), spans.getSpanSize(2), spans.getSpanSize(3), spans.getSpanSize(4), spans.getSpanSize(5)));

        // Without an add item, an inserted item goes to the very front, ahead of the header.
        adapter.setData(Arrays.<ListItem>asList(url("a")));
        adapter.insertItem(url("z"));
        assertEquals(Arrays.asList("z", null, "a", null), names());

        // Two items of a saved package, as for two users, both stay.
        adapter.setData(Arrays.<ListItem>asList(new HiddenAppItem("a", "A", null, 0), new HiddenAppItem("a", "A", null, 1)));
        assertEquals(1, adapter.findItemsByPackage("a", 0).size());
        assertEquals(1, adapter.findItemsByPackage("a", 1).size());
    }

    private static UrlAppItem url(String pkg) {
        // Package and name are both pkg, with no icon path.
        return new UrlAppItem(pkg, pkg, null);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        grid = controller.get().findViewById(R.id.app_list);
        adapter = (AppListAdapter) grid.getAdapter();
        // Lays out at once so the view helpers find bound rows right after start.
        layout();
    }

    /** Lays the grid out at once, so its visible items are bound. */
    private void layout() {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    /** The package of each app item, else the name. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (ListItem item : adapter.getItems()) {
            // App items report their package, and every other row reports its name, which is null
            // for the header and footer rows.
            names.add(item instanceof HiddenAppItem || item instanceof UrlAppItem
                    ? ((com.seltatra.hide.bean.AppItem) item).getPackageName() : item.getName());
        }
        return names;
    }

    private View view(int position, int id) {
        // A position with no bound holder throws here, so callers lay out first.
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) view(position, id)).getText().toString();
    }

    private CoverLoadingIconView icon(int position) {
        return (CoverLoadingIconView) view(position, R.id.item_app_icon);
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 300 rounds, each idling 10 ms of looper time, laying out again and sleeping 10 ms
        // of real time for background threads, for about three seconds in all; the final assert
        // fails if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            layout();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
