/*
 * Reads the most recent error records from both wheels and rebuilds the error lists of the left
 * and right wheel data. A start method resets the state, shows a progress dialog and asks the
 * communication layer for each wheel's error pointer. errorPointerRead runs once per wheel and,
 * once both pointers are known, requests the record indices. didReadBlockOfErrorMemory updates the
 * progress shown. readingCompleted parses both dumps, dismisses the dialog and fires the callback.
 * readErrorMemoryFailed ends a run with a toast instead. All state lives in one shared instance,
 * and each start resets it.
 */
package de.synevia.emotion_m25.parameters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;

import java.util.ArrayList;

import org.joda.time.MutableDateTime;

public class M25ErrorMemoryReadHelper {

    /**
     * Size of the ring of error records; record indices wrap modulo this value.
     */
    private static final int MAX_NUMBER_ERRRORS = 1000;
    private static final String ZIP_FILE_NAME = "errormemory.zip";

    /**
     * As an int this is -1, which is what an error code byte of 0xFF becomes after sign extension,
     * so such records compare equal and are skipped.
     */
    private static final int INVALID_ERRORCODE = 0xFFFFFFFF;
    private static final int BITMASK_FF = 0x000000FF;
    private static final int BITMASK_FF00 = 0x0000FF00;

    private byte[] errorMemoryDumpLW;
    private byte[] errorMemoryDumpRW;

    private ProgressDialog mProgressDialog;
    private ErrorMemoryReadCallback callback;

    private Context mContext;
    private double readCounterLW = 0.0;
    private double readCounterRW = 0.0;
    private int totalSize = 0;
    private boolean isRunning = false;

    /**
     * Stays -1 until the wheel reports its pointer; errorPointerRead waits until both pointers are
     * non-negative.
     */
    private short errorPointerLW = -1;
    private short errorPointerRW = -1;

    private int numberOfErrorsToRead = 0;
    private static M25ErrorMemoryReadHelper mInstance = null;

    public interface ErrorMemoryReadCallback {
        void onErrorMemoryReadSuccessful();
    }

    public static M25ErrorMemoryReadHelper getInstance() {
        if (mInstance == null)
            mInstance = new M25ErrorMemoryReadHelper();
        return mInstance;
    }

