/*
 * Splits one raw firmware image into seven consecutive slices of 32 KiB each, held as sectors H
 * down to B, and keeps the update metadata given at construction. setRawBytes must succeed before
 * the sector getters return anything but null. A rejected image leaves earlier slices untouched.
 */
package de.synevia.emotion_m25.firmwareupdate;

import org.apache.commons.lang3.ArrayUtils;

public class M25FirmwareUpdate {

    private byte[] sectorH;
    private byte[] sectorG;
    private byte[] sectorF;
    private byte[] sectorE;
    private byte[] sectorD;
    private byte[] sectorC;
    private byte[] sectorB;

    /**
     * 32768 bytes per sector.
     */
    private static final int SECTOR_SIZE = 32*1024;
    private static final int N_SECTORS = 7;

    private UpdateInfo updateInfo;

    public M25FirmwareUpdate(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    public boolean setRawBytes(byte[] rawBytes) {
        boolean ret = false;

        // Integer division makes this need at least six full sectors: 6 * 32768 = 196608 bytes.
        // For example, a 200000-byte image passes and gives sector B the last 3392 bytes, while a
        // 196607-byte image returns false.
        if( (rawBytes.length / SECTOR_SIZE ) >= (N_SECTORS-1)) {
            // the last sector (B) may be shorter than a full sector
            sectorH = ArrayUtils.subarray(rawBytes, 0, SECTOR_SIZE);
            sectorG = ArrayUtils.subarray(rawBytes, SECTOR_SIZE , 2*SECTOR_SIZE);
            sectorF = ArrayUtils.subarray(rawBytes, 2*SECTOR_SIZE , 3*SECTOR_SIZE);
            sectorE = ArrayUtils.subarray(rawBytes, 3 * SECTOR_SIZE , 4 * SECTOR_SIZE);
            sectorD = ArrayUtils.subarray(rawBytes, 4 * SECTOR_SIZE , 5 * SECTOR_SIZE);
            sectorC = ArrayUtils.subarray(rawBytes, 5 * SECTOR_SIZE , 6 * SECTOR_SIZE);
            // Math.min caps the image at seven sectors, so bytes past 229376 are dropped. An image
            // of exactly 196608 bytes gives an empty sector B.
            sectorB = ArrayUtils.subarray(rawBytes, 6 * SECTOR_SIZE , Math.min(rawBytes.length, 7 * SECTOR_SIZE) );

            ret = true;
        }
        return ret;
    }

    public byte[] getSectorH() {
        return sectorH;
    }

    public byte[] getSectorG() {
        return sectorG;
    }

    public byte[] getSectorF() {
        return sectorF;
    }

    public byte[] getSectorE() {
        return sectorE;
    }

    public byte[] getSectorD() {
        return sectorD;
    }

    public byte[] getSectorC() {
        return sectorC;
    }

    public byte[] getSectorB() {
        return sectorB;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

}
