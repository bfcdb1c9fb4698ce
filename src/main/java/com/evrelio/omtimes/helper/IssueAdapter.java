/*
 * Supplies the issue grid's cells: getView picks a delete, download or finished layout from
 * AppDetails mode and device flags, fills name and long-form date, then shows a thumbnail read
 * from the issue's localUrl plus "t.jpg". Decoded thumbnails sit in imgRef, weak references kept
 * index-aligned with values, so getView and updateCell reuse them until collected. With no
 * thumbnail file yet, the cell shows a spinner and the issue is queued on AppDetails.thumbQ;
 * updateCell, which needs gridView set, redraws one visible cell once the file exists. overlay and
 * overlayDelete build composited copies for undownloaded issues and edit mode.
 */
package com.evrelio.omtimes.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.omtimes.R;
import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.content.Issue.DownloadState;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class IssueAdapter extends ArrayAdapter<Issue> {
    /**
     * The same list given to the superclass; getView, removeImage and updateCell index into it
     * directly, and the constructor sizes imgRef to the same length.
     */
    public final ArrayList<Issue> values;
    public Boolean thumbLoop = false;
    /**
     * Must be set before updateCell runs; updateCell uses the grid's first visible position to
     * turn an issue index into a child view.
     */
    public WeakReference<GridView> gridView;
    /**
     * One slot per issue, pre-filled with empty references; a slot whose get() returns null makes
     * getView decode the file or queue the thumbnail again.
     */
    public ArrayList<WeakReference<Bitmap>> imgRef;
    /**
     * downloadIcon and delete are the scaled overlays; downloadSource and deleteSource keep the
     * full-size decoded drawables they are made from.
     */
    public Bitmap downloadIcon;
    public Bitmap downloadSource;
    public Bitmap deleteSource;
    public Bitmap delete;

    /**
     * Scales both icons once: 50dp when the device is a 7-inch tablet and AppDetails.isKindle is
     * false, otherwise 35dp; e.g. at density 2.0 that is 100x100 or 70x70 pixels.
     */
    public IssueAdapter(Context context, ArrayList<Issue> values) {
        super(context, R.layout.tab_issue_download_cell, R.id.issueName, values);
        this.values = values;
        imgRef = new ArrayList<WeakReference<Bitmap>>();
        for (int i = 0; i < values.size(); i++) {
            imgRef.add(new WeakReference<Bitmap>(null));
        }
        downloadSource = BitmapFactory.decodeResource(context.getResources(), R.drawable.download);
        if (AppDetails.isTablet) {
            int size = 0;
            if (AppDetails.is7inchTablet && !AppDetails.isKindle) {
                size = Math.round(dipToPixels(getContext(), 50));
            } else {
                size = Math.round(dipToPixels(getContext(), 35));
            }
            downloadIcon = Bitmap.createScaledBitmap(downloadSource, size, size, true);
        } else {
            downloadIcon = Bitmap.createScaledBitmap(downloadSource, Math.round(dipToPixels(getContext(), 35)), Math.round(dipToPixels(getContext(), 35)), true);
        }
        // Uses the same size rule as downloadIcon.
        deleteSource = BitmapFactory.decodeResource(context.getResources(), R.drawable.delete);
        if (AppDetails.isTablet) {
            int size = 0;
            if (AppDetails.is7inchTablet && !AppDetails.isKindle) {
                size = Math.round(dipToPixels(getContext(), 50));
            } else {
                size = Math.round(dipToPixels(getContext(), 35));
            }
            delete = Bitmap.createScaledBitmap(deleteSource, size, size, true);
        } else {
            delete = Bitmap.createScaledBitmap(deleteSource, Math.round(dipToPixels(getContext(), 35)), Math.round(dipToPixels(getContext(), 35)), true);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Inflates a new row on every call, since convertView is never used. The thumbnail comes from
     * imgRef first, then the file on disk, and otherwise from the thumbnail queue.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        Issue issue;
        // An out-of-range pos falls back to the last issue and any other failure to the first;
        // with an empty list both fallbacks throw as well.
        try {
            issue = values.get(pos);
        } catch (Exception e) {
            Log.i("Issue Adapter", "Issue for Cell was null");
            if (pos >= values.size()) {
                issue = values.get((values.size() - 1));
            } else {
                issue = values.get(0);
            }
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Formatted in the locale's long date style, with the month written out.
        String dString = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(issue.date);
        View rowView = null;
        ViewHolder holder = new ViewHolder();

        // Edit mode uses the delete-cell layouts with grey names, leaves progressBar unset and
        // keeps the row enabled.
        if (AppDetails.editMode) {
            if (AppDetails.isTablet) {
                if (AppDetails.is7inchTablet) {
                    rowView = inflater.inflate(R.layout.tab7_issue_delete_cell, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.tab_issue_delete_cell, parent, false);
                }
            } else {
                rowView = inflater.inflate(R.layout.phn_issue_delete, parent, false);
            }
            holder.textView = (TextView) rowView.findViewById(R.id.issueName);
            holder.date = (TextView) rowView.findViewById(R.id.date);
            holder.textView.setText(issue.displayName);
            holder.textView.setTextColor(Color.GRAY);
            holder.date.setText(dString);
            rowView.setTag(holder);
            rowView.setEnabled(true);
        } else {

            if (AppDetails.isTablet) {
                if (AppDetails.is7inchTablet) {
                    rowView = inflater.inflate(R.layout.tab7_issue_download_cell, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.tab_issue_download_cell, parent, false);
                }
            } else {
                rowView = inflater.inflate(R.layout.phn_issue_download, parent, false);
            }
            holder.textView = (TextView) rowView.findViewById(R.id.issueName);
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.downloadProgressBar);
            holder.date = (TextView) rowView.findViewById(R.id.date);
            rowView.setTag(holder);
            // The download cell is inflated first and swapped for a grid cell once the issue is
            // COMPLETE, so a finished issue has no progress bar.
            if (issue.getDownloadState() == DownloadState.COMPLETE) { //if downloaded swap to normal cell
                if (holder.textView.getTag() != null && ((String) holder.textView.getTag()).equalsIgnoreCase("down")) {
                    holder.textView.setTag("com");
                }
                if (AppDetails.isTablet) {
                    if (AppDetails.is7inchTablet) {
                        rowView = inflater.inflate(R.layout.tab7_issue_gridcell, parent, false);
                    } else {
                        rowView = inflater.inflate(R.layout.tab_issue_gridcell, parent, false);
                    }
                } else {
                    rowView = inflater.inflate(R.layout.phn_issue_gridcell, parent, false);
                }
                holder.textView = (TextView) rowView.findViewById(R.id.issueName);
                holder.date = (TextView) rowView.findViewById(R.id.date);
                holder.textView.setText(issue.displayName);
                holder.date.setText(dString);
                // getFirstView true shows the name in blue (71, 130, 180), false in black.
                if (issue.getFirstView()) {
                    holder.textView.setTextColor(Color.rgb(71, 130, 180));
                } else {
                    holder.textView.setTextColor(Color.BLACK);
                }
                holder.progressBar = null;
                rowView.setTag(holder);
            } else {
                holder.textView.setText(issue.displayName);
                // Tags on the name view record state for the thumbnail step below: "not" for
                // NOT_STARTED, "down" for an active download; QUEUED sets no tag and shows the
                // download_q string in place of the date.
                if (issue.getDownloadState() == DownloadState.NOT_STARTED) {
                    holder.textView.setTag("not");
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.date.setText(dString);
                } else {
                    holder.date.setText("");
                    holder.textView.setTextColor(Color.GRAY);
                    if (issue.getDownloadState() == DownloadState.QUEUED) {
                        holder.date.setText(R.string.download_q);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        holder.textView.setTag("down");
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                }
                // The bar's maximum is the number of files, so progress counts files; the bar is
                // handed to the issue through setProgressBar.
                holder.progressBar.setMax(issue.getNumFilesToDownload());
                holder.progressBar.setProgress(issue.getProgress().intValue());
                issue.setProgressBar(holder.progressBar);

                // Only NOT_STARTED rows are enabled; queued and downloading rows are disabled.
                rowView.setEnabled(issue.getDownloadState() == DownloadState.NOT_STARTED);
            }
        }

        // localUrl is joined directly with "t.jpg", with no separator added.
        Bitmap t = null;
        File file = new File((issue.localUrl + "t.jpg"));
        holder.thumb = (ImageView) rowView.findViewById(R.id.issueThumb);
        holder.spinner = (ProgressBar) rowView.findViewById(R.id.iSpinner);
        holder.frame = (FrameLayout) rowView.findViewById(R.id.tileFrame);
        holder.shadow = (ImageView) rowView.findViewById(R.id.shadowIssue);
        // overlayDelete returns null when the cache slot is empty, which leaves the ImageView
        // without an image until a later step sets one.
        if (AppDetails.editMode) {
            holder.thumb.setImageBitmap(overlayDelete(imgRef.get(pos).get(), delete));
        }
        // A cached bitmap is reused; for a started issue, a "com" or "down" tag forces a fresh
        // decode without the download icon, and clearing the tag stops the decode repeating.
        if (imgRef.get(pos).get() != null) {
            if (issue.getDownloadState() == DownloadState.NOT_STARTED) { //not downloaded
                holder.thumb.setImageBitmap(imgRef.get(pos).get());
                holder.shadow.getLayoutParams().width = holder.thumb.getLayoutParams().width;
            } else {
                if (holder.textView.getTag() != null && (((String) holder.textView.getTag()).equalsIgnoreCase("com") || ((String) holder.textView.getTag()).equalsIgnoreCase("down"))) {
                    t = decodeFile((issue.localUrl + "t.jpg"), holder.thumb);
                    imgRef.set(pos, new WeakReference<Bitmap>(t));
                    holder.textView.setTag("");
                }
                holder.thumb.setImageBitmap(imgRef.get(pos).get());
                holder.shadow.getLayoutParams().width = holder.thumb.getLayoutParams().width;
            }
            if (AppDetails.editMode) {
                holder.thumb.setImageBitmap(overlayDelete(imgRef.get(pos).get(), delete));
            }
            // A bitmap wider than tall, or none, hides the shadow; portrait or square shows it.
            Bitmap shown = imgRef.get(pos).get();
            if (shown == null || shown.getWidth() > shown.getHeight()) {
                holder.shadow.setVisibility(View.INVISIBLE);
            } else {
                holder.shadow.setVisibility(View.VISIBLE);
            }
        } else {
            // With neither a cached bitmap nor a file, the spinner is shown, the shadow hidden and
            // the fetch queued under the current publication's title; updateCell can later draw
            // the result into the visible cell.
            if (!file.exists()) {
                holder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                try {
                    if (holder.spinner != null) {
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.shadow.setVisibility(View.INVISIBLE);
                    } else {
                        holder.spinner = (ProgressBar) rowView.findViewById(R.id.iSpinner);
                        holder.spinner.setVisibility(View.VISIBLE);
                    }
                    holder.shadow.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Log.d("Issue Adapter", e.toString());
                }
                AppDetails.thumbQ.addToQueue(issue, AppDetails.currentPublication.title);
            } else {
                holder.spinner = null;
                t = decodeFile((issue.localUrl + "t.jpg"), holder.thumb);
                if (issue.getDownloadState() == DownloadState.NOT_STARTED && !AppDetails.editMode) {//not downloaded try to give feedback
                    t = overlay(t, downloadIcon);//overlay with download icon
                }
                imgRef.set(pos, new WeakReference<Bitmap>(t));
                if (t != null) {
                    holder.thumb.getLayoutParams().width = t.getWidth();
                    // Caps the thumb width at the row's layout width; e.g. a 400-pixel bitmap in a
                    // 300-pixel row gets a 300-pixel ImageView. If the row width is MATCH_PARENT
                    // (-1), any bitmap width exceeds it and the thumb takes MATCH_PARENT too.
                    if (holder.thumb.getLayoutParams().width > rowView.getLayoutParams().width) {
                        holder.thumb.getLayoutParams().width = rowView.getLayoutParams().width;
                    }
                    if (t.getWidth() > t.getHeight()) {
                        holder.shadow.setVisibility(View.INVISIBLE);
                    } else {
                        holder.shadow.setVisibility(View.VISIBLE);
                    }
                    holder.thumb.setImageBitmap(t);
                    if (AppDetails.editMode) {
                        holder.thumb.setImageBitmap(overlayDelete(imgRef.get(pos).get(), delete));
                    }
                }
            }
        }
        // Applied on every path, including the cached one.
        holder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A visible shadow is kept as wide as the thumbnail view.
        if (holder.shadow.getVisibility() == View.VISIBLE) {
            holder.shadow.getLayoutParams().width = holder.thumb.getLayoutParams().width;
        }
        // Before Honeycomb the frame also gets the middle_shelf background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            holder.frame.setBackgroundResource(R.drawable.middle_shelf);
        }

        return rowView;
    }

    /**
     * Returns a bitmap 3dp larger in each direction, with the thumbnail drawn 3dp down at the left
     * and the icon at the top-right corner. E.g. at density 2.0 a 200x300 thumbnail becomes
     * 206x306, drawn from y=6, and a 70-pixel icon starts at x=136. Either argument null gives
     * null.
     */
    public Bitmap overlay(Bitmap t, Bitmap icon) {
        int add = 0;
        Bitmap bmOverlay = null;
        if (t != null && icon != null) {
            add = Math.round(dipToPixels(getContext(), 3));
            bmOverlay = Bitmap.createBitmap(t.getWidth() + add, t.getHeight() + add, t.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(t, 0, add, null);
            canvas.drawBitmap(icon, (canvas.getWidth() - icon.getWidth()), 0, null);
        }
        return bmOverlay;
    }

    /**
     * Decodes the whole file at full size with default options; any exception, such as a missing
     * file, yields null.
     */
    public Bitmap decodeFile(String file, ImageView v) {
        Bitmap b = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        File f = new File(file);
        try {
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Recycles each cached bitmap still reachable and not already recycled; the weak references
     * themselves stay in imgRef.
     */
    public void cleanAllImages() {
        for (WeakReference<Bitmap> r : imgRef) {
            if (r.get() != null) {
                if (!r.get().isRecycled()) {
                    r.get().recycle();
                }
            }
        }
    }

    /**
     * Walks imgRef the same way as cleanAllImages, recycling each reachable bitmap not yet
     * recycled; no slot is replaced or cleared.
     */
    public void nullAllImages() {
        for (WeakReference<Bitmap> r : imgRef) {
            if (r.get() != null) {
                if (!r.get().isRecycled()) {
                    r.get().recycle();
                }
            }
        }
    }

    /**
     * Converts dp to pixels with the display density; e.g. 35dp at density 1.5 gives 52.5, which
     * callers round to 53.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Copies thumb onto a same-size bitmap and draws the delete icon at its top-left corner, both
     * untransformed; a null argument yields null, which clears the ImageView it is passed to.
     */
    public Bitmap overlayDelete(Bitmap thumb, Bitmap delete) {
        Bitmap bmOverlay = null;
        if (thumb != null && delete != null) {
            bmOverlay = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), thumb.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(thumb, new Matrix(), null);
            canvas.drawBitmap(delete, new Matrix(), null);
        }
        return bmOverlay;
    }

    /**
     * Finds the issue by equals in values and removes its slot from imgRef, so later slots shift
     * down by one while values is left unchanged. The slot is removed before recycling, so a
     * cleared reference throws on recycle, which is caught and logged.
     */
    public void removeImage(Issue i) {
        WeakReference<Bitmap> tmp;
        int loc = -1;
        try {
            loc = values.indexOf(i);
            if (loc > -1) {
                try {
                    tmp = imgRef.get(loc);
                    imgRef.remove(loc);
                    tmp.get().recycle();
                } catch (Exception e) {
                    Log.d("Remove image", e.toString());
                }
            }
        } catch (Exception e) {
            Log.d("Remove image", e.toString());
        }
    }

    /**
     * Redraws only the thumbnail of an on-screen cell: the issue's index minus the first visible
     * position gives the child index, e.g. issue 12 with first visible 8 is child 4. Off-screen
     * issues give a null child and are only logged.
     */
    public void updateCell(Issue issue) {
        if (issue == null) {
            Log.d("Adpater Updating single cell", "nul issue");
        } else {
            int loc = values.indexOf(issue);
            int first = gridView.get().getFirstVisiblePosition();
            View convertView = gridView.get().getChildAt(loc - first);
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                Log.d("Adpater Updating single cell", "nul view");
            } else {
                Bitmap t = null;
                File file = new File((issue.localUrl + "t.jpg"));
                holder.thumb = (ImageView) convertView.findViewById(R.id.issueThumb);
                holder.spinner = (ProgressBar) convertView.findViewById(R.id.iSpinner);
                holder.shadow = (ImageView) convertView.findViewById(R.id.shadowIssue);
                // Draws the delete overlay from the cache before the file check, as getView does.
                if (AppDetails.editMode) {
                    holder.thumb.setImageBitmap(overlayDelete(imgRef.get(loc).get(), delete));
                }
                // Without the file the spinner stays visible and the shadow hidden; unlike
                // getView, nothing is queued here.
                if (!file.exists()) {
                    holder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    try {
                        if (holder.spinner != null) {
                            holder.spinner.setVisibility(View.VISIBLE);
                            holder.shadow.setVisibility(View.INVISIBLE);
                        } else {
                            holder.spinner = (ProgressBar) convertView.findViewById(R.id.iSpinner);
                            holder.spinner.setVisibility(View.VISIBLE);
                        }
                        holder.shadow.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        Log.d("Issue Adapter", e.toString());
                    }
                } else {
                    // With the file present, the spinner is hidden and its animation cleared
                    // before decoding.
                    holder.spinner.setVisibility(View.INVISIBLE);
                    holder.spinner.clearAnimation();
                    t = decodeFile((issue.localUrl + "t.jpg"), holder.thumb);
                    if (issue.getDownloadState() == DownloadState.NOT_STARTED && !AppDetails.editMode) {//not downloaded try to give feed back
                        t = overlay(t, downloadIcon);
                    }
                    // The thumbnail is cached with its download icon, as getView caches it.
                    imgRef.set(loc, new WeakReference<Bitmap>(t));
                    if (t != null) {
                        holder.thumb.getLayoutParams().width = t.getWidth();
                        holder.thumb.setImageBitmap(t);
                        if (AppDetails.editMode) {
                            holder.thumb.setImageBitmap(overlayDelete(imgRef.get(loc).get(), delete));
                        }
                        if (t.getWidth() > t.getHeight()) {
                            holder.shadow.setVisibility(View.INVISIBLE);
                        } else {
                            holder.shadow.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Runs on both branches, so the shadow's width follows the thumb view's width.
                holder.shadow.getLayoutParams().width = holder.thumb.getLayoutParams().width;
            }
        }
    }

    /**
     * Holds one row's views; getView stores it as the row tag, while updateCell builds its own and
     * never reads the tag.
     */
    private static class ViewHolder {
        ProgressBar progressBar;
        ProgressBar spinner;
        ImageView thumb;
        ImageView shadow;
        TextView textView;
        FrameLayout frame;
        TextView date;
    }
}
