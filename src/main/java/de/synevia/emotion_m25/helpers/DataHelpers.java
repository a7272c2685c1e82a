/*
 * Static helpers that turn bytes, chars and integers into hex text and back, hash strings to hex
 * digests, format durations and rounded numbers, escape a few characters for HTML, and read or
 * write files. They keep no state between calls. byteArrayToMacString reshapes the exact output of
 * byteArrayToHexString. Both public md5 methods share one private digest routine that differs only
 * in zero padding.
 */
package de.synevia.emotion_m25.helpers;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;

/**
 * Class which contains useful helper functions regarding different data types
 *
 */

public class DataHelpers {
    private static final int BITMASK_0F = 0x0F;
    private static final int BITMASK_F0 = 0xF0;
    private static final int BITMASK_FF = 0xFF;
    private static final int BITMASK_FF00 = 0xFF00;

    public static String byteToHexString(byte myByte)
    {
        // The mask widens the signed byte to 0..255, so (byte) -1 prints as "0xff " with its
        // trailing space.
        return String.format("0x%02x ", (myByte&BITMASK_FF));
    }

    /**
     * Each byte becomes "0x", two lowercase digits and a space, so {0x0A, 0xFF} gives "0x0a 0xff
     * ". An empty array gives an empty string.
     */
    public static String byteArrayToHexString(byte[] data)
    {
        StringBuilder sb = new StringBuilder();

        /* Formatting for each byte */
        int byteElementCounter = 0;

        for(byte currentByte : data)
        {
            sb.append(String.format("0x%02x ", (currentByte&BITMASK_FF)));

            byteElementCounter++;

            if(byteElementCounter==35)
            {
                byteElementCounter = 0;
            }
        }
        return sb.toString();
    }

    /**
     * The delimiter follows every byte, the last one too: {0x0A, 0xFF} with false and ":" gives
     * "0a:ff:". It is pasted into the format string, so a '%' in it is read as a format specifier.
     */
    public static String byteArrayToHexString(byte[] data, boolean prepend0x, String delimiter)
    {
        StringBuilder sb = new StringBuilder();

        /* Formatting for each byte */
        int byteElementCounter = 0;

        for(byte currentByte : data)
        {
            if(prepend0x) sb.append(String.format("0x%02x" + delimiter, (currentByte&BITMASK_FF)));
            else sb.append(String.format("%02x" + delimiter, (currentByte&BITMASK_FF)));

            byteElementCounter++;

            if(byteElementCounter==35)
            {
                byteElementCounter = 0;
            }
        }
        return sb.toString();
    }

    /**
     * Parses digit pairs, high nibble first, so "0aFF" gives {0x0A, (byte) 0xFF}. An odd length
     * throws StringIndexOutOfBoundsException at charAt(i+1). A non-hex character contributes the
     * -1 from Character.digit without any check.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * For {0x00, 0x1A}, "0x00 0x1a " becomes "0x00:1a " after the first replace, "00:1a " once the
     * remaining prefix is dropped, and "00:1a" once spaces are removed. Replacing "0x" first would
     * remove the separators the first step relies on.
     */
    public static String byteArrayToMacString(byte[] macBytes)
    {
        String mac = byteArrayToHexString(macBytes);
        mac = mac.replace(" 0x", ":");
        mac = mac.replace("0x", "");
        mac = mac.replace(" ", "");
        return mac;
    }

    /**
     * Calculates the distance between two locations.
     * @returns Distance in Meters
     */
    public static float distanceBetweenLocations(Location location1, Location location2)
    {
        float nDistanceM;

        // Element 0 receives the distance. Elements 1 and 2 receive the initial and final
        // bearings, which are ignored.
        float[] distances = new float[3];
        Location.distanceBetween(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude(), distances);

        nDistanceM = distances[0];

        return nDistanceM;
    }

