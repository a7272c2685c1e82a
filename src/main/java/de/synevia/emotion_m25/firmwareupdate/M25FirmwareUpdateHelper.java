/*
 * Runs the firmware update of an M25 wheelchair's two wheels, from fetching update info to
 * checking the result after a restart. The server's JSON update info is cached under the app's
 * files directory, and a later check compares its version with each connected wheel. After the
 * user agrees, the zip is downloaded, unpacked, loaded into M25FirmwareUpdate and handed to
 * M25Communication once the wheels stand still. Per-wheel callbacks then drive progress, success
 * or failure, the software reset, a delayed reconnect and a final version comparison. One shared
 * instance carries flags and dialogs across these asynchronous steps, and every dialog is posted
 * to the main looper.
 */
package de.synevia.emotion_m25.firmwareupdate;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.synevia.emotion_m25.AlarmReceiver;
import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.helpers.Decompress;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.YesNoDialog;
import de.synevia.emotion_m25.parameters.M25DataDictionary;
import de.synevia.emotion_m25.parameters.SWVersion;
import de.synevia.log.AL;
import de.synevia.websync.DownloadInfoTuple;
import de.synevia.websync.FileDownloadRequest;
import de.synevia.websync.NameValuePair;
import de.synevia.websync.PostFinishedListener;
import de.synevia.websync.PostValueRequest;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class M25FirmwareUpdateHelper {
    // appended to the server's base URL (R.string.fw_update_server_url, or the preference
    // R.string.pref_key_fwUpdateServerURL when set)
    private static final String FW_UPDATE_SERVER_URL_CRYPTO = "update_crypto.php";
    private static final String FW_UPDATE_SERVER_URL_STANDARD = "update.php";
    /**
     * Safety-relevant and standard update info are cached in separate folders under getFilesDir,
     * so one never overwrites the other.
     */
    private static final String UPDATE_INFO_LOCAL_PATH_CRYPTO = "/fw/updateinfo_crypto/";
    private static final String UPDATE_INFO_LOCAL_PATH_STANDARD = "/fw/updateinfo/";
    private static final String UPDATE_INFO_FILE_NAME_CRYPTO = "updateinfo_crypto";
    private static final String UPDATE_INFO_FILE_NAME_STANDARD = "updateinfo";

    /**
     * The zip folder is deleted after each unpack attempt, and the binary folder is wiped before
     * each one.
     */
    private static final String FW_ZIP_FILE_LOCAL_PATH = "/fw/zip/";
    private static final String FW_BINARY_FILE_LOCAL_PATH = "/fw/binary/";
    private static M25FirmwareUpdateHelper mInstance;
    /**
     * Set by every download or unpack error path and cleared only by the OK button of those
     * dialogs; while it is true, further error dialogs are skipped but reminders are still
     * scheduled.
     */
    private boolean showingErrorDialog = false;

    /**
     * getCurrentMinSOC must be strictly greater than this; a reading of exactly 20 refuses the
     * update.
     */
    private static final int MIN_SOC_UPDATE = 20;

    public static final byte DISALLOW_UPDATE_FROM_BOOTLOADER = 0;
    public static final byte ALLOW_UPDATE_FROM_BOOTLOADER = 1;

    /**
     * Delay handed to MyTimer in onDisconnected before the reconnect after a reset is attempted.
     */
    private static final int WAIT_AFTER_RESET_MS = 17000;
    /**
     * Keeps a reset to a single pending reconnect timer; volatile because the timer callback
     * clears it for the next onDisconnected call to see.
     */
    private volatile boolean reconnectAfterResetScheduled = false;

    public enum UPDATE_WHEEL_SIDES { NO, LEFT_WHEEL_ONLY, RIGHT_WHEEL_ONLY, BOTH_WHEELS };
    /**
     * Set by checkUpdateNecessary; decides which success flags finish a transmission and whether
     * progress is divided by one or two binary lengths.
     */
    private UPDATE_WHEEL_SIDES wheelsToUpdate;

    /**
     * Set by checkUpdateNecessary even when the wheels are not connected, and read after the reset
     * to compare versions.
     */
    private UpdateInfo updateInfo;

    private M25FirmwareUpdate m25FirmwareUpdate;

    /**
     * Bytes counted as written to the left wheel: 256 per reported block, or a block-multiple
     * value after a restart.
     */
    private double writeCounterLW = 0;

    private double writeCounterRW = 0;
    /**
     * Length in bytes of the loaded binary, the denominator of every progress percentage.
     */
    private double totalSize = 0;
    private boolean transmissionSucceededLW = false;
    private boolean transmissionSucceededRW = false;
    /**
     * True from the download start until an error, a disconnect or the triggering of the reset;
     * while true, new prompts and downloads are refused.
     */
    private boolean updateRunning = false;
    /**
     * Only the most recently shown dialog is kept here, so dismissActiveDialog closes just that
     * one.
     */
    private AlertDialog activeDialog = null;
    /**
     * Success and failure callbacks act only while this is true, so reports that arrive after the
     * outcome is settled are ignored.
     */
    private boolean transmissionRunning = false;
    /**
     * True from the reset trigger until connectionReestablishedAfterReset; onDisconnected uses it
     * to tell a reset disconnect from any other.
     */
    private boolean doingSWReset = false;
    /**
     * Read from preferences when the user confirms the update (falling back to "MAC") and used for
     * the reconnect after the reset.
     */
    private String m25AddressLW = "";
    private String m25AddressRW = "";
    /**
     * Kept only in memory, so cancelAlarms can cancel only a reminder scheduled since this process
     * started.
     */
    private PendingIntent pendingIntent;

    /**
     * Creates the shared instance on first use; later calls return the same object and its state.
     */
    public static M25FirmwareUpdateHelper getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new M25FirmwareUpdateHelper();
        }

        return mInstance;
    }

    public void init()
    {
    }
    public M25FirmwareUpdate getM25FirmwareUpdate() {
        return m25FirmwareUpdate;
    }

    public void setM25FirmwareUpdate(M25FirmwareUpdate m25FirmwareUpdate) {
        this.m25FirmwareUpdate = m25FirmwareUpdate;
    }

    public boolean isTransmissionRunning() {
        return transmissionRunning;
    }

    /**
     * Posts cmd=check_upd to the chosen update script and caches the raw JSON response without
     * acting on it; checkFWUpdateAvailable reads that cache later. Malformed JSON or a body that
     * Gson parses to null leaves the cached file unwritten, and a request error is only logged.
     */
    public void checkForM25UpdatesOnServer(final Context context, final boolean is_safety_relevant)
    {
        final String fw_update_server_url;
        final String update_info_local_path;
        final String update_info_file_name;


        // The flag picks a matching triple: the server script, the local folder and the cache file
        // name.
        if(is_safety_relevant)
        {
            fw_update_server_url = FW_UPDATE_SERVER_URL_CRYPTO;
            update_info_local_path = UPDATE_INFO_LOCAL_PATH_CRYPTO;
            update_info_file_name = UPDATE_INFO_FILE_NAME_CRYPTO;
        }
        else{
            fw_update_server_url = FW_UPDATE_SERVER_URL_STANDARD;
            update_info_local_path = UPDATE_INFO_LOCAL_PATH_STANDARD;
            update_info_file_name = UPDATE_INFO_FILE_NAME_STANDARD;
        }


        List<NameValuePair> postValues = new ArrayList<>();
        postValues.add(new NameValuePair("cmd","check_upd"));
        NameValuePair reqNvp = new NameValuePair("element", "M25");
        // Process-wide property: it turns off HTTP connection reuse for every later
        // HttpURLConnection in the app, not just this request.
        System.setProperty("http.keepAlive", "false");
        new PostValueRequest(postValues,getServerBaseURL(context) + fw_update_server_url,null,new PostFinishedListener() {
            @Override
            public void onRequestSucceeded(String result)
            {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                UpdateInfo info = null;
                try {
                    // Parsing here only validates; the stored content is the unmodified response
                    // string.
                    info = gson.fromJson(result, UpdateInfo.class);
                }
                catch (JsonSyntaxException e)
                {
                    e.printStackTrace();
                }

                if(info != null)
                {
                    String storagePathFile = context.getFilesDir() + update_info_local_path;
                    DataHelpers.writeToFile(context, storagePathFile, update_info_file_name, result, false);
                }

            }

            @Override
            public void onRequestError(String message) {
                AL.e("M25FW", "Error Downloading M25 Update Info: " + message);
            }
        }).execute(reqNvp);

    }

    /**
     * A saved preference overrides the resource default; the script name is appended directly, so
     * the base must already end with a path separator.
     */
    private static String getServerBaseURL(final Context context)
    {
        return context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.pref_key_fwUpdateServerURL), context.getString(R.string.fw_update_server_url));
    }

    /**
     * First stage of an accepted update; the re-entry guard stops a second tap or prompt from
     * starting a parallel download. The file is stored as <version>.zip under the zip folder, the
     * same name unzipFWFile rebuilds.
     */
    private void startM25FWZipDownload(final Context context)
    {
        if(updateRunning)
        {
            return;
        }
        updateRunning = true;
        FileDownloadRequest fileDownloadRequest = new FileDownloadRequest(new FileDownloadRequest.DownloadFinishedListener() {
            @Override
            public void onDownloadSucceeded() {
                AL.e("M25FW", "onDownloadSucceeded");
                unzipFWFile(context);
            }

            @Override
            public void onDownloadError(String message) {
                AL.e("M25FW", "onDownloadError");
                dismissProgressDialog();
                updateRunning = false;
                try {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Shows the error dialog only when none is already showing; the reminder
                        // is scheduled either way.
                        if(!showingErrorDialog) {
                            activeDialog = OKDialog.show(M25Application.getApplication().getCurrentActivity(), context.getString(R.string.update_download_failed), context.getString(R.string.err_check_internet), (dialog, which) -> {
                                showingErrorDialog = false;
                            });
                        }
                        showingErrorDialog = true;
                        scheduleReminder(context);
                    });
                } catch (Exception e) {
                }
            }
        }, new FileDownloadRequest.DownloadProgressUpdateListener() {
            @Override
            public void onProgressUpdate(Integer percent, Integer counter) {
                AL.e("M25FW", "onDownload ProgressUpdate " +  percent);
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Progress can arrive before the posted showProgressDialog has created the
                    // dialog, hence the null check.
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(percent);
                    }
                });
            }

            @Override
            public void onProgressUpdate(Integer counter) {
                AL.e("M25FW", "");
            }
        });

        try
        {
            String fileStoragePath = context.getFilesDir() + FW_ZIP_FILE_LOCAL_PATH;
            fileDownloadRequest.execute(new DownloadInfoTuple(m25FirmwareUpdate.getUpdateInfo().getDownloadURL(),fileStoragePath,m25FirmwareUpdate.getUpdateInfo().getVersion().toString() + ".zip"));
            // Called after execute, and the dialog itself is created later on the main looper, so
            // early progress updates may find no dialog.
            showProgressDialog(context.getString(R.string.downloading_fw), "",false);
        }
        catch (Exception e)
        {
            // Exceptions while building or starting the request take the same error path, but tell
            // the user to retry later.
            updateRunning = false;
            if(!showingErrorDialog) {
                new Handler(Looper.getMainLooper()).post(() -> activeDialog = OKDialog.show(M25Application.getApplication().getCurrentActivity(), context.getString(R.string.update_download_failed), context.getString(R.string.retry_later), (dialog, which) -> {
                    showingErrorDialog = false;
                }));
            }
            showingErrorDialog = true;
            scheduleReminder(context);
        }
    }
    /**
     * Needs m25FirmwareUpdate, which checkUpdateNecessary creates, so checkFWUpdateAvailable must
     * have run with both wheels connected. Safety-relevant updates get the caution title and
     * critical wording; declining schedules a reminder, and closing the dialog any other way does
     * nothing.
     */
    public void askUserToStartFWUpdate(final Context context)
    {

        if(updateRunning)
        {
            return;
        }
        if (m25FirmwareUpdate != null)
        {
                try
                {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        String title = context.getString(R.string.hint);
                        String message;
                        if(m25FirmwareUpdate.getUpdateInfo().isSafetyRelevant())
                        {
                            title = context.getString(R.string.caution);
                            message = String.format(context.getString(R.string.question_install_fw_update), context.getString(R.string.critical_update));
                        }
                        else
                        {
                            message = String.format(context.getString(R.string.question_install_fw_update), M25Application.getApplication().getCurrentActivity().getString(R.string.non_critical_update));
                        }
                        activeDialog = YesNoDialog.show(M25Application.getApplication().getCurrentActivity(),title,message,(dialog, which) -> {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Fails both when a wheel is disconnected and when the charge
                                    // is too low, and both cases show the low-battery hint.
                                    if(checkSOC())
                                    {
                                        M25Communication.getInstance().setDisableRemotePending();
                                        M25Communication.getInstance().setDisableCruisePending();
                                        // Uses the application object as Context, so the download
                                        // callbacks do not depend on the activity that showed this
                                        // dialog.
                                        startM25FWZipDownload(M25Application.getApplication());
                                        m25AddressLW = context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE).getString(context.getString(R.string.pref_key_lastConnectedMACLW),"MAC");
                                        m25AddressRW = context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE).getString(context.getString(R.string.pref_key_lastConnectedMACRW),"MAC");
                                    }
                                    else
                                    {
                                        activeDialog = OKDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.hint),M25Application.getApplication().getCurrentActivity().getString(R.string.batt_low_fw_update), null);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    scheduleReminder(context);
                                    break;
                            }

                        });
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }


        }
    }

    /**
     * Loops through OK taps until the wheels stand still; if a wheel disconnects,
     * checkWheelsStillstanding shows its connect hint and the loop ends.
     */
    private void showStopWheelsMovementBeforeTransmission()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            activeDialog = OKDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.hint), M25Application.getApplication().getCurrentActivity().getString(R.string.hint_stop_wheels_before_update), (dialog, which) -> {
                if(checkWheelsStillstanding())
                {
                    startFWTransmission();
                }
                else if(M25Application.getApplication().areBothWheelsConnected())
                {
                    showStopWheelsMovementBeforeTransmission();
                }

            });
        });
    }

    /**
     * doingSWReset is set before the reset is triggered so that the disconnect that follows makes
     * onDisconnected schedule a reconnect; updateRunning is released only after the reset is sent.
     */
    private void showStopWheelsMovementBeforeReset()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            activeDialog = OKDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.hint), M25Application.getApplication().getCurrentActivity().getString(R.string.fw_transmission_succeeded), (dialog, which) -> {
                if(checkWheelsStillstanding())
                {
                    setDoingSWReset(true);
                    M25Communication.getInstance().trigggerSWReset();
                    updateRunning = false;
                }
                else if(M25Application.getApplication().areBothWheelsConnected())
                {
                    showStopWheelsMovementBeforeReset();
                }

            });
        });
    }

    private ProgressDialog mProgressDialog;

    /**
     * The dialog is created on the main looper, so mProgressDialog still holds its old value right
     * after this returns; the download uses a determinate bar and the transmission an
     * indeterminate one with a text percentage.
     */
    private void showProgressDialog(final String title, final String message, final boolean indeterminate)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            mProgressDialog = ProgressDialog.show(M25Application.getApplication().getCurrentActivity(),title,message,indeterminate);
        });
    }

    /**
     * The posted lambda reads mProgressDialog when it runs, so it dismisses whichever dialog is
     * current then; the field is never cleared.
     */
    private void dismissProgressDialog()
    {

        try
        {
            if(mProgressDialog != null)
            {
                new Handler(Looper.getMainLooper()).post(() -> {
                    mProgressDialog.dismiss();
                });
            }
        }
        catch (Exception e)
        {

        }

    }

    private void dismissActiveDialog()
    {
        try {
            if(activeDialog != null)
            {
                new Handler(Looper.getMainLooper()).post(() -> {
                    activeDialog.dismiss();
                });
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Clears the binary folder first, so the listing after extraction shows only this archive's
     * content. Only the first listed entry is loaded as firmware. An empty folder makes files[0]
     * throw, and a null listing throws too; both are caught and end in onDecompressingFailed, as
     * does a rejected binary.
     */
    private void unzipFWFile(final Context context)
    {
        final String zipFilePath = context.getFilesDir() + FW_ZIP_FILE_LOCAL_PATH;
        final String zipFileName = m25FirmwareUpdate.getUpdateInfo().getVersion().toString() + ".zip";
        final String destinationPath = context.getFilesDir() + FW_BINARY_FILE_LOCAL_PATH;

        File f = new File(destinationPath);
        try {
            FileUtils.deleteDirectory(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Decompress decompress = new Decompress(zipFilePath + zipFileName, destinationPath, context, new Decompress.DecompressProgressListener() {
            @Override
            public void onDecompressingSucceeded() {
                AL.e("M25FW", "Decompressing succeeed");
                File f = new File(zipFilePath);
                try {
                    FileUtils.deleteDirectory(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
                File directory = new File(destinationPath);
                File[] files = directory.listFiles();

                try {

                    if (files[0] != null) {
                        if(loadFirmwareFile(context, files[0]))
                        {

                            showStopWheelsMovementBeforeTransmission();
                        }
                        else onDecompressingFailed();

                    }
                } catch (Exception e) {
                    onDecompressingFailed();
                }
            }

            @Override
            public void onDecompressingFailed() {
                AL.e("M25FW", "Decompressing failed");
                dismissProgressDialog();
                updateRunning = false;
                File f = new File(zipFilePath);
                try {
                    FileUtils.deleteDirectory(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(!showingErrorDialog) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        activeDialog = OKDialog.show(M25Application.getApplication().getCurrentActivity(), context.getString(R.string.update_download_failed), context.getString(R.string.retry_later), (dialog, which) -> {
                            showingErrorDialog = false;
                        });
                    });
                }
                showingErrorDialog = true;
                scheduleReminder(context);
            }

            @Override
            public void onDecompressingProgressUpdate(int percent) {
            }
        });
        decompress.execute();
    }

    /**
     * Reads the whole file into a byte array sized from its length. totalSize is set before
     * setRawBytes, so progress uses this length even if the bytes are rejected; any IOException
     * returns false.
     */
    private boolean loadFirmwareFile(final Context context, final File fwFile)
    {
        byte[] bytes = new byte[(int) fwFile.length()];
        DataInputStream is;
        boolean success = false;
        try {
            is = new DataInputStream(new FileInputStream(fwFile));
            is.readFully(bytes);
            is.close();
            totalSize = bytes.length;
            success = m25FirmwareUpdate.setRawBytes(bytes);
        } catch(IOException ignored) {
        }

        return success;
    }



    /**
     * Counters and flags are reset before M25Communication is told which wheels to update, so
     * results from an earlier run cannot finish or skew this one.
     */
    private void startFWTransmission()
    {
        showProgressDialog(M25Application.getApplication().getCurrentActivity().getString(R.string.hint), M25Application.getApplication().getCurrentActivity().getString(R.string.update_running), true);
        writeCounterLW = 0;
        writeCounterRW = 0;
        transmissionSucceededLW = false;
        transmissionSucceededRW = false;
        doingSWReset = false;
        transmissionRunning = true;
        M25Communication.getInstance().setStartFirmwareUpdatePending(wheelsToUpdate);
    }

    /**
     * Flags build up across calls until the wheels named by wheelsToUpdate have all reported. With
     * BOTH_WHEELS, a left report alone only sets its flag; the later right report completes the
     * run. With LEFT_WHEEL_ONLY a right report is recorded but completes nothing, and with NO any
     * report completes the run. Completion clears transmissionRunning, closes the progress dialog
     * and asks for standstill before the reset.
     */
    public void onFWTransmissionSucceded(boolean isLeftWheel)
    {
        if(transmissionRunning) {
            boolean success = false;
            if (isLeftWheel) {
                transmissionSucceededLW = true;
            } else {
                transmissionSucceededRW = true;
            }
            switch (wheelsToUpdate) {
                case NO:
                    success = true;
                    break;

                case LEFT_WHEEL_ONLY:
                    if (transmissionSucceededLW == true) {
                        success = true;
                    }
                    break;

                case RIGHT_WHEEL_ONLY:
                    if (transmissionSucceededRW == true) {
                        success = true;
                    }
                    break;

                case BOTH_WHEELS:
                    if (transmissionSucceededLW == true && transmissionSucceededRW == true) {
                        success = true;
                    }
                    break;

                default:
                    break;
            }

            if (success) {
                transmissionRunning = false;
                M25Application.getApplication().getCurrentActivity();
                dismissProgressDialog();
                try {
                    doingSWReset = false;
                    showStopWheelsMovementBeforeReset();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Single-wheel updates divide the sum of both counters by totalSize, and BOTH_WHEELS divides
     * it by twice that; NO shows 0. Example: totalSize 100000 with both wheels, left 51200 and
     * right 25600 gives 76800 / 200000 = 38.4 %. The result is clamped to 0..100, so a zero
     * totalSize with bytes counted shows 100.
     */
    public void didWriteBlockOfSector(M25DataDictionary.M25MemoryDataStructure structure, boolean isLeftWheel)
    {

        // block 48 is not counted as written firmware data
        if(structure.getBlockId() != 48) {
            if(isLeftWheel) {
                writeCounterLW += 256;
            }
            else{
                writeCounterRW += 256;
            }
        }


        double percent = 0;

        switch (wheelsToUpdate) {
            case LEFT_WHEEL_ONLY:
                percent =  (((writeCounterLW + writeCounterRW ) / totalSize) * 100);
                break;

            case RIGHT_WHEEL_ONLY:
                percent =  (((writeCounterLW + writeCounterRW ) / totalSize) * 100);
                break;

            case BOTH_WHEELS:
                percent =  (((writeCounterLW + writeCounterRW ) / (totalSize * 2)) * 100);
                break;

            default:

                break;
        }

        if(percent > 100)
        {
            percent = 100;
        }
        if(percent < 0)
        {
            percent = 0;
        }
        final double percentToDisplay = percent;
        new Handler(Looper.getMainLooper()).post(() -> mProgressDialog.setMessage(String.format(M25Application.getApplication().getString(R.string.update_running) + "\n%.1f %%", percentToDisplay)));
    }

    /**
     * A failure on either wheel aborts the whole update, calls doInit on M25Communication and
     * shows the failure hint; unlike the download errors, no reminder is scheduled.
     */
    public void onFWTransmissionFailed(boolean isLeftWheel)
    {
        if(transmissionRunning) {
            updateRunning = false;
            transmissionRunning = false;
            M25Communication.getInstance().doInit();
            dismissProgressDialog();
            Context context = M25Application.getApplication().getCurrentActivity();
            try {
                new Handler(Looper.getMainLooper()).post(() -> activeDialog = OKDialog.show(context, context.getString(R.string.hint), context.getString(R.string.fw_transmission_failed), (dialog, which) -> {

                }));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Each case sets the counter to the block's position times the size of block 132. Example:
     * restarting block 135 on the left wheel sets writeCounterLW to 3 × that size. Other block IDs
     * leave the counters as they are but still refresh the display.
     */
    public void onRestartBlockTransmission(M25DataDictionary.M25MemoryDataStructure actStructure, boolean isLeftWheel)
    {
        // flash blocks 132..138 are written in order; progress falls back to the start of the restarted block
        switch (actStructure.getBlockId())
        {
            case 132:

                if(isLeftWheel) {
                    writeCounterLW = 0;
                }
                else{
                    writeCounterRW = 0;
                }
                break;

            case 133:
                if(isLeftWheel) {
                    writeCounterLW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize();
                }
                else{
                    writeCounterRW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize();
                }
                break;

            case 134:
                if(isLeftWheel) {
                    writeCounterLW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 2L;
                }
                else{
                    writeCounterRW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 2L;
                }
                break;

            case 135:
                if(isLeftWheel) {
                    writeCounterLW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 3L;
                }
                else{
                    writeCounterRW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 3L;
                }
                break;

            case 136:
                if(isLeftWheel) {
                    writeCounterLW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 4L;
                }
                else{
                    writeCounterRW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 4L;
                }
                break;

            case 137:
                if(isLeftWheel) {
                    writeCounterLW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 5L;
                }
                else{
                    writeCounterRW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 5L;
                }
                break;

            case 138:
                if(isLeftWheel) {
                    writeCounterLW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 6L;
                }
                else{
                    writeCounterRW = M25DataDictionary.getInstance().getStructureByID((short) 132).getSize() * 6L;
                }
                break;


        }
        // Same formula as in didWriteBlockOfSector, except that NO uses the single-wheel
        // denominator here instead of showing 0.
        double percent =  ((writeCounterLW + writeCounterRW) / (wheelsToUpdate == UPDATE_WHEEL_SIDES.BOTH_WHEELS ? totalSize * 2 : totalSize)) * 100;
        if(percent > 100)
        {
            percent = 100;
        }
        if(percent < 0)
        {
            percent = 0;
        }
        final double percentToDisplay = percent;
        new Handler(Looper.getMainLooper()).post(() -> mProgressDialog.setMessage(String.format(M25Application.getApplication().getString(R.string.update_running) + "\n%.1f %%", percentToDisplay)));

    }

    public boolean isDoingSWReset() {
        return doingSWReset;
    }

    public void setDoingSWReset(boolean doingSWReset) {
        this.doingSWReset = doingSWReset;
    }

    /**
     * Reconnects through the main activity with the addresses saved when the user confirmed.
     */
    private void tryToAutoConnectAfterInstall()
    {
        M25Application.getApplication().tryToAutoConnectM25Wheels(M25Application.getApplication().getMainActivity(), m25AddressLW, m25AddressRW);
    }

    /**
     * Clears the reset flag before comparing versions, so a later disconnect is not treated as
     * part of this reset.
     */
    public void connectionReestablishedAfterReset()
    {
        doingSWReset = false;
        compareWheelSWVersionsAfterUpdate();
    }

    /**
     * Succeeds only if the left and right version strings are equal and the left one equals the
     * update's version, which means both wheels now report the new one. Comparison uses toString,
     * not compareTo, and any mismatch shows the severe-failure hint.
     */
    private void compareWheelSWVersionsAfterUpdate()
    {
        SWVersion lwSwVersion = M25Wheelchair.getInstance().getLeftWheelData().getSwVersion();
        SWVersion rwSwVersion = M25Wheelchair.getInstance().getRightWheelData().getSwVersion();
        SWVersion updateSwVersion = updateInfo.getVersion();

        boolean success = true;

        if(!lwSwVersion.toString().equals(rwSwVersion.toString()))
        {
            success = false;
        }
        if(!lwSwVersion.toString().equals(updateSwVersion.toString()))
        {
            success = false;
        }

        if(success)
        {
            new Handler(Looper.getMainLooper()).post(() -> {
                activeDialog = HintDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.update_completed_successfully),(dialog, which) -> {

                });
            });
        }
        else
        {

            new Handler(Looper.getMainLooper()).post(() -> {
                activeDialog = HintDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.update_failure_severe),(dialog, which) -> {

                });
            });
        }
    }

    /**
     * Safety-relevant updates remind after 3,600,000 ms and others after 86,400,000 ms; both
     * products fit in int before widening to long. ELAPSED_REALTIME does not wake the device. Each
     * call builds the same broadcast with request code 0, so the new alarm replaces any pending
     * one. This needs m25FirmwareUpdate to be set.
     */
    public void scheduleReminder(final Context context)
    {
        long delay;
        if(m25FirmwareUpdate.getUpdateInfo().isSafetyRelevant())
        {
            delay = 1000 * 60 * 60; // 1 Stunde
        }
        else
        {
            delay = 1000 * 60 * 60 * 24;// 1 Tag
        }
        AlarmManager am =(AlarmManager)context.getSystemService(context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);

        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    public void cancelAlarms(final Context context)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        if(pendingIntent != null)
        {
            am.cancel(pendingIntent);
        }
    }

    /**
     * Both wheels must be connected, because the minimum charge is read across the pair.
     */
    private boolean checkSOC()
    {
        return M25Application.getApplication().areBothWheelsConnected() && (M25Wheelchair.getInstance().getCurrentMinSOC() > MIN_SOC_UPDATE);
    }

    /**
     * Reads the cache written by checkForM25UpdatesOnServer; a missing file or bad JSON is caught
     * and returns false. A true result means at least one connected wheel runs an older version.
     */
    public boolean checkFWUpdateAvailable(final Context context, final boolean is_safety_relevant)
    {
        boolean updateAvailable = false;

        String update_info_local_path;
        String update_info_file_name;

        if(is_safety_relevant)
        {
            update_info_local_path = UPDATE_INFO_LOCAL_PATH_CRYPTO;
            update_info_file_name = UPDATE_INFO_FILE_NAME_CRYPTO;
        }
        else{
            update_info_local_path = UPDATE_INFO_LOCAL_PATH_STANDARD;
            update_info_file_name = UPDATE_INFO_FILE_NAME_STANDARD;
        }

        String storagePathFile = context.getFilesDir() + update_info_local_path;
        UpdateInfo info = null;
        try
        {
            String content = DataHelpers.getStringFromFile(storagePathFile + update_info_file_name);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            info = gson.fromJson(content, UpdateInfo.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(info != null)
        {
            // checkUpdateNecessary is not a pure test: it also sets updateInfo and wheelsToUpdate
            // and, with both wheels connected, replaces m25FirmwareUpdate.
            if(checkUpdateCompatibility() == UPDATE_WHEEL_SIDES.BOTH_WHEELS)
            {
                if(checkUpdateNecessary(info) != UPDATE_WHEEL_SIDES.NO )
                {
                    updateAvailable = true;
                }
            }
            else
            {
                if(info.isSafetyRelevant())
                {
                    try
                    {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            activeDialog = OKDialog.show(M25Application.getApplication().getCurrentActivity(), context.getString(R.string.caution),context.getString(R.string.safety_relevant_update_not_possible), null);
                        });
                    }
                    catch (Exception e)
                    {

                    }


                }

            }
        }

        return updateAvailable;
    }




    /**
     * Standstill means both wheels are connected and the combined speed is below 0.1. A connected
     * but moving chair returns false silently so the caller can ask again, while a disconnected
     * one also shows the connect hint.
     */
    private boolean checkWheelsStillstanding()
    {
        if(M25Application.getApplication().areBothWheelsConnected()) {
            if (M25Wheelchair.getInstance().getCurrentSpeed4BothWheels() < 0.1) {

                return true;
            }
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(() -> {
                activeDialog = HintDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.connect_m25_first),(dialog, which) -> {

                });
            });
        }
        return false;
    }

    /**
     * Every disconnect closes the dialogs and releases updateRunning; only a disconnect during a
     * reset schedules a reconnect.
     */
    public void onDisconnected()
    {
        dismissProgressDialog();
        dismissActiveDialog();

        updateRunning = false;
        // Both wheels report the disconnect: one reconnect is scheduled for the pair.
        if(doingSWReset && !reconnectAfterResetScheduled)
        {
            reconnectAfterResetScheduled = true;
            MyTimer myTimer = new MyTimer(WAIT_AFTER_RESET_MS,false, () -> {
                // Cleared before reconnecting, so a later reset cycle can schedule its own timer.
                reconnectAfterResetScheduled = false;
                tryToAutoConnectAfterInstall();
            });
            myTimer.start();
        }
    }

    /**
     * Returns BOTH_WHEELS on every call, so checkFWUpdateAvailable always goes on to the version
     * check.
     */
    private UPDATE_WHEEL_SIDES checkUpdateCompatibility()
    {
        return UPDATE_WHEEL_SIDES.BOTH_WHEELS;
    }

    /**
     * A wheel counts only when the available version compares strictly greater than its own.
     * Example: newer than the left only gives LEFT_WHEEL_ONLY, newer than both gives BOTH_WHEELS,
     * newer than neither gives NO. Without both wheels connected the result is NO and
     * m25FirmwareUpdate stays as it was; with them connected it is replaced even when the result
     * is NO.
     */
    private UPDATE_WHEEL_SIDES checkUpdateNecessary(UpdateInfo updateInfo)
    {
        this.updateInfo = updateInfo;
        UPDATE_WHEEL_SIDES sidesToUpdate = UPDATE_WHEEL_SIDES.NO;
        if(M25Application.getApplication().areBothWheelsConnected())
        {
            SWVersion availableVersion = updateInfo.getVersion();
            SWVersion lwSWVersion = M25Wheelchair.getInstance().getLeftWheelData().getSwVersion();
            SWVersion rwSWVersion = M25Wheelchair.getInstance().getRightWheelData().getSwVersion();
            if(availableVersion.compareTo(lwSWVersion) > 0)
            {
                sidesToUpdate = UPDATE_WHEEL_SIDES.LEFT_WHEEL_ONLY;
            }
            if(availableVersion.compareTo(rwSWVersion) > 0)
            {
                if(sidesToUpdate == UPDATE_WHEEL_SIDES.LEFT_WHEEL_ONLY)
                {
                    sidesToUpdate = UPDATE_WHEEL_SIDES.BOTH_WHEELS;
                }
                else
                {
                    sidesToUpdate = UPDATE_WHEEL_SIDES.RIGHT_WHEEL_ONLY;
                }
            }
            final M25FirmwareUpdate m25FirmwareUpdate = new M25FirmwareUpdate(updateInfo);
            getInstance().setM25FirmwareUpdate(m25FirmwareUpdate);
        }
        wheelsToUpdate = sidesToUpdate;

        return sidesToUpdate;
    }

    /**
     * Zeroes only the byte counters; the success flags, totalSize and the displayed message keep
     * their values.
     */
    public void resetProgressCounters()
    {
        writeCounterLW = 0;
        writeCounterRW = 0;
    }
}
