/*
 * Builds each row of the publications grid by choosing a layout from edit mode, device type and
 * the parity of the position. It fills the row with the cover of the publication's first issue,
 * that issue's download progress, the name and the issue count. Decoded covers are kept through
 * weak references indexed by position, so getView reuses a live cover and reads the file again
 * once the collector has cleared it. Buttons and covers share four listeners that read the row
 * position back from the view tag and call into PublicationListActivity. Those listeners index
 * AppDetails.publicationList rather than values, so the two lists have to keep the same order.
 * removeImage finds its slot by searching values, so it must run before the publication is taken
 * out of that list.
 */
package com.evrelio.omtimes.helper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.omtimes.PublicationGridViewFragment;
import com.evrelio.omtimes.PublicationListActivity;
import com.evrelio.omtimes.R;
import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.content.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Although the super constructor names tab_pub_left_grid and issueName, getView inflates every row
 * itself and never calls super.getView.
 */
public class PublicationAdapter extends ArrayAdapter<Publication> {
	private final Context context;
	/**
	 * This is the same list handed to ArrayAdapter, so items added or removed through the adapter
	 * show up in the size checks made in getView.
	 */
	public final ArrayList<Publication> values;
	public Boolean tried = false;
	/**
	 * The delete icon is decoded once at full size and then scaled into delete.
	 */
	public Bitmap deleteSource;
	/**
	 * In edit mode this icon is drawn unscaled at the top-left corner of a copy of each cover.
	 */
	public Bitmap delete;

	ProgressDialog progressDialog;
	public WeakReference<GridView> mGridview;
	private String path;
	ImageView shadow;
	public FrameLayout thumbFrame;
	public Button btnIssues;
	public Button btnViewLatest;
	ImageView viewIssues;
	// Weak references to the cover bitmaps, indexed by list position
	private ArrayList<WeakReference<Bitmap>> imgRef;

	public PublicationAdapter(Context context, ArrayList<Publication> values) {
		super(context, R.layout.tab_pub_left_grid, R.id.issueName, values);

		deleteSource = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.delete);
		 if(AppDetails.isTablet){
			 // 7-inch tablets that are not Kindles get a 50 dp icon and other tablets get 35 dp,
			 // each rounded to whole pixels.
			 int size = AppDetails.is7inchTablet && !AppDetails.isKindle ? Math.round(AppDetails.dipToPixels(getContext(), 50)) : Math.round(AppDetails.dipToPixels(getContext(), 35));
			 delete = Bitmap.createScaledBitmap(deleteSource,size,size,true);
		 }else{
			 // Phones use a fixed 70 pixel icon whatever the screen density.
			 delete = Bitmap.createScaledBitmap(deleteSource,70,70,true);
		 }

