package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.ScreenFunctions;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This fragment contains a gallery of views for the manual.
 */
public class MultiViewFragment extends BaseFragment {

    private OnPageSelectedListener mCallback;

    /**
     * Shared by every instance and set on each onCreateView to half the screen width in pixels;
     * the loader tasks read it for the square thumbnail edge.
     */
    private static int THUMBSIZE;

    /**
     * The fragment's root view.
     */
    private ViewGroup mRootView;
    private GridView mPreviewGrid;
    private PageArrayAdapter mAdapter;
    private List<ContentBean.Page> mPageArrayList;
    private Context mContext;
    private LayoutInflater mInflater;
    private VideoFragment.OnPlayVideoListener mVideoListener;


    /**
     * The currently selected topic.
     */
    private ContentBean.Topic mTopic;
    /**
     * Image views that received a loaded bitmap, so recycleBitmaps can free those bitmaps when the
     * view is destroyed.
     */
    private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface OnPageSelectedListener {
        /**
         * Indicates that the page number or section should be displayed.
         */
        public void onPageSelected(ContentBean.Topic topic, int pageNumber);
        public void jumpToPage(String path, int topicNumber, String title, int pageNumber);
    }



    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MultiViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Thumbnails are square with an edge of half the screen width, e.g. 540 px on a 1080 px
        // wide screen.
        THUMBSIZE = ScreenFunctions.getScreenWidthPxl(getActivity()) / 2;


        mInflater = inflater;

        View v =  inflater.inflate(R.layout.fragment_manual_multiview, container,
                false);
        mRootView = (ViewGroup) v;

        mPreviewGrid = mRootView.findViewById(R.id.previewGrid);
        mPreviewGrid.setOnItemClickListener(new GridView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The position indexes mPageArrayList directly, so the list must stay in the same
                // order as the adapter's items.
                ContentBean.Page mPage = mPageArrayList.get(position);

                // Video pages go to the video listener instead of the page callback; both
                // listeners are bound in onAttach.
                if(mPage.hasVideo()) {
                    mVideoListener.onPlayVideo(mPage.getVideoPath());
                } else {
                    mCallback.onPageSelected(mTopic, position);
                }
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for asset access and the adapter's constructor, which both run before or outside a
        // view context.
        mContext = activity;
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnPageSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPageSelectedListener");
        }