    /**
     * Reads big-endian 16-bit words and prints each as " 0x" plus four digits and ", ", with a
     * newline after every 15th, so {0x12, 0x34} ends as " 0x1234". The length must be even and at
     * least two, or data[i+1] or the final deletes throw.
     */
    public static String byteArrayToWordHexString(byte[] data)
    {
        StringBuilder sb = new StringBuilder();

        /* Formatting for each byte */
        int byteElementCounter = 0;

        char currentChar;
        String hexAsString;

        for(int i=0;i<data.length;i+=2)
        {
            currentChar = (char) (((data[i] & BITMASK_FF) << 8) | (data[i+1] & BITMASK_FF));

            hexAsString = String.format(" 0x%04x, ", (currentChar&0xFFFF));
            sb.append(hexAsString);

            byteElementCounter++;

            if(byteElementCounter==15)
            {
                byteElementCounter = 0;
                sb.append("\n");
            }
        }

        // Removes the final character, a space or a newline. The second delete then removes the
        // last comma.
        sb.deleteCharAt(sb.length()-1);
        sb.deleteCharAt(sb.lastIndexOf(","));

        return sb.toString();
    }

    /**
     * A non-lenient calendar with an out-of-range field makes getTimeInMillis throw
     * IllegalArgumentException. The current system time is then returned, and the caller cannot
     * tell it from a valid result.
     */
    public static long dateToTimestamp(GregorianCalendar referenceDate)
    {
        long currentTimstamp;

        try
        {
            currentTimstamp = referenceDate.getTimeInMillis();
        }
        catch(IllegalArgumentException ex)
        {
            currentTimstamp = System.currentTimeMillis();
        }

        return currentTimstamp;
    }

    /**
     * Uses the same layout as byteArrayToWordHexString with one char per entry, so 'A' prints as "
     * 0x0041". An empty array throws at the first delete.
     */
    public static String charArrayToHexString(char[] data)
    {
        StringBuilder sb = new StringBuilder();

        /* Formatting for each byte */
        int byteElementCounter = 0;

        for(char currentChar : data)
        {
            sb.append(String.format(" 0x%04x, ", (currentChar&0xFFFF)));

            byteElementCounter++;

            if(byteElementCounter==15)
            {
                byteElementCounter = 0;
                sb.append("\n");
            }
        }

        sb.deleteCharAt(sb.length()-1);
        sb.deleteCharAt(sb.lastIndexOf(","));

        return sb.toString();
    }