		// Shows a dark background while the finger is down and a light one on release; returning
		// false lets the button's own handling go on, so issueListener still gets the click.
		issuesbtn = new View.OnTouchListener() {
			Button button;

			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
				button = (Button) v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// setBackground exists only from Jelly Bean on, so older systems fall back to
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						button.setBackground(v.getResources().getDrawable(
								R.drawable.dark_button));
					else
						button.setBackgroundDrawable(v.getResources().getDrawable(
								R.drawable.dark_button));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						button.setBackground(v.getResources().getDrawable(
								R.drawable.light_button));
					else
						button.setBackgroundDrawable(v.getResources().getDrawable(
								R.drawable.light_button));
				}
				return false;
			}
		};

		// Uses the reverse colours of issuesbtn: light while pressed and dark after release.
		viewLatestbtn = new View.OnTouchListener() {
			Button button;

			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
				button = (Button) v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						button.setBackground(v.getResources().getDrawable(
								R.drawable.light_button));
					else
						button.setBackgroundDrawable(v.getResources().getDrawable(
								R.drawable.light_button));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						button.setBackground(v.getResources().getDrawable(
								R.drawable.dark_button));
					else
						button.setBackgroundDrawable(v.getResources().getDrawable(
								R.drawable.dark_button));
				}
				return false;
			}
		};

		// The kind of view is told apart by its toString text. In edit mode only a cover click
		// opens the publication; outside edit mode only a button click does. The tag holds the row
		// position set in getView.
		issueListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("Bla bla", " Got click in listener");
				if (AppDetails.editMode) {
					if (v.toString().contains("ImageView")) {
						((PublicationListActivity) context)
								.onItemSelected(AppDetails.publicationList.get(Integer
										.parseInt(((ImageView) v).getTag().toString())));
					}
				} else if (v.toString().contains("Button")) {
					Publication publication = AppDetails.publicationList.get(Integer
							.parseInt(((Button) v).getTag().toString()));
					if (publication != null)
						Log.i("Name of pub selected", publication.displayName);
					((PublicationListActivity) context)
							.onItemSelected(AppDetails.publicationList.get(Integer
									.parseInt(((Button) v).getTag().toString())));
				} else {
					Log.d("Adapter View", "CAUGHT A CLICK from: " + v.toString());
				}
			}
		};

		// Does nothing in edit mode; otherwise a button or a cover both open the latest issue of
		// the publication at the tagged position.
		viewLatestListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppDetails.editMode)
					if (v.toString().contains("Button")) {
						Publication publication = AppDetails.publicationList.get(Integer
								.parseInt(((Button) v).getTag().toString()));
						if (publication != null)
							Log.i("Name of pub selected", publication.displayName);
						((PublicationListActivity) context)
								.viewLatest(publication);
					} else if (v.toString().contains("ImageView")) {
						Publication publication = AppDetails.publicationList.get(Integer
								.parseInt(((ImageView) v).getTag().toString()));
						if (publication != null)
							Log.i("Name of pub selected", publication.displayName);
						((PublicationListActivity) context)
								.viewLatest(publication);
					} else {
						Log.d("Adapter View", "CAUGHT A CLICK from: " + v.toString());
					}
			}
		};

		this.context = context;
		this.values = values;

		// One empty reference per publication, so that imgRef.get(position) in getView never runs
		// past the end for the starting items.
		imgRef = new ArrayList<WeakReference<Bitmap>>();
		for (int i =0; i<values.size(); i++){
			imgRef.add(new WeakReference<Bitmap>(null));
		}
	}

	/**
	 * convertView is never reused, so every call inflates and fills a new row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// current rowView
		View rowView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (AppDetails.editMode) { // -----------The EDIT mode
			if (AppDetails.isTablet && !AppDetails.is7inchTablet) {
				// Even positions take the left layout and odd ones the right, so positions 0 and 1
				// share a visual pair.
				if (position % 2 == 0)
					rowView = inflater.inflate(R.layout.tab_pub_delete_left,
							parent, false);
				else
					rowView = inflater.inflate(R.layout.tab_pub_delete_right,
							parent, false);

			} else {
				if (position % 2 == 0)
					rowView = inflater.inflate(R.layout.phn_pub_delete_left,
							parent, false);
				else
					rowView = inflater.inflate(R.layout.phn_pub_delete_right,
							parent, false);
			}
		} else { 
			// With more than one publication the rows alternate left and right; with only one, the
			// left layout is used.
			if (values.size() > 1) { 
				
				if (AppDetails.isTablet && !AppDetails.is7inchTablet) { 
					PublicationGridViewFragment.mGridview.setNumColumns(1);
					if (position % 2 == 0)
						rowView = inflater.inflate(R.layout.tab_pub_left_grid,
								parent, false); 
					else
						rowView = inflater.inflate(R.layout.tab_pub_right_grid,
								parent, false); 
				} else { 
					PublicationGridViewFragment.mGridview.setNumColumns(1); 
					if (position % 2 == 0)
						rowView = inflater.inflate(R.layout.phn_pub_gridcell_left, 
								parent, false); 
					else
						rowView = inflater.inflate(R.layout.phn_pub_gridcell_right,
								parent, false); 
				} 
			} else { 
				if (AppDetails.isTablet && !AppDetails.is7inchTablet) { 
					rowView = inflater.inflate(R.layout.tab_pub_left_grid, parent, false); 
					PublicationGridViewFragment.mGridview.setNumColumns(1); 
				} else { 
					rowView = inflater.inflate(R.layout.phn_pub_gridcell_left, parent, false); 
				} 
			}
		} 
		// On Kindle every row is forced to a height of 570 pixels.
		if (AppDetails.isKindle) 
			rowView.getLayoutParams().height = 570; 

//---------------------------------
		
		    // get the ImageView which represents the thumbnail
			   ImageView thumb = (ImageView) rowView
				.findViewById(R.id.issueThumb); 
		    // get the current configuration  
		    Configuration config = thumb.getResources().getConfiguration();
		    
		    // determine current configuration
		    if ((AppDetails.isTablet || AppDetails.isKindle) && config.orientation == Configuration.ORIENTATION_LANDSCAPE){
		        // landscape mode
		        // apply the style
		        try {
		            // Tablets and Kindles in landscape get 120 pixels of padding on each side;
		            // both branches set the same value.
		            int paddingDp = 120;

		            // set the padding for the specific View
		            if (AppDetails.isKindle) 
		            	rowView.setPadding(paddingDp, 0, paddingDp, 0); 
		            else
		            	rowView.setPadding(paddingDp, 0, paddingDp, 0); 
		            
		        } catch (Exception e) { // catch exception if any
		        	Log.d("Publication Adapter", e.toString());
		        }
		    }
		 
		    // Tag the image with its position in the list
		    thumb.setTag(position);

//---------------------------------
		    
		    // Grow the reference list when publications were added
		    if (values.size() > imgRef.size()){
		    	// For example, with 5 publications and 3 references, two empty references are
		    	// appended, so positions 3 and 4 start as cache misses.
		    	int p = values.size() - imgRef.size();
		    	for (int i =0; i<p; i++){
		    		imgRef.add(new WeakReference<Bitmap>(null));
		    	}
		    }
		    // A hit reuses the decoded cover instead of reading the file again; the reference can
		    // be cleared by the collector at any time, so it is read once and a miss falls through
		    // to the disk path.
		    Bitmap cover = imgRef.get(position).get();
		    if(cover != null){
		    	// The view is sized to the cover's pixel size before any padding is added.
		    	thumb.getLayoutParams().width= cover.getWidth();
		        thumb.getLayoutParams().height = cover.getHeight();
		        // overlay draws onto a new bitmap, so the cached cover itself never carries the
		        // delete icon.
		        if(AppDetails.editMode)
					thumb.setImageBitmap(overlay(cover, delete));
				else
					thumb.setImageBitmap(cover);
		        
	    		if(!AppDetails.isTablet && !AppDetails.is7inchTablet){
		    		 if(thumb.getLayoutParams().height < thumb.getLayoutParams().width){
		    			 // A cover wider than it is tall gets bottom padding of half its gap to
		    			 // 500. A 300-pixel-high cover gets 100 padding and a height of 400, since
		    			 // the height is still 300 when it is read again. Both branches apply the
		    			 // same rule.
		    			 thumb.setPadding(0,0,0, (500 - thumb.getLayoutParams().height)/2);
		    			 thumb.getLayoutParams().height = cover.getHeight() + (500 - thumb.getLayoutParams().height)/2;
		    		 }
	    		} else {
	    			if(thumb.getLayoutParams().height < thumb.getLayoutParams().width){
		    			 thumb.setPadding(0,0,0, (500 - thumb.getLayoutParams().height)/2);
		    			 thumb.getLayoutParams().height = cover.getHeight() + (500 - thumb.getLayoutParams().height)/2;
		    		 }
	    		}if(!AppDetails.isTablet && !AppDetails.is7inchTablet){
	    		}
		    }else{
	    // The cover is the file b.jpg in the first issue's local folder; a publication with no
	    // issues makes get(0) throw here.
	    path = values.get(position).getIssueList().get(0).localUrl+"b.jpg";
		File f = new File(path);

		if (f.exists()) {
			Log.d("Publication thumb", " File Exists");
			// decodeFile returns null when the file cannot be read, and the slot then caches a
			// null reference.
			Bitmap t = decodeFile(path,thumb);
			
			// The plain bitmap is cached before any overlay, so a later cache hit can add the icon
			// again.
			imgRef.set(position, new WeakReference<Bitmap>(t));
		
			if (t != null) {
				thumb.getLayoutParams().width= t.getWidth();
		        thumb.getLayoutParams().height = t.getHeight();
				if(AppDetails.editMode)
					t = overlay(t, delete);
				thumb.setImageBitmap(t);
	    		
	    		// On phones only, a freshly decoded cover 150 pixels high or less gets 60 pixels
	    		// of bottom space and a taller one gets 30; the height grows by the same amount.
	    		if(!AppDetails.isTablet && !AppDetails.is7inchTablet){if(thumb.getLayoutParams().height <= 150){
	    			 thumb.setPadding(0,0,0,60);
	    			 thumb.getLayoutParams().height = t.getHeight() + 60;
		    		 }else{
		    			 thumb.setPadding(0,0,0,30);
		    			 thumb.getLayoutParams().height = t.getHeight() + 30;
		    		 }}
	    		
			}
			
		} else {
			
			// No cover on disk yet: show the spinner
			
			ProgressBar spinner = (ProgressBar) rowView
					.findViewById(R.id.pSpinner);
			// No cover on disk yet, so the spinner is shown; the try guards layouts that have no
			// spinner.
			thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			try {
				spinner.setVisibility(View.VISIBLE);
			} catch (Exception e) {
	        	Log.d("Get view", e.toString());
	        }
		}
		}
		// Progress Bar
		
				ProgressBar progressBar = (ProgressBar) rowView
						.findViewById(R.id.downloadProgressBar);
				TextView downloadmsg = (TextView) rowView
						.findViewById(R.id.download_msg);
				// Progress always follows the first issue, the same one whose cover is shown.
				Issue issue = values.get(position).getIssueList().get(0);
				 
				try {
					// A missing bar or issue goes straight to the catch, so the rest of this block
					// is skipped for that row.
					if (progressBar == null || issue == null)
						throw new NullPointerException();

					// Only an issue that is partway through downloading shows the bar. It covers
					// the image area above the bottom padding, and its bottom margin equals that
					// padding.
					if (issue.getDownloadState() != Issue.DownloadState.NOT_STARTED
							&& issue.getDownloadState() != Issue.DownloadState.COMPLETE) {
						progressBar.getLayoutParams().width = thumb.getLayoutParams().width;
						progressBar.getLayoutParams().height = thumb.getLayoutParams().height-thumb.getPaddingBottom();
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
						params.setMargins(0, 0, 0, thumb.getPaddingBottom());
						progressBar.setLayoutParams(params);
						downloadmsg.getLayoutParams().width = thumb.getLayoutParams().width;
						int space = 40;
						if(AppDetails.is7inchTablet){
							space = 55;
						}
						// For example, a 400-pixel cover with 100 padding on a non-7-inch device
						// gives a message height of 200 + 40 + 100 = 340.
						downloadmsg.getLayoutParams().height = thumb.getLayoutParams().height/2+ space + thumb.getPaddingBottom();
						// Before Honeycomb the bar is padded around the middle of the cover; at
						// height 400 that is 220 on top and 175 below.
						if(android.os.Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB) {
							int height = thumb.getLayoutParams().height/2;
							progressBar.setPadding(15, height+20, 15, height-25);
							}
						progressBar.setVisibility(View.VISIBLE);
								downloadmsg.setVisibility(View.VISIBLE);
						progressBar.bringToFront();
						downloadmsg.bringToFront(); } else {
							progressBar.setVisibility(View.INVISIBLE);
							downloadmsg.setVisibility(View.INVISIBLE); 
							}
					
					// Max and progress are set in every download state, and the issue is given
					// this row's bar.
					progressBar.setMax(issue.getNumFilesToDownload());
					progressBar.setProgress(issue.getProgress());
					issue.setProgressBar(progressBar);

				} catch (Exception e) {
					Log.i("VIEW LATEST", " Problem Occurred -- While displaying Progress bar: /n"
							+ e.toString());
				}
//----------

		// Buttons
		try {
			// These locals hide the fields of the same name; every row shares the same four
			// listener objects.
			Button btnIssues = (Button) rowView.findViewById(R.id.btnIssues);
			Button btnViewLatest = (Button) rowView
					.findViewById(R.id.btnViewLatest);
			btnIssues.setTag(position);
			btnIssues.setOnTouchListener(issuesbtn);
			btnIssues.setOnClickListener(issueListener);

			btnViewLatest.setTag(position);
			btnViewLatest.setOnTouchListener(viewLatestbtn);
			btnViewLatest.setOnClickListener(viewLatestListener);
			// In edit mode a cover click selects the publication; otherwise it opens the latest
			// issue.
			if (AppDetails.editMode) 
				thumb.setOnClickListener(issueListener);			
			else 
				thumb.setOnClickListener(viewLatestListener);
		} catch (Exception e) {
			Log.i("Problem getting buttons",
					" Problem Occurred -- While displaying Progress bar: /n"
							+ e.toString());
		} 
//----------
		TextView textView = (TextView) rowView.findViewById(R.id.issueName);
		TextView date = (TextView) rowView.findViewById(R.id.date);
		textView.setText(values.get(position).displayName);
		// For example, a publication with three issues reads "3 Issues available".
		String txt = values.get(position).getIssueList().size() + " Issues available";
		date.setText(txt);
//----------------------------------- // C R E A T I N G   S H A D O W		
		 ImageView shadow = (ImageView)rowView.findViewById(R.id.pubShadow);		 
		 
			
		try {
			// The shadow shows only on tablets, when the cover has a drawable and is taller than
			// it is wide. A layout without a shadow view throws in the else branch, and the catch
			// handles it.
			if(AppDetails.isTablet && shadow != null && thumb.getDrawable()!= null){
				if (thumb.getLayoutParams().height > thumb.getLayoutParams().width) {
					shadow.setVisibility(View.VISIBLE);
				} else {
					shadow.setVisibility(View.INVISIBLE);
				}
			} else {
				shadow.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Log.i("Problem getting shadows",
					" Problem Occurred -- While displaying Progress bar: /n"
							+ e.toString());
		}
//END - SHADOW

		return rowView;
	}
	
	/*
	 * 
	 * BUTTONS STUFF
	 * 
	 */
	public View.OnTouchListener issuesbtn;
	public View.OnTouchListener viewLatestbtn;
	
	
	public View.OnClickListener issueListener;
	public View.OnClickListener viewLatestListener;

	/*
	 * METHODS SECTION
	 */

	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
		Bitmap bmOverlay = null;
		if(bmp1!=null && bmp2!=null){
			bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
					bmp1.getConfig());
	
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, new Matrix(), null);
			canvas.drawBitmap(bmp2, new Matrix(), null);
		}
	
		return bmOverlay;
	}

	/**
	 * Decodes the whole file at full size with default options; any exception is swallowed and
	 * null is returned.
	 */
	private Bitmap decodeFile(String f, ImageView img) {
		Bitmap b = null;
		BitmapFactory.Options o1 = new BitmapFactory.Options();
		o1.inJustDecodeBounds = true;
		File imgfile = new File(f);

		FileInputStream fis;
		try {
			fis = new FileInputStream(imgfile);

			BitmapFactory.Options o = new BitmapFactory.Options();
			b = BitmapFactory.decodeStream(fis, null, o);
			fis.close();
		} catch (Exception e) {
		}

		return b;
	}

	/**
	 * Recycles each cover whose reference is still live; the references stay in the list.
	 */
	public void cleanAllImages(){
		for (WeakReference<Bitmap> ref : imgRef){
			if (ref.get() != null && !ref.get().isRecycled())
				ref.get().recycle();
		}
	}
	
	/**
	 * Finds p by equals, then removes its slot from imgRef. Later slots shift down one, as
	 * removing index 1 of 4 moves 2 and 3 to 1 and 2, so imgRef keeps lining up with values once p
	 * is removed from there.
	 */
	public void removeImage(Publication p){
		int i = -1;
		for (Publication item : values){
			if (item.equals(p))
				i = values.indexOf(item);
		}
		if (i >-1){
			try{
				WeakReference<Bitmap> tmp =  imgRef.get(i);
				imgRef.remove(i);
				// A reference the collector has already cleared throws here; the catch logs it,
				// and the slot has been removed already.
				tmp.get().recycle();
			}catch (Exception e){
				Log.d("Remove image", e.toString());
			}
		}
	}

}//-- end of the adapter
