/*
 * Feeds a RecyclerView grid of app cells from one list of ListItem objects, with an optional
 * header item at the front and an optional footer item at the end. Every change to that list is
 * followed by a matching notify call. Most changes also write the package order of the sortable
 * app items through AppOrderUtils, and setData reads that order back to restore the arrangement.
 * Binding an app cell starts background lookups for its hidden or dual label and, for an app still
 * installing, a progress poll. Each lookup writes back only while the cell's icon tag still points
 * at the same item. Badge counts arrive from BadgerClient on binder threads into a shared locked
 * map and are redrawn on the UI thread.
 */
package com.seltatra.hide.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.hider.master.lite.R;
import com.bumptech.glide.Glide;
import com.seltatra.gaia.client.IBadgerChangeListener;
import com.seltatra.gaia.client.core.GaiaCore;
import com.seltatra.gaia.client.ipc.BadgerClient;
import com.seltatra.gaia.client.ipc.PackageClient;
import com.seltatra.gaia.gclient.InstallClient;
import com.seltatra.gaia.helper.utils.GaiaLog;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.hide.bean.AddAppItem;
import com.seltatra.hide.bean.AdsItem;
import com.seltatra.hide.bean.AppItem;
import com.seltatra.hide.bean.FixFuncItem;
import com.seltatra.hide.bean.HiddenAppItem;
import com.seltatra.hide.bean.ListItem;
import com.seltatra.hide.bean.TempAppItem;
import com.seltatra.hide.bean.UrlAppItem;
import com.seltatra.hide.ui.acitivity.MainActivity;
import com.seltatra.hide.ui.widgets.CoverLoadingIconView;
import com.seltatra.hide.utils.AppOrderUtils;
import com.seltatra.hide.utils.LogUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import observer.SimpleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = LogUtils.getTag(AppListAdapter.class);
    /**
     * Source of every position passed to the notify calls. The header placeholder is added at
     * index 0 and the footer placeholder at the end.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    /**
     * Icon view of the cell most recently bound to an AddAppItem. It stays null until such a cell
     * has been bound.
     */
    private View addAppIconView;
    private View headerView;
    private View footerView;
    /**
     * Maps a package name to its latest badge info. It is written on binder threads and read on
     * the UI thread, so every access locks on the map itself.
     */
    private HashMap<String, BadgerInfo> badgeInfos = new HashMap<>();
    /**
     * Volatile because it is assigned on the thread started in the constructor and read by
     * unregisterBadgerListener on another thread.
     */
    private volatile IBadgerChangeListener badgerListener;
    private Context context;
    private MainActivity.ItemClickListener clickListener;

    public AppListAdapter(Context context, MainActivity.ItemClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;

        // Registration calls into BadgerClient, so it runs on its own thread rather than the
        // caller's. Badge updates can only arrive after it has completed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                registerBadgerListener();
            }
        }).start();
    }

    /**
     * Inserts a FixFuncItem placeholder at index 0. onCreateViewHolder later wraps the given view
     * for that view type, so this one view backs the header holder.
     */
    public void addHeaderView(View view) {
        headerView = view;
        items.add(0, new FixFuncItem());
        notifyItemInserted(0);
    }


    /**
     * Appends an AdsItem placeholder whose holder wraps the given view, in the same way as the
     * header.
     */
    public void addFooterView(View view) {
        footerView = view;
        items.add(new AdsItem());
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Rebuilds the list as header placeholder, then the given items, then footer placeholder. It
     * reorders the result by the saved order and saves that order again before a full refresh.
     */
    public void setData(List<ListItem> list) {
        items.clear();
        if(headerView != null) {
            items.add(new FixFuncItem());
        }
        items.addAll(list);
        if(footerView != null) {
            items.add(new AdsItem());
        }
        items = sortItems(items);
        saveSortOrder(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the two placeholder classes get their own view types. Every other ListItem,
        // including AddAppItem and UrlAppItem, is drawn as an app cell.
        ListItem item = items.get(position);
        if(item instanceof FixFuncItem) {
            return MainActivity.ViewType.FIX_FUNC;
        } else if(item instanceof AdsItem) {
            return MainActivity.ViewType.ADS;
        } else {
            return MainActivity.ViewType.APP;
        }
    }

    public void insertItem(ListItem item) {
        // pos starts at 0, so with no AddAppItem in the list the new item goes to the very front,
        // ahead of any header item. Otherwise it lands just before the first AddAppItem, which
        // moves one place down.
        int pos = 0;
        for(int i = 0; i < items.size(); i ++) {
            if(items.get(i) instanceof AddAppItem) {
                pos = i;
                break;
            }
        }
        items.add(pos, item);
        saveSortOrder(items);
        notifyItemInserted(pos);
    }

    public View getAddAppIconView() {
        return addAppIconView;
    }

    /**
     * Returns the live list, so changes made through it skip the notify calls and the saved order.
     */
    public ArrayList<ListItem> getItems() {
        return items;
    }

    public List<ListItem> findItemsByPackage(String packageName, int userId) {
        List<ListItem> list = new ArrayList<>();
        for (ListItem item : items) {
            if (item instanceof HiddenAppItem) {
                HiddenAppItem appItem = (HiddenAppItem) item;
                // A userId of -1 matches the package under any user. Only HiddenAppItem instances
                // are checked.
                if (appItem.getPackageName().equals(packageName)
                        && (userId == -1 || userId == appItem.getUserId())) {
                    list.add(appItem);
                }
            }
        }
        return list;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager gets the lookup. App cells take 1 span and the header and
        // footer take 4, so in a 4-column grid, for example, they fill a whole row.
        if(layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridManager = (GridLayoutManager)layoutManager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int itemViewType = getItemViewType(position);
                    if(itemViewType == MainActivity.ViewType.APP) {
                        return 1;
                    } else {
                        return 4;
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders wrap ready-made views, so there is nothing to bind for them.
        if (!(holder instanceof AppViewHolder)) {
            return;
        }
        final ListItem item = items.get(position);
        AppViewHolder appHolder = (AppViewHolder) holder;
        // Late results of this holder's earlier binding check the tag and are dropped.
        appHolder.iconView.setTag(item);
        appHolder.nameView.setText(item.getName().trim());
        appHolder.itemView.setClickable(true);
        appHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position, item, appHolder.itemView);
            }
        });

        // 如果是正在安装的app
        boolean isTempApp = item instanceof TempAppItem;
        // The tag set above must come first: initHiddenLabel and startLoadingAnimation read it as
        // the key that their later results are checked against.
        if(isTempApp) {
            TempAppItem tempAppItem = (TempAppItem) item;
            LogUtils.d(LOG_TAG, tempAppItem.getPackageName() + " is temp app");
            initHiddenLabel(tempAppItem.getPackageName(), appHolder);
            // An installing app starts at 0% and the poll raises it. Every other cell is set to
            // 100, so a recycled holder does not keep a partial cover.
            appHolder.iconView.setProgress(0);
            startLoadingAnimation(appHolder.iconView, tempAppItem.getPackageName());
        } else {
            appHolder.iconView.setProgress(100);
        }

        // Hidden by default so a recycled holder drops an old count. updateBadge shows it again
        // only for a hidden app with a positive count.
        appHolder.badgeView.setVisibility(View.GONE);
        if(item instanceof HiddenAppItem) {
            // 如果是已克隆/隐藏的app
            HiddenAppItem hiddenAppItem = (HiddenAppItem) item;
            initHiddenLabel(hiddenAppItem.getPackageName(), appHolder);
            updateBadge(hiddenAppItem.getPackageName(), appHolder);
        } else if(isTempApp) {
            // For an installing app the label is shown after one second, unless the holder has
            // been rebound to another item by then and the tag no longer matches.
            appHolder.hiddenLabel.postDelayed(() ->{
                if (appHolder.iconView.getTag() == item) {
                    showLabel(appHolder);
                }
            }, 1000);
        }
        else {
            // Other cells hide a label that a recycled holder may still show.
            appHolder.hiddenLabel.setVisibility(View.GONE);
        }

        if(item instanceof AddAppItem) {
            Log.d(LOG_TAG, "onBindViewHolder meet BtnAddApp");
            // Kept so that getAddAppIconView can hand out the icon of the add-app cell.
            addAppIconView = appHolder.iconView;
        }

        if(item instanceof  UrlAppItem) {
            appHolder.adFlagView.setVisibility(View.VISIBLE);
            // URL items load their icon through Glide and show the ad flag. All other items take
            // the item's own drawable directly.
            Glide.with(context)
                    .load(((UrlAppItem) item).getIconUrl())
                    .into(appHolder.iconView);
        } else {
            appHolder.adFlagView.setVisibility(View.GONE);
            appHolder.iconView.setImageDrawable(item.getIcon());
            Rect bound =  item.getIcon().getBounds();
            Log.d(LOG_TAG, "onBindViewHolder holder:" + holder.getClass() + " w:" + bound.width() +" h:" + bound.height());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header and footer holders reuse the single views given to addHeaderView and
        // addFooterView. App cells inflate a fresh layout each time.
        if(viewType == MainActivity.ViewType.FIX_FUNC) {
            LogUtils.d(LOG_TAG, "new FixFuncBtnViewHolder");
            return new FixFuncViewHolder(headerView);
        } else if(viewType == MainActivity.ViewType.ADS) {
            LogUtils.d(LOG_TAG, "new AdsViewHolder");
            return new AdsViewHolder(footerView);
        } else {
            LogUtils.d(LOG_TAG, "new layout_launcher_guest_app");
            View root = LayoutInflater.from(context).inflate(R.layout.layout_launcher_guest_app, null, false);
            return new AppViewHolder(root);
        }

    }

    public void moveItem(int fromPos, int toPos) {
        // Example: moving from 1 to 3 in [A, B, C, D] removes B to give [A, C, D], then inserts it
        // at 3 to give [A, C, D, B], which is the move that notifyItemMoved reports.
        ListItem item = items.remove(fromPos);
        items.add(toPos, item);
        saveSortOrder(items);
        notifyItemMoved(fromPos, toPos);
    }

    public void refreshItem(ListItem item) {
        if(items == null) {
            return;
        }
        // indexOf compares with equals, so an equal instance also finds its position. An item that
        // is not in the list is ignored.
        int pos = items.indexOf(item);
        if (pos < 0) {
            return;
        }
        notifyItemChanged(pos);
    }

    public void refreshPackage(String pkg) {
        GaiaLog.i(LOG_TAG, "refreshIndex pkg:", pkg);
        // Maps the package to the first app item with that name, then refreshes that item.
        int pos = indexOfPackage(pkg);
        if (pos < 0) {
            return;
        }
        ListItem item = items.get(pos);
        refreshItem(item);
    }

    public void removeItem(ListItem item) {
        // App items are found by package name, so the first item with the same package is removed
        // even if it is a different instance. Other items are matched with equals.
        int pos = indexOfItem(item);
        if (pos < 0) {
            return;
        }
        items.remove(pos);
        saveSortOrder(items);
        notifyItemRemoved(pos);
    }

    public void removeFooterView() {
        if(footerView != null) {
            footerView = null;
            // The loop breaks right after the removal, so iteration does not continue over the
            // changed list. Only the first AdsItem is removed, and the saved order is left as it
            // was.
            int i = 0;
            for(ListItem item : items) {
                if(item instanceof  AdsItem) {
                    items.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
                i ++;
            }
        }
    }

    public void replaceItem(int pos, ListItem item) {
        // pos must be a valid index. The item at pos is dropped, and the order is saved again with
        // the new item's package in its place.
        items.set(pos, item);
        saveSortOrder(items);
        notifyItemChanged(pos);
    }

    public void updateAppItem(AppItem item) {
        // An item whose package is not already in the list is ignored rather than added.
        int pos = indexOfPackage(item.getPackageName());
        if (pos < 0) {
            return;
        }
        replaceItem(pos, item);
    }

    /**
     * Holder over the inflated app cell. Being nested, its private views are reached directly by
     * the adapter.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public int position;
        private TextView badgeView;
        private CoverLoadingIconView iconView;
        private TextView nameView;
        private TextView hiddenLabel; //是否为隐藏或者克隆了的多开app
        private TextView adFlagView; //推荐app标记

        public AppViewHolder(View itemView) {
            super(itemView);
            badgeView = itemView.findViewById(R.id.notification_count);
            iconView = itemView.findViewById(R.id.item_app_icon);
            hiddenLabel = itemView.findViewById(R.id.isHiden);
            adFlagView = itemView.findViewById(R.id.ad_flag);
            nameView = itemView.findViewById(R.id.item_app_name);
        }

    }
    private class FixFuncViewHolder extends RecyclerView.ViewHolder {
        public FixFuncViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class AdsViewHolder extends RecyclerView.ViewHolder {
        public AdsViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Only sortable AppItems count, in their current list order, so placeholders and other item
     * types keep no saved place. sortItems reads the order back through AppOrderUtils.loadOrder.
     */
    private void saveSortOrder(List<ListItem> items) {
        List<String> orderPackages = new LinkedList<>();
        for(ListItem item : items){
            if(item.isSortable() && item instanceof AppItem) {
                AppItem appItem = (AppItem)item;
                orderPackages.add(appItem.getPackageName());
            }
        }
        AppOrderUtils.saveOrder(orderPackages);
    }

    private void updateBadge(String pkg, AppViewHolder viewHolder) {
        synchronized (badgeInfos) {
            // No entry, or a stored count of zero or less, hides the badge. Otherwise the text is
            // the count as a decimal number.
            if (badgeInfos.containsKey(pkg) && badgeInfos.get(pkg).badgerCount>0) {
                viewHolder.badgeView.setVisibility(View.VISIBLE);
                viewHolder.badgeView.setText(String.format("%d", badgeInfos.get(pkg).badgerCount));
            } else {
                viewHolder.badgeView.setVisibility(View.GONE);
            }
        }
    }

    private void startLoadingAnimation(final CoverLoadingIconView iconView, final String pkg) {
        GaiaLog.i(LOG_TAG, "startLoadingAnimation ", pkg);
        // The tag at start is the binding key. A progress value reaches the view only while the
        // tag is still that same object.
        final Object bound = iconView.getTag();
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                GInstallProgress progress = null;
                int maxStage = -1;
                int stageMaxPercent = 0;
                double fakeProgress = -1;
                // Polls every 100 ms until overall progress exceeds 1 or a break fires: the
                // install reports its end, the view already shows 100, the package reports as
                // installed (which emits 100), or progress reaches 1.
                while (progress == null || progress.getProgress() <= 1) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {}
                    progress = InstallClient.get().getInstallProgress(pkg);
                    // Without a progress record the loop waits and asks again.
                    if (progress == null) continue;
                    LogUtils.d(LOG_TAG, "query progress = " + progress.getProgress());
                    if (progress.isProceedEnd() || iconView.getProgress() >= 100) break;
                    // 加载完成单独取处理
                    if (PackageClient.get().isPackageInstalled(pkg)) {
                        e.onNext(100);
                        break;
                    }
                    // 记录最大进度
                    if (maxStage < progress.getStage()) {
                        // The first poll of each new stage resets the estimate to the real
                        // progress and takes the stage maximum as the cap. A maximum of 0.5, for
                        // example, gives a stageMaxPercent of 50.
                        maxStage = progress.getStage();
                        stageMaxPercent = (int) (progress.getStageMaxProgress() * 100);
                        fakeProgress = progress.getProgress();
                    }

                    // Records for another package are skipped after the stage bookkeeping above,
                    // so nothing is emitted for them.
                    if(!pkg.equals(progress.getPkgName())) continue;

                    int percent = (int) (progress.getProgress() * 100);
                    // With a known stage duration, the value shown is an estimate: each poll
                    // closes 100/totalTime of the gap to the stage maximum. Example: an estimate
                    // of 0.2, a stage maximum of 0.5 and 3000 ms give 0.2 + 0.3 * 100 / 3000 =
                    // 0.21, so 21%. The value is then held at stageMaxPercent - 1, here 49.
                    if (progress.getStageTotalTimeMillis() > 0) {
                        fakeProgress = fakeProgress + (
                                progress.getStageMaxProgress() - fakeProgress
                        ) * 100 / progress.getStageTotalTimeMillis();
                        GaiaLog.d(LOG_TAG, "fakeProgress: %f", fakeProgress);
                        percent = (int) (fakeProgress * 100);
                        percent = percent >= stageMaxPercent ? stageMaxPercent - 1 : percent;
                    }
                    e.onNext(percent);

                    if (progress.getProgress() >= 1f) {
                        break;
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<Integer>() {
                    @Override
                    public void onNext(Integer percent) {
                        LogUtils.d(LOG_TAG, pkg + " install progress: " +percent);
                        // Progress is applied on the main thread and dropped once the holder shows
                        // another item.
                        if (iconView.getTag() == bound) {
                            iconView.setProgress(percent);
                        }
                    }
                });
    }

    private int indexOfItem(ListItem item) {
        if (item instanceof AppItem) {
            AppItem appItem = (AppItem) item;
            return indexOfPackage(appItem.getPackageName());
        }
        return indexOfInfo(item);
    }

    private int indexOfPackage(String packageName) {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (!(item instanceof AppItem)) {
                continue;
            }
            // Non-app items are skipped. The first match is returned, or -1 if there is none.
            if (packageName.equals(((AppItem)item).getPackageName())) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfInfo(ListItem item) {
        for (int i = 0; i < items.size(); i++) {
            ListItem other = items.get(i);
            // Matching relies on the item's own equals, and the method returns -1 if the item is
            // absent.
            if (item.equals(other)) {
                return i;
            }
        }
        return -1;
    }

    private void initHiddenLabel(final String packageName, final AppViewHolder holder) {
        GaiaLog.i(LOG_TAG, "initHidenLabel ", packageName);
        // As in startLoadingAnimation, the tag at call time keys the result. isDualApp runs on an
        // io thread, and its answer is dropped if the holder has been rebound.
        final Object bound = holder.iconView.getTag();
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                boolean isDual = GaiaCore.get().isDualApp(packageName);
                e.onNext(isDual);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean isDual) {
                        if (holder.iconView.getTag() != bound) {
                            return;
                        }
                        // A dual app shows the dual label, disabled, in the dual colour. Any other
                        // answer shows the hidden label, enabled, in its own colour, so the label
                        // becomes visible either way.
                        if (isDual) {
                            holder.hiddenLabel.setVisibility(View.VISIBLE);
                            holder.hiddenLabel.setEnabled(false);
                            holder.hiddenLabel.setTextColor(holder
                                    .hiddenLabel.getContext()
                                    .getResources().getColor(R.color.dual_text_color));
                            holder.hiddenLabel.setText(holder
                                    .hiddenLabel.getContext()
                                    .getResources().getString(R.string.dual_label));
                        }else{
                            holder.hiddenLabel.setVisibility(View.VISIBLE);
                            holder.hiddenLabel.setEnabled(true);
                            holder.hiddenLabel.setTextColor(holder
                                    .hiddenLabel.getContext()
                                    .getResources().getColor(R.color.hiden_text_color));
                            holder.hiddenLabel.setText(holder
                                    .hiddenLabel.getContext()
                                    .getResources().getString(R.string.hiden_label));
                        }
                    }
                });
    }


    private static void showLabel(AppViewHolder holder) {
        holder.hiddenLabel.setVisibility(View.VISIBLE);
    }

    private void registerBadgerListener() {
        try {
            badgerListener = new IBadgerChangeListener.Stub() {
                // Called on a binder thread. The map is updated under its lock, and the redraw is
                // posted to the UI thread.
                @Override
                public void onBadgerChanged(List<BadgerInfo> list) throws RemoteException {
                    // Entries without a package name are skipped.
                    for (final BadgerInfo badgerInfo : list) {
                        if(badgerInfo.packageName == null) {
                            continue;
                        }
                        synchronized (badgeInfos) {
                            // A known package with a positive count updates the stored object's
                            // count, and a known package with zero or less is removed. An unknown
                            // package is stored as given, even with a count of zero, which
                            // updateBadge then keeps hidden.
                            if (badgeInfos.containsKey(badgerInfo.packageName) && badgerInfo.badgerCount > 0) {
                                badgeInfos.get(badgerInfo.packageName).badgerCount = badgerInfo.badgerCount;
                            } else if (badgeInfos.containsKey(badgerInfo.packageName) &&
                                    badgerInfo.badgerCount <= 0) {
                                badgeInfos.remove(badgerInfo.packageName);
                            } else {
                                badgeInfos.put(badgerInfo.packageName, badgerInfo);
                            }
                        }
                        // Without an Activity context there is no runOnUiThread, so the map is
                        // updated but no redraw is posted.
                        if (context == null)
                            continue;
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtils.d(LOG_TAG, "badger change: name="
                                            + badgerInfo.packageName
                                            + "; count=" + badgerInfo.badgerCount);
                                    refreshPackage(badgerInfo.packageName);
                                }
                            });
                        }
                    }
                }

            };
            // Any failure here or while building the stub is logged and swallowed, which leaves
            // the adapter without badge updates.
            BadgerClient.get().addBadgerListener(badgerListener);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "registerBadgerListener failed", e);
        }
    }

    /**
     * Stops the badge counts from reaching this adapter, when its screen is destroyed.
     */
    public void unregisterBadgerListener() {
        BadgerClient.get().removeBadgerListener(badgerListener);
    }


    private ArrayList<ListItem> sortItems(ArrayList<ListItem> items) {
        // Indexes the sortable app items by package.
        Map<String, ListItem> itemByPackage = new HashMap<>();
        for(ListItem item : items){
            if(!item.isSortable()) continue;
            if(item instanceof AppItem) {
                AppItem appItem = (AppItem)item;
                // With duplicate package names, the last one wins here. So a package in the saved
                // order places that item once, and the others follow with the unsaved items.
                itemByPackage.put(appItem.getPackageName(), item);
            }
        }

        // First pass: saved packages in saved order, each item placed once. Packages no longer in
        // the list are skipped.
        List<String> savedPackages = AppOrderUtils.loadOrder();
        Set<ListItem> addedItems = new HashSet<>();
        LinkedList<ListItem> sortedItems = new LinkedList<>();

        // 先根据之前保存的顺序添加到sortItems
        for(String pkg : savedPackages) {
            ListItem item = itemByPackage.get(pkg);
            if(item == null || addedItems.contains(item)) {
                continue;
            }
            sortedItems.add(item);
            addedItems.add(item);
        }

        // 再添加新添加的项到sortItems的后面
        for(ListItem item : items) {
            if(!item.isSortable()) {
                continue;
            }
            if(item instanceof AppItem) {
                AppItem appItem = (AppItem)item;
                if(!addedItems.contains(appItem)) {
                    sortedItems.add(appItem);
                }
            }
        }

        // 通过sortItems重新对items进行排序
        ArrayList<ListItem> newItems = new ArrayList<>();
        // Third pass: each non-sortable item keeps its index, and each sortable slot takes the
        // next sorted item. Example: [X, A, B, C] with X not sortable and a saved order of [C, A]
        // gives the sorted list C, A, B and the result [X, C, A, B].
        for(ListItem item : items){
            if(!item.isSortable()) {
                newItems.add(item);
                continue;
            }
            if(sortedItems.size() > 0) {
                ListItem sortedItem = sortedItems.removeFirst();
                newItems.add(sortedItem);
            }
        }

        // Any sorted items left over after the slots are filled go at the end.
        newItems.addAll(sortedItems);
        return newItems;
    }

}
