/*
 * Shows a bottom sheet listing how much space the app's caches, download folders and data files
 * use, with a total row first, and lets the user delete eligible entries after confirming.
 * onCreateView builds the layout in code, calls loadStorageItems to fill the shared storageItems
 * list, and then attaches StorageAdapter, which reads that same list for every row. Tapping or
 * long-pressing a non-total row calls deleteItem. deleteItem checks isDeletable, asks for
 * confirmation, deletes the file or folder tree, then rebuilds the list and refreshes the adapter.
 * Sizes come from walking folders recursively with getDirSize and are shown through formatSize.
 */
package com.fentafen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheStorageBottomSheet extends BottomSheetDialogFragment {

    /**
     * Absolute path on shared external storage that every other path constant is built from, so
     * changing it moves all listed data files and download folders.
     */
    private static final String ROOT_DIR = "/storage/emulated/0/CH工具箱/电影/";
    /**
     * Cache subfolder inside ROOT_DIR; loadStorageItems lists it once as its own row and skips the
     * same-named subfolder when it scans ROOT_DIR.
     */
    private static final String BASE_CACHE_DIR = ROOT_DIR + "缓存/";

    private static final String HISTORY_FILE = ROOT_DIR + "jlww.txt";
    private static final String FAVORITE_FILE = ROOT_DIR + "favorite.txt";
    private static final String RECORD_FILE = ROOT_DIR + "download_records.json";
    private static final String WATCH_DURATION_FILE = ROOT_DIR + "watch_duration.txt";

    /**
     * Set in onCreateView and set again in loadStorageItems from getContext(); deleteItem and the
     * adapter use it for toasts, dialogs and new views.
     */
    private Context ctx;
    private StorageAdapter adapter;
    /**
     * One list shared by loading, deleting and the adapter; after loading, index 0 holds the total
     * row, and adapter positions map directly to list indices.
     */
    private List<StorageItem> storageItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bottom-sheet theme that onCreateDialog later reads back through getTheme().
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Material3_Light_BottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // Styling runs in the show listener, and the sheet container is looked up by id at that
        // point; a null lookup just leaves the default look.
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog bd = (BottomSheetDialog) dialog1;
            FrameLayout sheet = bd.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior<FrameLayout> b = BottomSheetBehavior.from(sheet);
                // Opens fully expanded, and skipCollapsed makes a downward drag dismiss the sheet
                // instead of stopping at the peek height.
                b.setState(BottomSheetBehavior.STATE_EXPANDED);
                b.setSkipCollapsed(true);
                // Clears the default background so only the rounded drawable below is drawn.
                sheet.setBackground(null);
                float r = dp(28);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surfaceContainerLow);
                // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the two top corners are rounded by 28dp and the bottom edge stays
                // square.
                bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                sheet.setBackgroundDrawable(bg);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ctx = requireContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(32));
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        // Small pill-shaped drag handle, 36 by 5dp, centred above the title.
        View handle = new View(ctx);
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(36), dp(5));
        handleLp.gravity = Gravity.CENTER;
        handleLp.bottomMargin = dp(16);
        handle.setLayoutParams(handleLp);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(Theme.outlineVariant);
        handleBg.setCornerRadius(dp(3));
        handle.setBackgroundDrawable(handleBg);
        handle.setAlpha(0.6f);
        root.addView(handle);

        LinearLayout titleRow = new LinearLayout(ctx);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(0, dp(4), 0, dp(12));
        root.addView(titleRow);

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText("储存管理");
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(Theme.onSurface);
        // Zero width with weight 1 makes the title take the rest of the row's width.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.weight = 1;
        tvTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        titleRow.addView(tvTitle, titleLp);

        // Fills storageItems before the adapter is created, so the first layout already has every
        // row.
        loadStorageItems();

        RecyclerView rv = new RecyclerView(ctx);
        rv.setLayoutManager(new LinearLayoutManager(ctx));
        rv.setClipToPadding(false);
        rv.setNestedScrollingEnabled(true);
        rv.setHasFixedSize(true);
        int spacing = dp(2);
        // Adds 2dp above and below each card, so neighbouring cards sit 4dp apart.
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = spacing;
                outRect.bottom = spacing;
            }
        });
        adapter = new StorageAdapter();
        rv.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take all the vertical space below the title row.
        root.addView(rv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        return root;
    }

    /**
     * Rebuilds the whole list from disk on every call: it clears the list, adds a row for each
     * location that exists, then inserts the total at index 0. Missing paths get no row, and
     * download folders of zero size are skipped. It runs from onCreateView and after each
     * successful delete.
     */
    private void loadStorageItems() {
        storageItems.clear();

        Context context = getContext();
        ctx = context;
        if (ctx != null) {
            // App-private cache folders are listed only when a context is present and the folder
            // exists; both become deletable directory rows.
            File internalCache = ctx.getCacheDir();
            if (internalCache != null && internalCache.exists()) {
                long size = getDirSize(internalCache);
                storageItems.add(new StorageItem("应用内部缓存", size,
                        internalCache.getAbsolutePath(), true, true));
            }

            File externalCache = ctx.getExternalCacheDir();
            if (externalCache != null && externalCache.exists()) {
                long size = getDirSize(externalCache);
                storageItems.add(new StorageItem("应用外部缓存", size,
                        externalCache.getAbsolutePath(), true, true));
            }
        }

        File downloadCacheDir = new File(BASE_CACHE_DIR);
        if (downloadCacheDir.exists()) {
            long size = getDirSize(downloadCacheDir);
            storageItems.add(new StorageItem("下载缓存", size,
                    downloadCacheDir.getAbsolutePath(), true, true));
        }

        // Single-file row that is deletable, unlike the history, favorite and watch-duration files
        // added below, which are shown but protected.
        File recordFile = new File(RECORD_FILE);
        if (recordFile.exists()) {
            storageItems.add(new StorageItem("下载记录", recordFile.length(),
                    recordFile.getAbsolutePath(), false, true));
        }

        File rootDirFile = new File(ROOT_DIR);
        if (rootDirFile.exists()) {
            File[] files = rootDirFile.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Every other subfolder of ROOT_DIR appears as a downloaded item. The cache
                    // subfolder is skipped because it already has its own row, which keeps the
                    // total from counting it twice. Plain files lying directly in ROOT_DIR get no
                    // row here.
                    if (f.isDirectory() && !f.getName().equals("缓存")) {
                        long size = getDirSize(f);
                        if (size > 0) {
                            storageItems.add(new StorageItem("已下载: " + f.getName(), size,
                                    f.getAbsolutePath(), true, true));
                        }
                    }
                }
            }
        }

        File historyFile = new File(HISTORY_FILE);
        if (historyFile.exists()) {
            storageItems.add(new StorageItem("播放历史", historyFile.length(),
                    historyFile.getAbsolutePath(), false, false));
        }

        File favoriteFile = new File(FAVORITE_FILE);
        if (favoriteFile.exists()) {
            storageItems.add(new StorageItem("收藏数据", favoriteFile.length(),
                    favoriteFile.getAbsolutePath(), false, false));
        }

        File durationFile = new File(WATCH_DURATION_FILE);
        if (durationFile.exists()) {
            storageItems.add(new StorageItem("观影时长记录", durationFile.length(),
                    durationFile.getAbsolutePath(), false, false));
        }

        // Sums every row before the total is inserted; for example, a 10MB cache plus a 2KB record
        // file gives 10MB plus 2048 bytes. The total row has an empty path and is neither a
        // directory nor deletable.
        long totalSize = 0;
        for (StorageItem item : storageItems) {
            totalSize += item.size;
        }
        StorageItem totalItem = new StorageItem("总计占用空间", totalSize, "", false, false);
        storageItems.add(0, totalItem);
    }

    /**
     * Adds up file lengths recursively, and folder entries add nothing themselves. A null
     * listFiles result counts as 0, so the reported size can be lower than the real disk usage.
     */
    private long getDirSize(File dir) {
        if (dir == null || !dir.exists()) return 0;
        if (dir.isFile()) return dir.length();
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) size += getDirSize(c);
        }
        return size;
    }

    private String formatSize(long bytes) {
        // Negative input shows as "0B". For example, 1536 bytes gives 1.5KB, 3,145,728 bytes gives
        // 3.0MB, and gigabytes keep two decimals.
        if (bytes < 0) return "0B";
        if (bytes < 1024) return bytes + "B";
        float kb = bytes / 1024.0f;
        if (kb < 1024) return String.format("%.1fKB", kb);
        float mb = kb / 1024.0f;
        if (mb < 1024) return String.format("%.1fMB", mb);
        float gb = mb / 1024.0f;
        return String.format("%.2fGB", gb);
    }

    /**
     * position indexes storageItems directly, so it must match the list as currently loaded. Rows
     * that are not deletable only get a toast. Other rows get a confirmation dialog that runs the
     * deletion and, on success, reloads and redraws the whole list.
     */
    private void deleteItem(int position) {
        StorageItem item = storageItems.get(position);
        if (!item.isDeletable) {
            Toast.makeText(ctx, "该项不可删除", Toast.LENGTH_SHORT).show();
            return;
        }

        String msg = item.isDirectory
                ? "确定删除「" + item.name + "」及其所有内容？\n此操作不可恢复！"
                : "确定删除「" + item.name + "」？\n此操作不可恢复！";

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("确认删除")
                .setMessage(msg)
                .setPositiveButton("删除", (d, w) -> {
                    File file = new File(item.path);
                    // Directories go through deleteRecursive, whose result reflects only the final
                    // removal of the top folder; single files use File.delete.
                    boolean success = item.isDirectory ? deleteRecursive(file) : file.delete();
                    if (success) {
                        Toast.makeText(ctx, "已删除: " + item.name, Toast.LENGTH_SHORT).show();
                        // Reloading before notifyDataSetChanged keeps the adapter's indices in
                        // step with the new list, including a recomputed total.
                        loadStorageItems();
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(ctx, "删除失败: " + item.name, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Works depth-first, deleting children before their folder, since File.delete does not remove
     * a non-empty directory. Results for the children are not returned; the value tells only
     * whether the given file itself was removed.
     */
    private boolean deleteRecursive(File file) {
        if (file == null) return false;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File c : children) deleteRecursive(c);
            }
        }
        return file.delete();
    }

    /**
     * Looks up a resource by name among drawables, then mipmaps, and returns 0 when neither
     * exists; callers then use a system icon instead.
     */
    private int getDrawableId(String name) {
        int id = getResources().getIdentifier(name, "drawable", requireContext().getPackageName());
        if (id == 0) {
            id = getResources().getIdentifier(name, "mipmap", requireContext().getPackageName());
        }
        return id;
    }

    private int dp(int v) {
        // Truncates toward zero; for example, 28dp at density 2.75 gives 77 pixels.
        return (int) (v * requireContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Row model. isDirectory chooses recursive deletion and the directory or file label, and
     * isDeletable controls the delete icon and whether deleteItem goes ahead.
     */
    static class StorageItem {
        String name;
        long size;
        String path;
        boolean isDirectory;
        boolean isDeletable;
        StorageItem(String name, long size, String path, boolean isDir, boolean deletable) {
            this.name = name;
            this.size = size;
            this.path = path;
            this.isDirectory = isDir;
            this.isDeletable = deletable;
        }
    }

    private class StorageAdapter extends RecyclerView.Adapter<StorageAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card;
            MaterialTextView tvName;
            MaterialTextView tvSize;
            ImageView deleteIcon;
            ViewHolder(MaterialCardView card, MaterialTextView tvName, MaterialTextView tvSize, ImageView deleteIcon) {
                super(card);
                this.card = card;
                this.tvName = tvName;
                this.tvSize = tvSize;
                this.deleteIcon = deleteIcon;
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The card, row, icon, text column and delete icon are all built in code, and the
            // holder keeps references to them so binding needs no view lookups.
            MaterialCardView card = new MaterialCardView(ctx);
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            card.setClickable(true);
            card.setFocusable(true);
            card.setCardBackgroundColor(Theme.surfaceContainerHighest);
            RecyclerView.LayoutParams cardLp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            card.setLayoutParams(cardLp);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(18), dp(16), dp(18), dp(16));
            card.addView(row);

            ImageView icon = new ImageView(ctx);
            int iconId = getDrawableId("MaterialSymbolsDatabaseSharp");
            icon.setImageResource(iconId != 0 ? iconId : android.R.drawable.ic_menu_manage);
            icon.setColorFilter(Theme.onSurfaceVariant);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(24), dp(24));
            iconLp.rightMargin = dp(18);
            icon.setLayoutParams(iconLp);
            row.addView(icon);

            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            colLp.weight = 1;
            textCol.setLayoutParams(colLp);
            row.addView(textCol);

            MaterialTextView tvName = new MaterialTextView(ctx);
            tvName.setTextSize(15);
            tvName.setTextColor(Theme.onSurface);
            tvName.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            textCol.addView(tvName);

            MaterialTextView tvSize = new MaterialTextView(ctx);
            tvSize.setTextSize(13);
            tvSize.setTextColor(Theme.onSurfaceVariant);
            tvSize.setPadding(0, dp(2), 0, 0);
            textCol.addView(tvSize);

            ImageView deleteIcon = new ImageView(ctx);
            int delId = getDrawableId("IcRoundDelete");
            deleteIcon.setImageResource(delId != 0 ? delId : android.R.drawable.ic_menu_delete);
            deleteIcon.setColorFilter(Theme.onSurfaceVariant);
            deleteIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(dp(24), dp(24));
            deleteIcon.setLayoutParams(delLp);
            // Hidden by default; onBindViewHolder shows it only for deletable rows.
            deleteIcon.setVisibility(View.GONE);
            row.addView(deleteIcon);

            return new ViewHolder(card, tvName, tvSize, deleteIcon);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            StorageItem item = storageItems.get(position);
            // Corner shape depends on where the row sits. With four rows, row 0 gets 20dp top and
            // 8dp bottom corners, rows 1 and 2 get 8dp all round, and row 3 gets 8dp top and 20dp
            // bottom corners, so the cards read as one grouped block.
            int count = getItemCount();
            float large = dp(20);
            float small = dp(8);

            ShapeAppearanceModel.Builder sb = ShapeAppearanceModel.builder();
            if (count == 1) {
                sb.setAllCorners(CornerFamily.ROUNDED, large);
            } else if (position == 0) {
                sb.setTopLeftCorner(CornerFamily.ROUNDED, large)
                        .setTopRightCorner(CornerFamily.ROUNDED, large)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, small)
                        .setBottomRightCorner(CornerFamily.ROUNDED, small);
            } else if (position == count - 1) {
                sb.setTopLeftCorner(CornerFamily.ROUNDED, small)
                        .setTopRightCorner(CornerFamily.ROUNDED, small)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, large)
                        .setBottomRightCorner(CornerFamily.ROUNDED, large);
            } else {
                sb.setAllCorners(CornerFamily.ROUNDED, small);
            }
            holder.card.setShapeAppearanceModel(sb.build());

            // Row 0 is the total row. It gets highlight colours and no delete icon, and its
            // listeners are cleared because recycled holders may still carry handlers from a
            // regular row.
            if (position == 0) {
                holder.card.setCardBackgroundColor(Theme.primaryContainer);
                holder.tvName.setTextColor(Theme.onPrimaryContainer);
                holder.tvSize.setTextColor(Theme.onPrimaryContainer);
                holder.tvName.setText(item.name);
                holder.tvSize.setText("共 " + formatSize(item.size));
                holder.deleteIcon.setVisibility(View.GONE);
                holder.card.setOnClickListener(null);
                holder.card.setOnLongClickListener(null);
            } else {
                // Colours are reset here for the same reason, so a holder that last showed the
                // total does not keep its highlight.
                holder.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                holder.tvName.setTextColor(Theme.onSurface);
                holder.tvSize.setTextColor(Theme.onSurfaceVariant);
                holder.tvName.setText(item.name);
                String sizeText = formatSize(item.size);
                String typeLabel = item.isDirectory ? "目录 · " : "文件 · ";
                holder.tvSize.setText(typeLabel + sizeText);

                if (item.isDeletable) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.deleteIcon.setColorFilter(Theme.onSurfaceVariant);
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }

                // Tap and long-press both start deletion, using the position passed to this bind
                // call.
                holder.card.setOnClickListener(v -> deleteItem(position));
                holder.card.setOnLongClickListener(v -> {
                    deleteItem(position);
                    return true;
                });
            }
        }

        @Override
        public int getItemCount() {
            return storageItems.size();
        }
    }
}
