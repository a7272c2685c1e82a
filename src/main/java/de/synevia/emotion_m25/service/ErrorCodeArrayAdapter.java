/*
 * Adapter that shows error codes as list rows, each with its name and a thumbnail loaded in the
 * background. getView inflates a fresh row on every call, fills the title and starts one
 * ImageLoaderTask for that row. The task turns the code's file path into an asset path and decodes
 * and crops the image. On the UI thread it then sets the image and hides the row's progress
 * spinner.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Adapter, der die Fehlercodes mit Vorschaubild in einer Liste anzeigt.
 */

public class ErrorCodeArrayAdapter extends ArrayAdapter {
    /**
     * Same list object handed to the superclass; the owning fragment changes its contents and
     * calls notifyDataSetChanged.
     */
    private List<ErrorCodeContainer.ErrorCode> mArrayList;
    private Context mContext;


    /**
     * Erzeugt den Adapter fuer die Fehlercodeliste.
     *
     * @param context Übergebender Kontext.
     * @param layoutResourceId ResourceId des ListView item Layouts.
     * @param arrayList Liste der Fehlercodes.
     */


    public ErrorCodeArrayAdapter(Context context, int layoutResourceId, List<ErrorCodeContainer.ErrorCode> arrayList) {
        super(context, layoutResourceId, arrayList);

        this.mArrayList = arrayList;
        this.mContext = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;

        // Inflated against the parent for layout params but not attached; the list view attaches
        // the returned row.
        rowView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.error_code_item, parent, false);
        ErrorCodeViewHolder viewHolder = new ErrorCodeViewHolder();
        viewHolder.image = rowView.findViewById(R.id.errorCodeListImage);
        viewHolder.title = rowView.findViewById(R.id.errorCode);
        viewHolder.morseContainer = rowView.findViewById(R.id.morseContainer);
        viewHolder.progressbar = rowView.findViewById(R.id.loadingCircle);
        // Spinner stays visible until the row's task finishes, whether or not an image was loaded.
        viewHolder.progressbar.setVisibility(View.VISIBLE);

        final ErrorCodeContainer.ErrorCode errorCode =  mArrayList.get(position);
        // String concatenation turns a null name into the text "null" instead of throwing.
        viewHolder.title.setText("" + errorCode.getName());
        File imgFile = new File(errorCode.getFullPath());
        String filePath = imgFile.getAbsolutePath();


        // One task per getView call; a row scrolled out and back in starts a new load.
        ImageLoaderTask imageLoadTask = new ImageLoaderTask(viewHolder.image,
                viewHolder.progressbar);
        imageLoadTask.execute(filePath);

        return rowView;

    }

    /**
     * Laedt die Vorschaubilder im Hintergrund aus den Assets.
     */
    class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView mImageView;
        private ProgressBar mPorgressBar;
        private String mFileName;

        public ImageLoaderTask(ImageView imageView,
                               ProgressBar progressBar) {
            this.mImageView = imageView;
            this.mPorgressBar = progressBar;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // asset path made of the last directory and the file name
                String[] stringArray = params[0].split("/");
                // Only the last two path segments are used as the asset path, e.g.
                // "/x/thumbs/e12.png" becomes "thumbs/e12.png".
                mFileName = stringArray[stringArray.length - 2];
                mFileName += "/";
                mFileName += stringArray[stringArray.length - 1];
                InputStream thumbStream = mContext.getAssets().open(mFileName);
                BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution before the thumbnail is cut.
                bitmapFatoryOptions.inSampleSize = 1;
                final Bitmap bitmapBig = BitmapFactory.decodeStream(thumbStream, null, bitmapFatoryOptions);
                // Scales and centre-crops to exactly 300x200 px, whatever the source aspect ratio.
                Bitmap sized = ThumbnailUtils.extractThumbnail(bitmapBig, 300, 200);
                thumbStream.close();
                bitmapBig.recycle();

                return sized;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a null result clears the image view.
            mImageView.setImageBitmap(result);
            mPorgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Holds one row's views only for the duration of a getView call; the reason and
     * morseDescription fields are never filled.
     */
    static class ErrorCodeViewHolder {
        ImageView image;
        LinearLayout morseContainer;
        LinearLayout morseDescription;
        TextView title;
        TextView reason;
        ProgressBar progressbar;
    }


}