    /**
     * The dialog is created on the main looper, so mProgressDialog is set some time after this
     * method returns.
     */
    private void showProgressDialog(final String title, final String message, final boolean indeterminate) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = () -> mProgressDialog = ProgressDialog.show(M25Application.getApplication().getCurrentActivity(), title, message, indeterminate);
        mainHandler.post(myRunnable);
    }

    public void startReadAll(Context context, ErrorMemoryReadCallback callback) {
        isRunning = true;
        this.mContext = context;
        M25DataDictionary.M25MemoryDataStructure str = M25DataDictionary.getInstance().getStructureByID(M25DataDictionary.BLOCK_ID_ERROR_DATA_MEMORY);
        this.errorPointerLW = -1;
        this.errorPointerRW = -1;
        this.errorMemoryDumpLW = null;
        this.errorMemoryDumpRW = null;
        this.readCounterLW = 0;
        this.readCounterRW = 0;
        // Reads at most 50 records, or fewer if the dictionary's error data block has fewer
        // elements. totalSize is the expected byte count per wheel and serves as the progress
        // denominator.
        this.numberOfErrorsToRead = Math.min(50, str.getElements());
        this.totalSize = numberOfErrorsToRead * str.getElementsize();

        // display progress dialog
        showProgressDialog(mContext.getString(R.string.please_wait), "", false);

        // start reading error pointer
        M25Communication.getInstance().setReadErrorMemoryPointerPending(true);

        this.callback = callback;
    }

    /**
     * Works like startReadAll, except that the record count is the caller's numberOfErrors, capped
     * by the dictionary's element count.
     */
    public void startReadLastErrors(Context context, int numberOfErrors, ErrorMemoryReadCallback callback) {
        isRunning = true;
        this.mContext = context;
        M25DataDictionary.M25MemoryDataStructure str = M25DataDictionary.getInstance().getStructureByID(M25DataDictionary.BLOCK_ID_ERROR_DATA_MEMORY);
        this.errorPointerLW = -1;
        this.errorPointerRW = -1;
        this.numberOfErrorsToRead = Math.min(numberOfErrors, str.getElements());
        this.totalSize = numberOfErrorsToRead * str.getElementsize();
        this.errorMemoryDumpLW = null;
        this.errorMemoryDumpRW = null;
        this.readCounterLW = 0;
        this.readCounterRW = 0;

        // display progress dialog
        showProgressDialog(mContext.getString(R.string.please_wait), "", false);

        // start reading error pointer
        M25Communication.getInstance().setReadErrorMemoryPointerPending(true);

        this.callback = callback;
    }

    private void dismissProgressDialog() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = () -> {
            // The null check covers a call made when no dialog was ever shown.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        };
        mainHandler.post(myRunnable);
    }

    public void errorPointerRead(final byte[] data, final boolean isLeftWheel) {

        if (isLeftWheel) {
            // The pointer is a little-endian 16-bit value with data[0] as the low byte and data[1]
            // as the high byte, e.g. 0x2C, 0x01 gives 300.
            errorPointerLW = (short)(data[1] & 0x000000ff);
            errorPointerLW = (short)((errorPointerLW << 8) & 0x0000ff00);
            errorPointerLW = (short)(((short)(data[0] & 0x000000ff)) | errorPointerLW);
        } else {
            errorPointerRW = (short)(data[1] & 0x000000ff);
            errorPointerRW = (short)((errorPointerRW << 8) & 0x0000ff00);
            errorPointerRW = (short)(((short)(data[0] & 0x000000ff)) | errorPointerRW);
        }

        // The index request starts only on the second wheel's report, whichever wheel answers
        // first.
        if (errorPointerLW >= 0 && errorPointerRW >= 0) {

            short indexLW[] = new short[numberOfErrorsToRead];
            short indexRW[] = new short[numberOfErrorsToRead];

            // Reading left wheel errors
            if (numberOfErrorsToRead <= errorPointerLW) {
                // Enough records lie below the pointer, so the slots just before it are taken in
                // ascending order, e.g. pointer 120 with 50 to read gives 70 to 119.
                for (int i = 0; i < numberOfErrorsToRead; i++) {
                    indexLW[i] = (short) (errorPointerLW - numberOfErrorsToRead + i);
                }
            } else {
                // Otherwise the range wraps past slot 0. Entry 0 gets pointer-1 and later entries
                // count down, wrapping from 0 to 999, e.g. pointer 10 with 50 to read gives 9 down
                // to 0, then 999 down to 960.
                for (int i = numberOfErrorsToRead; i > 0 ; --i) {
                    indexLW[i - 1] = (short)((MAX_NUMBER_ERRRORS - (i - errorPointerLW)) % MAX_NUMBER_ERRRORS);
                }
            }

            // Reading right wheel errors
            if (numberOfErrorsToRead <= errorPointerRW) {
                // Same computation as for the left wheel, using the right wheel's pointer.
                for (int i = 0; i < numberOfErrorsToRead; i++) {
                    indexRW[i] = (short) (errorPointerRW - numberOfErrorsToRead + i);
                }
            } else {
                for (int i = numberOfErrorsToRead; i > 0 ; --i) {
                    indexRW[i - 1] = (short)((MAX_NUMBER_ERRRORS - (i - errorPointerRW)) % MAX_NUMBER_ERRRORS);
                }
            }

            // Hands both index arrays, each with numberOfErrorsToRead entries, to the
            // communication layer in one request.
            M25Communication.getInstance().setReadErrorMemoryPending(true, indexLW, indexRW);
        }
    }

    /**
     * Stores each wheel's dump as it arrives. Parsing starts only when both dumps are present, so
     * the first call just keeps its data.
     */
    public void readingCompleted(final byte[] data, final boolean isLeftWheel) {

        if (isLeftWheel)
            this.errorMemoryDumpLW = data;
        else
            this.errorMemoryDumpRW = data;

        // reading errorMemory of both wheels is finished
        if (errorMemoryDumpLW != null && errorMemoryDumpRW != null) {

            // Left Wheel
            M25Wheelchair.getInstance().getLeftWheelData().setErrorMemory(new ArrayList<>());

            int i = 0;
            byte errorCode;
            // The error list was just replaced, so records from an earlier read are dropped. Each
            // record starts at a multiple of BLOCK_SIZE: byte 0 is the error code, bytes 1 and 2
            // the year in little-endian order, and bytes 3 to 6 the month, day, hour and minute.
            while (i < errorMemoryDumpLW.length) {
                errorCode = errorMemoryDumpLW[i];
                if (errorCode != INVALID_ERRORCODE) {
                    int year = errorMemoryDumpLW[i + 2] & BITMASK_FF;
                    // Example: bytes 0x34 at i+1 and 0x12 at i+2 give 0x1234.
                    year = ((year << 8) & BITMASK_FF00) | ((errorMemoryDumpLW[i + 1]) & BITMASK_FF);
                    byte month = errorMemoryDumpLW[i+3];
                    byte day = errorMemoryDumpLW[i + 4];
                    byte hour = errorMemoryDumpLW[i+5];
                    byte minute = errorMemoryDumpLW[i+6];
                    try {
                        // Joda throws on an invalid date, e.g. month 0; such records get the read time instead.
                        WheelError error = new WheelError(errorCode, new MutableDateTime(year, month, day, hour, minute, 0, 0).toDateTime());
                        M25Wheelchair.getInstance().getLeftWheelData().getErrorMemory().add(error);
                    }
                    catch (Exception e) {
                        long errorTimeInMillis = System.currentTimeMillis();
                        WheelError error = new WheelError(errorCode, new MutableDateTime(errorTimeInMillis).toDateTime());
                        M25Wheelchair.getInstance().getLeftWheelData().getErrorMemory().add(error);
                    }
                }
                i += M25DataDictionary.BLOCK_SIZE;
            }

            // Right Wheel
            M25Wheelchair.getInstance().getRightWheelData().setErrorMemory(new ArrayList<>());

            i = 0;
            // Parsed the same way as the left wheel, including the fallback to the current time
            // when the stored date is invalid.
            while (i < errorMemoryDumpRW.length) {
                errorCode = errorMemoryDumpRW[i];
                if (errorCode != INVALID_ERRORCODE) {
                    int year = errorMemoryDumpRW[i + 2] & BITMASK_FF;
                    year = ((year << 8) & BITMASK_FF00) | ((errorMemoryDumpRW[i + 1]) & BITMASK_FF);

                    byte month = errorMemoryDumpRW[i + 3];
                    byte day = errorMemoryDumpRW[i + 4];
                    byte hour = errorMemoryDumpRW[i + 5];
                    byte minute = errorMemoryDumpRW[i + 6];
                    try {
                        WheelError error = new WheelError(errorCode, new MutableDateTime(year, month, day, hour, minute,0 ,0 ).toDateTime());
                        M25Wheelchair.getInstance().getRightWheelData().getErrorMemory().add(error);
                    }
                    catch (Exception e) {
                        long errorTimeInMillis = System.currentTimeMillis();
                        WheelError error = new WheelError(errorCode, new MutableDateTime(errorTimeInMillis).toDateTime());
                        M25Wheelchair.getInstance().getRightWheelData().getErrorMemory().add(error);
                    }
                }
                i += M25DataDictionary.BLOCK_SIZE;
            }

            dismissProgressDialog();

            // The callback runs on the calling thread, while the dialog dismissal has only been
            // queued on the main looper.
            callback.onErrorMemoryReadSuccessful();
            isRunning = false;
        }
    }

    /**
     * Ends the run without calling the callback and shows the toast with the context from the last
     * start call.
     */
    public void readErrorMemoryFailed() {
        dismissProgressDialog();
        isRunning = false;
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = () -> {
            Toast.makeText(mContext, mContext.getString(R.string.readingErrorMemoryFailed), Toast.LENGTH_LONG).show();
        };
        mainHandler.post(myRunnable);
    }

    public void didReadBlockOfErrorMemory(int blockSize, boolean isLeftWheel) {

        if (isLeftWheel)
            readCounterLW = readCounterLW + (double)blockSize;
        else
            readCounterRW = readCounterRW + (double)blockSize;

        // Progress covers both wheels, e.g. totalSize 1000 with 500 bytes read from the left and
        // 250 from the right gives 100 * 750 / 2000 = 37.5 %. The result is clamped to the range 0
        // to 100.
        double percent = 100.0 * (readCounterLW + readCounterRW) / (double)(2*totalSize);
        if (percent > 100.0) percent = 100.0;
        if (percent < 0.0) percent = 0.0;

        final double percentLocal = percent;
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Posted to the same main looper after the runnable that creates the dialog, so it runs
        // after mProgressDialog has been assigned.
        Runnable myRunnable = () -> mProgressDialog.setMessage(String.format(M25Application.getApplication().getString(R.string.readingErrorMemory) + "\n%.1f %%", percentLocal));
        mainHandler.post(myRunnable);
    }

    public boolean isRunning() {
        return isRunning;
    }
}