        try {
            mVideoListener = (VideoFragment.OnPlayVideoListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                + " must implement VideoFragment.OnPlayVideoListener");
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The grid is dropped before the bitmaps are recycled, so no cell keeps drawing a recycled
        // bitmap.
        mPreviewGrid.removeAllViewsInLayout();
        mPreviewGrid = null;
        recycleBitmaps();
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshDataset();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A missing topic (mTopic still null) throws here, and the activity then falls back to
            // the topic list.
            setActionBarListNavigationItem(mTopic.getTitle());
        }
        catch(Exception e) {
            ((ManualActivity)getActivity()).showTopics();
        }
    }

    /**
     * Returns 1 when the image already fits; otherwise the smaller of the rounded ratios, e.g.
     * 4000x3000 into 1000x1000 gives min(3, 4) = 3.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float)height / (float)reqHeight);
            final int widthRatio = Math.round((float)width / (float)reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    private void refreshDataset() {
        try {
            // The same list instance is handed to the adapter, so it is cleared and refilled
            // rather than replaced.
            if (mPageArrayList == null) {
                mPageArrayList = new ArrayList<ContentBean.Page>();
            }

            mPageArrayList.clear();

            // Throws when no topic is set; the catch below then shows the topic list instead.
            final List<ContentBean.Page> pages = Arrays.asList(mTopic.getPages());

            mPageArrayList.addAll(pages);

            // Before onCreateView the grid is null and only the list is refreshed; the adapter is
            // bound once the view exists.
            if(mPreviewGrid != null) {
                mAdapter = (PageArrayAdapter) mPreviewGrid.getAdapter();
                if (mAdapter == null) {
                    mAdapter = new PageArrayAdapter();
                    mPreviewGrid.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                    mPreviewGrid.invalidateViews();
                }
            }
        }
        catch(Exception e) {
            ((ManualActivity)getActivity()).showTopics();
        }
    }

    /**
     *
     * @param topic The topic whose pages are shown.
     */
    public void setTopic(ContentBean.Topic topic) {
        mTopic = topic;
        // Without an adapter the grid has not been filled yet, and onStart loads the new topic's
        // pages.
        if (mAdapter != null) {
            // Clear the current views before reloading the pages.
            if (mPreviewGrid != null) {
                mPreviewGrid.removeAllViewsInLayout();
            }
            refreshDataset();
        }
    }

    protected void recycleBitmaps() {
        for(ImageView iv : imageViews) {
            try {
                BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
                // A view whose load failed holds no BitmapDrawable; the null pointer this raises
                // is ignored.
                bd.getBitmap().recycle();
            } catch (NullPointerException e) {
            }
        }
        imageViews.clear();
    }

    class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView mImageView;
        private ProgressBar mProgressBar;
        private String mFileName;

        /**
         * Clears the ImageView and shows ProgressBar.
         * @param v
         * @param pb
         */
        public ImageLoaderTask(ImageView v, ProgressBar pb) {
            mImageView = v;
            mProgressBar = pb;
            // The spinner stays visible until onPostExecute, including when loading fails and the
            // image is left empty.
            mProgressBar.setVisibility(View.VISIBLE);
            mImageView.setImageBitmap(null);
        }

        @Override
        protected Bitmap doInBackground(String... path) {
            // Only the file name is used; the image is loaded from the assets.
            String[] mSplit = path[0].split("/");
            // Any directory part of the path is dropped; e.g. "/a/b/p1.png" loads
            // "quickman_img/p1.png".
            mFileName = mSplit[mSplit.length-1];
            AssetManager am = mContext.getAssets();

            try {

                InputStream imgIs = am.open("quickman_img/" + mFileName);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Decodes at half resolution before cropping, which cuts memory for the full-size
                // intermediate bitmap.
                opts.inSampleSize = 2;
                Bitmap picBuffer = BitmapFactory.decodeStream(imgIs, null, opts);
                Bitmap thumb = ThumbnailUtils.extractThumbnail(picBuffer, THUMBSIZE, THUMBSIZE);

                imgIs.close();
                // The intermediate bitmap is freed once the thumbnail has been cut from it.
                picBuffer.recycle();
                return thumb;
            } catch (Exception e) {

                // Any failure (missing asset, decode error) yields null, which leaves the image
                // view blank.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // Registered even when b is null; recycleBitmaps tolerates such entries.
            imageViews.add(mImageView);
            mImageView.setImageBitmap(b);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter for the topic's pages.
     *
     */
    private class PageArrayAdapter extends ArrayAdapter<ContentBean.Page> {

        private BitmapFactory.Options mOptions;
        private int[] mThumbSize;

        public PageArrayAdapter() {

            super(mContext, R.layout.page_view_item, mPageArrayList);
            int screen_width = getDisplayMetrics().widthPixels / 2;

            // Halves 1080 until it fits half the screen width, then doubles once; e.g. a 1080 px
            // screen gives 540 -> 540 -> 1080.
            int longSide = 1080;
            while(longSide > screen_width) {
                longSide = longSide / 2;
            }
            longSide = longSide * 2;

            // 9:16 aspect ratio
            mThumbSize = new int[] {longSide, (int)(longSide / 0.5625)};
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ContentBean.Page p = getItem(position);
            ViewHolder holder;
            View view;

            // View has to be instantiated
            if (convertView == null) {
                // Create ViewHolder
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.page_view_item, parent, false);

                holder.pageNum =  view.findViewById(R.id.num);
                holder.image = view.findViewById(R.id.image);
                view.setTag(holder);

            // View already instantiated
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Must be set every time because we re-use
            // ViewHolders in a recycler view style.
            if(p.getPageNum() == null) {
                holder.pageNum.setVisibility(View.GONE);
            } else {
                holder.pageNum.setText(p.getPageNum());
                holder.pageNum.setVisibility(View.VISIBLE);
            }

            holder.mprogressbar = view.findViewById(R.id.loadingCircle2);


            String path = new File(p.getPath()).getAbsolutePath();
            // A new task starts on every getView call, including for recycled rows; the row's
            // previous task is cancelled so it cannot overwrite the image.
            if (holder.task != null) {
                holder.task.cancel(false);
            }
            holder.task = new ImageLoaderTask(holder.image, holder.mprogressbar);
            holder.task.execute(path);

            return view;
        }

        private class ViewHolder {
            public TextView pageNum;
            public ProgressBar mprogressbar;
            public ImageView image;
            public ImageLoaderTask task;
        }
    }
}