    /**
     * The context is not used. Writes through the platform default charset. The stream is closed
     * even if write throws.
     */
    public static void writeToFile(Context context, String folder, String fileName, String data, boolean append) {
        try {

            File dir = new File (folder);

            if(!dir.exists())
            {
                dir.mkdirs();
            }

            File file = new File(folder, fileName);
            FileOutputStream outputStream = new FileOutputStream(file, append);
            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
                outputStreamWriter.close();
            } finally {
                outputStream.close();
            }
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Writes the bytes without conversion, and append false truncates an existing file.
     * IOExceptions, such as a failed open, are only logged and never reach the caller.
     */
    public static void writeToFile(Context context, String folder, String fileName, byte[] data, boolean append) {
        try {
            File dir = new File(folder);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(folder, fileName);

            final FileOutputStream fileOutputStream = new FileOutputStream(file, append);
            try {
                fileOutputStream.write(data);
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Splits the value big-endian: i = 0 takes the bits at offset 24, so 0x01020304 gives {1, 2,
     * 3, 4} and -1 gives four 0xFF bytes. A null argument throws NullPointerException on unboxing.
     */
    public static byte[] integerToByteArray(Integer nValue)
    {
        byte[] byteArray = new byte[4];

        for(int i=0;i<4;i++)
        {

            int offset = (byteArray.length - 1 - i) * 8;
            byteArray[i] = (byte) ((nValue >> offset) & BITMASK_FF);
        }

        return byteArray;
    }

    public static String[] concatStringArrays(String[] a, String[] b)
    {
        int aLen = a.length;
        int bLen = b.length;
        String[] c= new String[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    public static String makeHtmlCompatible(String myString)
    {
        // Ampersands go first, because escaping them later would also turn the "&" of each entity
        // added below into "&amp;". For example, "Ä & ü" becomes "&Auml; &amp; &uuml;".
        myString = myString.replace("&", "&amp;");

        myString = myString.replace("ä", "&auml;");
        myString = myString.replace("Ä", "&Auml;");
        myString = myString.replace("ü", "&uuml;");
        myString = myString.replace("Ü", "&Uuml;");

        myString = myString.replace("ö", "&ouml;");
        myString = myString.replace("Ö", "&Ouml;");

        myString = myString.replace("ß", "&szlig;");

        myString = myString.replace("€", "&euro;");

        return myString;
    }

    /**
     * round(3.14159, 2) scales to 314.159, Math.round gives 314, and dividing by 100 returns 3.14.
     * Halves round toward positive infinity.
     */
    public static double round(double value, int places) {
        int multiplicator = (int) Math.pow(10.0, (double) places);
        return ((double)Math.round(value*(double)multiplicator))/(double)multiplicator;
    }

    /**
     * nTime is in seconds. 3725 gives 5 seconds and 62 minutes, hence 2 minutes and 1 hour,
     * printed as "01:02:05 h". Hours do not wrap at 24, so 90000 gives "25:00:00 h".
     */
    public static String formatHHMMSS(long nTime)
    {
        long secs = nTime % 60;
        long minutes = (nTime - secs) / 60;
        long minutesInHour = minutes % 60;
        long hours = (minutes - minutesInHour) / 60;

        return String.format("%02d:%02d:%02d h", hours, minutesInHour, secs);
    }

    /**
     * Hashes the default-charset bytes of text into 128 lowercase hex characters. If SHA-512 is
     * unavailable, it prints the stack trace and returns an empty string.
     */
    public static String sha512(String text)
    {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-512");

            sha.update(text.getBytes());
            byte[] digest_bytes = sha.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest_bytes.length; i++) {
                sb.append(String.format("%02x", digest_bytes[i] & BITMASK_FF));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Creates an md5 hex string without leading zeros for each byte.
     * @param md5 the text to hash
     * @return  The md5 string
     */
    public static String md5(String md5)
    {
        return md5(md5, false);
    }

    /**
     * Creates a 32char md5 string with any leading zeros as provided by String::format("%02x",...)
     * @param md5 the text to hash
     * @return  The md5 string
     */
    public static String md5WithZeros(String md5)
    {
        return md5(md5, true);
    }

    /**
     * With adept false, Integer.toHexString drops a byte's leading zero, so 0x0A becomes "a" and
     * the string can be shorter than 32 characters. With adept true, every byte is padded to two
     * digits.
     */
    private static String md5(String md5, boolean adept)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(md5.getBytes());
            byte[] byteData = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                if (adept)
                    hexString.append(String.format("%02x", byteData[i]&BITMASK_FF));
                else
                    hexString.append(Integer.toHexString(byteData[i]&BITMASK_FF));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writing only the bytes just read keeps a short last chunk from repeating stale buffer data.
     * Neither stream is flushed or closed here, so the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    public static String getStringFromFile(String filePath) throws Exception
    {
        File fl = new File(filePath);
        // The stream is closed even if reading throws.
        FileInputStream fin = new FileInputStream(fl);
        String ret;
        try {
            ret = convertStreamToString(fin);
        } finally {
            //Make sure you close all streams.
            fin.close();
        }
        return ret;
    }

    /**
     * Decodes with the platform default charset and appends "\n" to every line, so "\r\n" becomes
     * "\n" and an unterminated last line gains one. Closing the reader also closes is.
     */
    public static String convertStreamToString(InputStream is) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}
