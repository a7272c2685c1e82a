/*
 * Loads a table of memory block descriptions from the JSON asset m25_data_dict_sw16.json and looks
 * entries up by block ID. The table is parsed once, on the first getInstance call, through the
 * application context, so the application object must already exist at that point. Each entry
 * gives a block's size and, for array blocks, the element count and element size. The error memory
 * reader takes these values for the error data block.
 */
package de.synevia.emotion_m25.parameters;

import com.google.gson.Gson;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.helpers.AssetHelper;

public class M25DataDictionary {

    public static final short BLOCK_ID_ERROR_DATA_MEMORY_POINTER = 0x004D;
    public static final short BLOCK_ID_ERROR_DATA_MEMORY = 0x008B;
    public static final short BLOCK_ID_APP_INFO = 0x0050;
    public static final short BLOCK_ID_SERIAL_NO = 6;
    public static final short BLOCK_ID_UPDATE_ALLOWED = 48;  // 0x0030
    public static final short BLOCK_ID_DUODRIVE = (short) 0x0091;

    public static final short BLOCK_ID_SECTOR_B = 0x008A;
    public static final short BLOCK_ID_SECTOR_C = 0x0089;
    public static final short BLOCK_ID_SECTOR_D = 0x0088;
    public static final short BLOCK_ID_SECTOR_E = 0x0087;
    public static final short BLOCK_ID_SECTOR_F = 0x0086;
    public static final short BLOCK_ID_SECTOR_G = 0x0085;
    public static final short BLOCK_ID_SECTOR_H = 0x0084;

    /**
     * Stride in bytes between records when the error memory dump is parsed.
     */
    public static final int BLOCK_SIZE = 256;

    private M25MemoryDataStructure[] structures;
    private static M25DataDictionary mInstance = null;

    private M25DataDictionary() {
        String jsonData = null;
        Gson gson;
        AssetHelper assetHelper = new AssetHelper(M25Application.getApplication().getApplicationContext());
        jsonData = assetHelper.readTextFile("m25_data_dict_sw16.json");
        gson = new Gson();
        structures = gson.fromJson(jsonData, M25MemoryDataStructure[].class);
    }

    public static M25DataDictionary getInstance() {
        if (mInstance == null) {
            mInstance = new M25DataDictionary();
        }
        return mInstance;
    }

    /**
     * A linear scan that returns the first entry with a matching ID, or null if none matches. A
     * caller that chains a getter on the result fails on an unknown ID.
     */
    public M25MemoryDataStructure getStructureByID(short blockId) {
        for (M25MemoryDataStructure s: structures) {
            if (s.getBlockId() == blockId)
                return s;
        }
        return null;
    }


    /**
     * Gson fills these private fields by reflection, matching JSON keys to field names, so
     * renaming a field stops that key from loading.
     */
    public static class M25MemoryDataStructure {
        private short blockId;
        private long size;
        private boolean array;
        private int elementsize;
        private int elements;

        private String structureName;
        private String description;

        public short getBlockId() {
            return blockId;
        }

        public long getSize() {
            return size;
        }

        public String getStructureName() {
            return structureName;
        }

        public String getDescription() {
            return description;
        }

        public boolean isArray() {
            return array;
        }

        public int getElements() {
            return elements;
        }

        public int getElementsize() {
            return elementsize;
        }
    }

}
