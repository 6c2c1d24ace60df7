/*
 * Shows the apps installed in the engine in a four-column grid, followed by an add button.
 * Clicking the button lists the device's launcher apps that are neither this app nor already
 * installed. Picking one inserts a temporary item at once, asks InstallClient to install the
 * package, and when its callback runs replaces the temporary item with a launchable one built from
 * the installed package. Clicking an installed item launches it in the engine under user 0.
 */
package com.seltatra.hide.ui.acitivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.hider.master.lite.R;
import com.seltatra.gaia.client.core.GaiaCore;
import com.seltatra.gaia.client.ipc.PackageClient;
import com.seltatra.gaia.gclient.InstallClient;
import com.seltatra.hide.bean.AddAppItem;
import com.seltatra.hide.bean.HiddenAppItem;
import com.seltatra.hide.bean.ListItem;
import com.seltatra.hide.bean.TempAppItem;
import com.seltatra.hide.ui.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The grid of the apps installed in the engine, with a button that adds one.
 */
public class MainActivity extends Activity {
    /**
     * Every item this screen builds and every launch it makes use this one user.
     */
    private static final int USER_ID = 0;

    private AppListAdapter adapter;

    public static class ViewType {
        public static final int FIX_FUNC = 0;
        public static final int ADS = 1;
        public static final int APP = 2;
    }

    /**
     * Only AddAppItem and HiddenAppItem clicks do anything here; clicks on other item types, such
     * as a TempAppItem still installing, are ignored.
     */
    public interface ItemClickListener {
        void onItemClick(int position, ListItem item, View view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView appList = findViewById(R.id.app_list);
        appList.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new AppListAdapter(this, new ItemClickListener() {
            @Override
            public void onItemClick(int position, ListItem item, View view) {
                if (item instanceof AddAppItem) {
                    showAddDialog();
                } else if (item instanceof HiddenAppItem) {
                    HiddenAppItem app = (HiddenAppItem) item;
                    GaiaCore.get().launchApp(app.getPackageName(), app.getUserId());
                }
            }
        });
        appList.setAdapter(adapter);

        // Installed apps come first, in the order the client returns them, and the add button is
        // always appended last.
        List<ListItem> items = new ArrayList<>();
        for (PackageInfo info : PackageClient.get().getInstalledPackages()) {
            items.add(toHiddenAppItem(info.applicationInfo));
        }
        items.add(new AddAppItem(getString(R.string.add_app), getDrawable(R.drawable.ic_add_app)));
        adapter.setData(items);
    }

    @Override
    protected void onDestroy() {
        adapter.unregisterBadgerListener();
        super.onDestroy();
    }

    /**
     * Lists the launchable apps of the device that are not installed in the engine yet.
     */
    private void showAddDialog() {
        final PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Keyed by package, so an app with several launcher activities appears once; the map keeps
        // the order of the first match.
        Map<String, ApplicationInfo> found = new LinkedHashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            // Excludes the host app itself and any package already installed in the engine.
            if (!pkg.equals(getPackageName()) && !PackageClient.get().isPackageInstalled(pkg)) {
                found.put(pkg, info.activityInfo.applicationInfo);
            }
        }
        final List<ApplicationInfo> apps = new ArrayList<>(found.values());
        // names is built index-aligned with apps, so the dialog's which index maps straight back
        // to the chosen ApplicationInfo.
        String[] names = new String[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).loadLabel(pm).toString();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_app)
                .setItems(names, (dialog, which) -> addApp(apps.get(which)))
                .show();
    }

    private void addApp(ApplicationInfo app) {
        final String pkg = app.packageName;
        PackageManager pm = getPackageManager();
        // The placeholder goes in before the install starts, so the grid shows the app while it
        // installs.
        adapter.insertItem(new TempAppItem(pkg, app.loadLabel(pm).toString(), app.loadIcon(pm)));
        // The callback searches the installed list for pkg; if the package is not there, nothing
        // is updated and the temporary item remains.
        InstallClient.get().install(pkg, () -> {
            for (PackageInfo info : PackageClient.get().getInstalledPackages()) {
                if (info.packageName.equals(pkg)) {
                    adapter.updateAppItem(toHiddenAppItem(info.applicationInfo));
                }
            }
        });
    }

    /**
     * The item of an app installed in the engine, named and drawn from its APK copy.
     */
    private HiddenAppItem toHiddenAppItem(ApplicationInfo app) {
        // The label and icon come from the ApplicationInfo passed in, and the item is always for
        // USER_ID.
        PackageManager pm = getPackageManager();
        return new HiddenAppItem(app.packageName, app.loadLabel(pm).toString(), app.loadIcon(pm), USER_ID);
    }
}
