package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.synevia.emotion_m25.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class contains different helper methods specific for this service part of the app (e.g. open PDF files from assets).
 *
 */
public class ServiceFeatures
{
    /**
     * Opens the web browser or any other app which can open URIs and open the website
     * @param context
     * @param strUrl
     */
    public static void openUrl(Activity context, String strUrl)
    {
        if(TextUtils.isEmpty(strUrl))
            return;

        // Prepend protocol if missing
        strUrl = strUrl.startsWith("http") ? strUrl : "http://" + strUrl;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(strUrl));
        // Needed because the caller may be a non-activity context elsewhere; here it also starts a
        // new task from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            context.startActivity(intent);
        }

        // Not activity was found which could handle the ACTION_VIEW intent
        catch (ActivityNotFoundException e)
        {
            // The chooser is started with the same intent, so if no app handles it this second
            // call throws ActivityNotFoundException too.
            context.startActivity(
                    Intent.createChooser(intent, context.getString(R.string.intent_chooser_title)
                    ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Opens the intent for the mail client (e.g. gmail for Android) and fills in some default values
     * @param context
     * @param recipientMails A single mail address which should be filled in
     * @param subject The subject of the mail
     * @param text The text of the mail
     */
    public static void openMailClient(Activity context, String recipientMails, String subject, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // EXTRA_EMAIL expects an array, so the single address is wrapped; a null argument gives an
        // array holding null.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientMails});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            context.startActivity(intent);
        }

        // Not activity was found which could handle the ACTION_SEND intent
        catch (ActivityNotFoundException e)
        {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.intent_chooser_title)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Dials the given phone number or opens the dial window
     * @param context
     * @param phoneNumber
     */
    public static void dialNumber(Activity context, String phoneNumber)
    {
        if(TextUtils.isEmpty(phoneNumber))
            return;

        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The number is appended without encoding; ACTION_DIAL only opens the dialer and needs no
        // call permission.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            context.startActivity(intent);
        }

        catch (ActivityNotFoundException e)
        {
            context.startActivity(
                    Intent.createChooser(intent, context.getString(R.string.intent_chooser_title)
                    ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Opens the intent for PDF Reader
     * @param context
     *
     */
    public static void openPdfFromAssets(Context context, String filename)
    {
        AssetManager assetManager = context.getAssets();
        File pdfFile=new File(context.getFilesDir(), filename);
        try
        {
            // The asset is copied into internal storage when the file is missing or older than
            // the last app update; otherwise later calls reuse the file.
            if(!pdfFile.exists() || pdfFile.lastModified() < context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime) {
                pdfFile.createNewFile();
                InputStream in = null;
                OutputStream out = null;
                boolean copied = false;
                try {
                    in = assetManager.open(filename);
                    out = new FileOutputStream(pdfFile);
                    copyFile(in, out);
                    out.flush();
                    out.close();
                    out = null;
                    copied = true;
                } finally {
                    if(in != null) {
                        try { in.close(); } catch (IOException ignored) { }
                    }
                    if(out != null) {
                        try { out.close(); } catch (IOException ignored) { }
                    }
                    if(!copied)
                        pdfFile.delete();
                }
            }
            Uri photoURI = null;
            try
            {
                // The authority string must match the provider declared in the manifest. On
                // failure the URI stays null and the viewer gets an intent without data.
                photoURI = FileProvider.getUriForFile(context, "de.synevia.fileprovider_emotion_m25", pdfFile);
            }
            catch (Exception e)
            {
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(photoURI, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }

    catch (Exception e)
        {
            // Catches both a missing asset and a missing PDF viewer, so the message cannot tell
            // them apart.
            Toast.makeText(context, "Document Not found or No PDF Reader installed",
                    Toast.LENGTH_LONG).show();
        }

    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Unlike the database copy, this loop ends only on -1.
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads the state of a checklist from SharedPreferences. The name for the SharedPreferences file is defined by
     * {@link R.string#pref_key_filename} and the key Is "list_<GIVEN LIST ID>"
     * @param listId The identifier of the check list
     * @return The saved boolean values indicating the state, or null if nothing was saved yet
     */
    public static boolean[] readCheckList(Activity context, String listId)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        String value = prefs.getString("list_" + listId, null);

        // No values saved for this listId yet
        if(value == null)
            return null;

        // The format is "1,0,1" from writeCheckList; any token other than "1" reads as false. An
        // empty stored string gives a one-item array holding false.
        String[] items = value.split(",");
        boolean[] result = new boolean[items.length];
        for(int i = 0; i < items.length; i++)
        {
            result[i] = items[i].equals("1");
        }

        return result;
    }

    /**
     * Saves the state of a checklist using SharedPreferences. The name for the SharedPreferences file is defined by
     * {@link R.string#pref_key_filename} and the key Is "list_<GIVEN LIST ID>"
     * @param listId The identifier of the check list
     * @param checkedValues The boolean values indicating the state
     */
    public static void writeCheckList(Activity context, String listId, boolean[] checkedValues)
    {
        StringBuilder value = new StringBuilder();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for(int i = 0; i < checkedValues.length; i++)
        {
            // Appends the int digit, not "true"/"false", to match the check in readCheckList.
            value.append(checkedValues[i] ? 1 : 0);

            // Add seperator char
            if(i < checkedValues.length - 1)
                value.append(",");
        }

        editor.putString("list_" + listId, value.toString());
        // commit writes synchronously and blocks the calling thread; its result is ignored.
        editor.commit();
    }

    public static Vendor getFavoriteVendor(Activity context)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        int vendorId = prefs.getInt(context.getString(R.string.pref_key_vendor_id), -1);

        // Ids of 0 or below, including the default -1, count as no favorite.
        if(vendorId > 0)
            return Vendor.getVendorById(vendorId, context);

        return null;
    }

    public static boolean setFavoriteVendor(Activity context, Vendor vendor)
    {
        if(vendor == null)
            return false;

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.pref_key_vendor_id), vendor.getId());
        editor.commit();

        return true;
    }

    /**
     * Returns true if online connection is available.
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Activity context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
