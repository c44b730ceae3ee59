/*
 * Turns rows of the entries table into YouTubeItem list items and handles clicks on them.
 * createItem reads one cursor row, tidies the description, parses the date and builds an item that
 * points back to this adapter for click and long-click handling. createDiffResult compares the old
 * and new cursors through EntryDiffCallback when the data changes. A click opens the video in an
 * app registered for the vnd.youtube scheme or, failing that, in a browser; a long click shares
 * the watch link as plain text.
 */
package com.mivorio.dev137436.app444986;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import androidx.databinding.ViewDataBinding;
import android.net.Uri;
import androidx.recyclerview.widget.DiffUtil;
import android.view.View;

import com.bumptech.glide.signature.EmptySignature;

import java.util.Date;
import java.util.List;

/** List Adapter for YouTube fragment. */

public final class YouTubeListAdapter extends BaseCursorListAdapter implements OnItemClickListener, OnItemLongClickListener {

    /**
     * Bound into every row's binding through bindVariables.
     */
    private String filter;

    /**
     * Never changed in this class, so every item is built with pending refresh off.
     */
    private boolean pendingRefresh = false;

    protected int layoutId;
    protected boolean showThumbnail;
    protected boolean showPubDate;

    private int accentColor;

    /** Constructor. */

    public YouTubeListAdapter(Context context, String filter) {

        super(new DefaultItemConfig());

        this.accentColor = ThemeColors.resolveColor(context, R.attr.colorPrimary);

        this.layoutId = R.layout.list_4x3_title_desc_date_01;

        this.showThumbnail = true;

        this.showPubDate = false;

        this.filter = filter;

    }

    // DiffUtils

    @Override
    protected final DiffUtil.DiffResult createDiffResult(Cursor oldCursor, Cursor newCursor, int idColumnOld, int idColumnNew) {
        // Passes false for move detection, so a reordered row shows up as a removal plus an
        // insertion. Building the callback walks both cursors to their ends.
        return DiffUtil.calculateDiff(new EntryDiffCallback(oldCursor, newCursor, idColumnOld, idColumnNew), false);
    }

    /** Create a ListItem from the current Cursor. */

    @Override
    public final ListItem createItem(Cursor cursor) {
        YouTubeItem entryItem = null;

        if (cursor != null) {

            // Get the entry data from the provided Cursor.

            String thumbUrl = null;
            // With thumbnails off the URL stays null, but the image signature is still built from
            // the date below.
            if (showThumbnail) {
                thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.EntriesTable.THUMBNAIL_URL));
            }

            String title = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.EntriesTable.TITLE));

            String description = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.EntriesTable.DESCRIPTION));
            // Empty descriptions, and descriptions equal to the title, become null. The equality
            // test runs before whitespace is stripped, so a title Intro with description " Intro"
            // ends up with description Intro.
            if (description != null) {
                if (description.equals(title)) {
                    description = null;
                } else {
                    if (description.equals("")) {
                        description = null;
                    } else {
                        // Strip leading whitespace.
                        description = description.replaceAll("^\\s+", "");
                    }
                }
            }

            // Decode the published date.

            Date pubDate = null;
            // The raw date string is also the thumbnail's image signature, so a changed date
            // forces the cached image to reload, while rows without a date share the empty
            // signature. A null or empty string leaves pubDate null.
            String pubDateStr = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.EntriesTable.PUBDATE));
            if (pubDateStr != null) {
                if (!pubDateStr.equals("")) {
                    pubDate = DateParser.parse(pubDateStr);
                }
            }

            // Build the entry item.

            entryItem = new YouTubeItem.YouTubeItemBuilder()
                    .setTitle(title)
                    .setDescription(description)
                    .setPubDate(pubDate)
                    .setThumbnail(thumbUrl, (pubDateStr != null && !pubDateStr.equals("")) ? new com.bumptech.glide.signature.StringSignature(pubDateStr) : EmptySignature.obtain())
                    .setPendingRefresh(pendingRefresh)
                    .setLayoutId(layoutId)
                    .setOnItemClickListener(this)
                    .setOnItemLongClickListener(this)
                    .setAccentColor(accentColor)
                    .build();
        }

        // Null when the cursor is null.
        return entryItem;
    }

    /** Bind the UI filter. */

    @Override
    protected final void bindVariables(ViewDataBinding binding) {
        // Sets the binding variable with id 53 to the filter string.
        binding.setVariable(53, filter);
    }

    /** Handle a long click on an item. */

    @Override
    public final boolean onItemLongClick(View v, ItemViewHolder itemHolder) {

        int position = itemHolder.getAdapterPosition();
        Cursor cursor = getCursorAt(position);

        if (position >= 0) { // GetPosition seems to return -1 for no position selection ?

            // Shares the pressed row's watch link as plain text through a chooser titled with the
            // share_using string; the method always returns true.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");

            String link = "http://www.youtube.com/watch?v=" + cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.EntriesTable.VIDEO_ID));
            if (!link.equals("")) {
                link += ": ";
            }

            intent.putExtra(Intent.EXTRA_TEXT, link);
            v.getContext().startActivity(Intent.createChooser(intent,v.getContext().getString(R.string.share_using)));

        }

        return true;
    }

    /** Handle a click on an item. */

    @Override
    public final void onItemClick(View v, ItemViewHolder itemHolder) {

        int position = itemHolder.getAdapterPosition();
        Cursor cursor = getCursorAt(position);

        if (position >= 0) { // GetPosition seems to return -1 for no position selection ?

            // Get the video id.

            String videoId = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.EntriesTable.VIDEO_ID));

            // Create URL from the video id for view in a browser.

            String url = "";
            // url is filled only for a non-empty video id; otherwise url and viewIntent both stay
            // unset and the click does nothing.
            if (videoId != null) {
                if (!videoId.equals("")) {
                    url = "http://www.youtube.com/watch?v=" + videoId;
                }
            }

            // Create an Intent based on the video id if not empty, otherwise based on the URL.

            Intent viewIntent = null;

            if (videoId != null) {
                if (!videoId.equals("")) {

                    viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                    viewIntent.putExtra("VIDEO_ID", videoId);

                    // Looks for activities that accept the vnd.youtube URI; when none is found,
                    // the intent is replaced by a plain web view of the watch page.
                    List<ResolveInfo> list = v.getContext().getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() == 0){
                        // no app is installed and the user probably clicked the http link
                        viewIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                    }

                }
            }

            if (viewIntent == null) {
                if (url != null) {
                    if (!url.equals("")) {
                        viewIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                    }
                }
            }

            // Execute the Intent to show the video in YouTube.

            if (viewIntent != null) {
                try {
                    v.getContext().startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    // If the chosen activity cannot be started, a web view of the watch URL is
                    // tried once more, and any failure of that second launch is ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        v.getContext().startActivity(intent);
                    } catch (Exception e1) {
                        // No browser ?
                    }
                }
            }

        }

    }


}
