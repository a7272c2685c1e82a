/*
 * Unpacks a zip archive into a destination folder on a background thread and reports to an
 * optional listener on the UI thread. doInBackground creates the folder and streams each entry to
 * disk, publishing progress only when the percentage changes. It returns true only when the
 * archive held at least one entry and no I/O error occurred. onProgressUpdate and onPostExecute
 * pass these results on to the listener.
 */
package de.synevia.emotion_m25.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a zip file into a destination folder in the background. Progress is reported in percent
 * of the zip file read so far; progress and result are reported on the UI thread.
 */
public class Decompress extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "Decompress";

    private String mZipFile;
    private String mLocation;
    /**
     * May be null; every callback checks for it first.
     */
    private DecompressProgressListener mListener;

    public interface DecompressProgressListener {
        void onDecompressingSucceeded();
        void onDecompressingFailed();
        void onDecompressingProgressUpdate(int percent);
    }

    /**
     * The destination folder is created if it does not exist.
     */
    public Decompress(String zipFile, String location, Context context, DecompressProgressListener listener) {
        mZipFile = zipFile;
        mLocation = location;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zip = new File(mZipFile);
        File destDir = new File(mLocation);
        // If the folder is missing and cannot be created, the task fails before the archive is
        // opened.
        if (!destDir.isDirectory() && !destDir.mkdirs())
            return false;

        // Progress is measured against the archive's size on disk, not against the unpacked size.
        long total = zip.length();
        FileInputStream fin = null;
        ZipInputStream zin = null;
        try {
            fin = new FileInputStream(zip);
            zin = new ZipInputStream(fin);
            // The trailing separator keeps a sibling folder such as "out2" from passing the prefix
            // check for "out".
            String destPath = destDir.getCanonicalPath() + File.separator;
            // An archive with no entries counts as a failure.
            boolean anyEntry = false;
            // Starting at -1 makes the first computed percentage, even 0, always get published.
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                anyEntry = true;
                // Entry names may contain folders and "..", so the canonical-path check below
                // rejects any that resolve outside the destination and fails the whole run.
                File out = new File(destDir, entry.getName());
                // Entries must stay inside the destination folder.
                if (!out.getCanonicalPath().startsWith(destPath))
                    throw new IOException("Entry outside destination: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Creates parent folders for files whose folder has no entry of its own.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                    int read;
                    while ((read = zin.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                        // Example: 512 KB of a 2048 KB archive read gives 25. The total > 0 guard
                        // avoids dividing by zero for an empty file.
                        int percent = total > 0 ? (int) Math.min(100, fin.getChannel().position() * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                    } finally {
                        os.close();
                    }
                }
                zin.closeEntry();
            }
            // Reached only when no entry threw an exception, so partly written output is reported
            // as a failure.
            return anyEntry;
        } catch (IOException e) {
            Log.e(TAG, "Unzipping " + mZipFile + " failed: " + e.getMessage());
            return false;
        } finally {
            try {
                // Closing the ZipInputStream also closes the FileInputStream it wraps, so fin is
                // closed directly only when the zip stream was never created.
                if (zin != null)
                    zin.close();
                else if (fin != null)
                    fin.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null)
            mListener.onDecompressingProgressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Without a listener the result is dropped.
        if (mListener == null)
            return;
        if (success)
            mListener.onDecompressingSucceeded();
        else
            mListener.onDecompressingFailed();
    }
}
