/*
 * Reads vendor rows from the "vendors" table of the ServiceDatabaseHelper database and turns each
 * row into a Vendor holding contact data and a map position. The three static loaders share one
 * column list and the same row-to-object mapping. The German loader filters on region 'DE' and the
 * foreign loader on every other region, and both may narrow the result to a latitude/longitude box
 * and cap it at MAX_MARKERS rows. getCompanyName and getAddress join the stored parts into display
 * strings, and compareTo orders vendors by the first word of their state text.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class Vendor implements Comparable {

    private int mId;
    private String mSalutation;
    private String mName;
    private String mCity;
    private String mStreet;
    private String mZip;
    private String mState;
    private String mRegion;
    private String mPhone;
    private String mFax;
    private String mEmail;
    private String mUrl;
    private LatLng mLocation;

    private static final int E6 = 1000000;
    /**
     * Kept as a String because SQLiteDatabase.query takes its LIMIT argument as text; each loader
     * query returns at most 200 rows.
     */
    private static final String MAX_MARKERS = "200";

    /**
     * The cursor is read by position, so the getXxx(index) calls in the loaders depend on this
     * order: 2 is name, 3 displayname, 7 state_de, 11 region, 16 lat and 17 lon; indexes 8 to 10
     * are fetched but never read.
     */
    private static final String[] COLUMNS = {"_id", "salutation", "name", "displayname", "city", "street", "zip",
            "state_de", "state_en", "state_fr", "state_nl", "region",
            "phone", "fax", "email", "url", "lat", "lon"};

    /**
     * Loads all german vendors in a given geographical area (limited to MAX_MARKERS)
     * @param bounds geographical area; if null, german vendors are loaded regardless of location
     * @param context application context
     * @return list of vendor objects
     */
    public static ArrayList<Vendor> loadGermanVendorsInArea(LatLngBounds bounds, Context context) {
        ArrayList<Vendor> vendorList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db;
        try {
            ServiceDatabaseHelper helper = ServiceDatabaseHelper.getInstance(context);
            db = helper.getReadableDatabase();
            if (bounds != null) {
                // Locale.ROOT makes %f print a dot as decimal separator, so under a German default
                // locale the SQL still reads e.g. 48.000000 instead of 48,000000; the box runs
                // from the southwest corner values up to the northeast corner values.
                String whereClause = String.format(Locale.ROOT, "(lat BETWEEN %f AND %f) AND (lon BETWEEN %f AND %f) AND region = 'DE'", (float) bounds.southwest.latitude, (float) bounds.northeast.latitude, (float) bounds.southwest.longitude, (float) bounds.northeast.longitude);
                c = db.query("vendors", COLUMNS, whereClause, null, null, null, null, MAX_MARKERS);
            } else {
                String whereClause = "region = 'DE'";
                c = db.query("vendors", COLUMNS, whereClause, null, null, null, null, MAX_MARKERS);
            }
            if (c != null) {
                // moveToFirst is false for an empty result, so no vendor is built and the list
                // stays empty.
                if (c.moveToFirst()) {
                    do {
                        Vendor vendor = new Vendor();
                        vendor.setId(c.getInt(0));
                        vendor.setSalutation(c.getString(1));
                        // A non-empty displayname (index 3) wins over the plain name (index 2);
                        // with displayname "" the name column is used.
                        if (!c.getString(3).equals(""))
                            vendor.setName(c.getString(3));
                        else
                            vendor.setName(c.getString(2));
                        vendor.setCity(c.getString(4));
                        vendor.setStreet(c.getString(5));
                        vendor.setZip(c.getString(6));
                        // Only the German state column (index 7) is stored as the state, and
                        // compareTo sorts on it.
                        vendor.setState(c.getString(7));
                        vendor.setRegion(c.getString(11));
                        vendor.setPhone(c.getString(12));
                        vendor.setFax(c.getString(13));
                        vendor.setEmail(c.getString(14));
                        vendor.setUrl(c.getString(15));
                        vendor.setLocation(new LatLng(c.getDouble(16), c.getDouble(17)));
                        // Rows whose coordinates are exactly 0,0 are dropped after the LIMIT was
                        // applied, so the list can hold fewer than 200 vendors even when the table
                        // has more in the area.
                        if(!vendor.getLocation().equals(new LatLng(0, 0))) vendorList.add(vendor);
                    } while (c.moveToNext());
                    c.close();
                }
            }

            db.close();
        } catch (Exception e) {
            // Any failure is only logged; vendors already added stay in the returned list, which
            // is empty if the query itself failed.
            e.printStackTrace();
        } finally {
            // Also closes the cursor when mapping a row threw before the close after the loop.
            if (c != null) c.close();
        }
        return vendorList;
    }

    /**
     * Loads all vendors outside Germany in a specific area specified in bounds
     * @param bounds to specify the geographical area (limited to MAX_MARKERS)
     * @param context application context
     * @return list with out of country vendors
     */
    public static ArrayList<Vendor> loadForeignVendorsInArea(LatLngBounds bounds, Context context) {
        ArrayList<Vendor> vendorList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db;
        try {
            ServiceDatabaseHelper helper = ServiceDatabaseHelper.getInstance(context);
            db = helper.getReadableDatabase();
            if (bounds != null) {
                String whereClause = String.format(Locale.ROOT, "(lat BETWEEN %f AND %f) AND (lon BETWEEN %f AND %f)", (float) bounds.southwest.latitude, (float) bounds.northeast.latitude, (float) bounds.southwest.longitude, (float) bounds.northeast.longitude);
                whereClause = whereClause.concat(" AND region != \"DE\"");
                c = db.query("vendors", COLUMNS, whereClause, null, null, null, null, MAX_MARKERS);
            } else {
                String whereClause = "region != \"DE\"";
                // Without bounds the rows come ordered by region, up to 200; with bounds no order
                // is requested.
                c = db.query("vendors", COLUMNS, whereClause, null, null, null, "region", MAX_MARKERS);
            }
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Vendor vendor = new Vendor();
                        vendor.setId(c.getInt(0));
                        vendor.setSalutation(c.getString(1));
                        if (!c.getString(3).equals(""))
                            vendor.setName(c.getString(3));
                        else
                            vendor.setName(c.getString(2));
                        vendor.setCity(c.getString(4));
                        vendor.setStreet(c.getString(5));
                        vendor.setZip(c.getString(6));
                        vendor.setState(c.getString(7));
                        vendor.setRegion(c.getString(11));
                        vendor.setPhone(c.getString(12));
                        vendor.setFax(c.getString(13));
                        vendor.setEmail(c.getString(14));
                        vendor.setUrl(c.getString(15));
                        vendor.setLocation(new LatLng(c.getDouble(16), c.getDouble(17)));
                        // Unlike the German loader, foreign rows at 0,0 are kept.
                        vendorList.add(vendor);
                    } while (c.moveToNext());
                    c.close();
                }
            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return vendorList;
    }

    /**
     * Fetches a vendor in the ServiceDatabaseHelper based on its id
     * @param vendor_id the id of the vendor to fetch
     * @param context application context
     * @return the vendor object, or null if none was found
     */
    public static Vendor getVendorById(int vendor_id, Context context) {
        SQLiteDatabase db;
        Cursor c = null;
        Vendor vendor = null;
        try {
            ServiceDatabaseHelper helper = ServiceDatabaseHelper.getInstance(context);
            db = helper.getReadableDatabase();
            // The id is bound as a selection argument rather than formatted into the SQL; only the
            // first matching row is mapped.
            c = db.query("vendors", COLUMNS, "_id = ?", new String[]{String.valueOf(vendor_id)}, null, null, null, null);
            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        vendor = new Vendor();
                        vendor.setId(c.getInt(0));
                        vendor.setSalutation(c.getString(1));
                        if (!c.getString(3).equals(""))
                            vendor.setName(c.getString(3));
                        else
                            vendor.setName(c.getString(2));
                        vendor.setCity(c.getString(4));
                        vendor.setStreet(c.getString(5));
                        vendor.setZip(c.getString(6));
                        vendor.setState(c.getString(7));
                        vendor.setRegion(c.getString(11));
                        vendor.setPhone(c.getString(12));
                        vendor.setFax(c.getString(13));
                        vendor.setEmail(c.getString(14));
                        vendor.setUrl(c.getString(15));
                        vendor.setLocation(new LatLng(c.getDouble(16), c.getDouble(17)));
                        c.close();
                    }
                }
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when no row matched or when opening or reading the database threw.
        return vendor;
    }
    
    /**
     * Joins salutation and name with one space, skipping empty parts: "Firma" and "Muster" give
     * "Firma Muster", a missing salutation gives just "Muster", and both missing give "".
     */
    public String getCompanyName() {
        String result = "";
        if (!TextUtils.isEmpty(mSalutation)) {
            result += mSalutation + " ";
        }
        if (!TextUtils.isEmpty(mName)) {
            result += mName;
        }
        return result;
    }

    /**
     * Builds "street, zip city", dropping empty parts: "Hauptstr. 1", "12345" and "Berlin" give
     * "Hauptstr. 1, 12345 Berlin"; without a city the result keeps the trailing space, "Hauptstr.
     * 1, 12345 ".
     */
    public String getAddress() {
        String result = "";
        if (!TextUtils.isEmpty(mStreet)) {
            result += mStreet + ", ";
        }
        if (!TextUtils.isEmpty(mZip)) {
            result += mZip + " ";
        }
        if (!TextUtils.isEmpty(mCity)) {
            result += mCity;
        }
        return result;
    }
    
    public String getSalutation() {
        return mSalutation;
    }

    public void setSalutation(String salutation) {
        this.mSalutation = salutation;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        this.mStreet = street;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        this.mZip = zip;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        this.mRegion = region;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }
    
    /**
     * Null and "" both count as no phone number; hasEmail and hasUrl follow the same rule.
     */
    public boolean hasPhone() {
        return !TextUtils.isEmpty(mPhone);
    }

    public String getFax() {
        return mFax;
    }

    public void setFax(String fax) {
        this.mFax = fax;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(mEmail);
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(mUrl);
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public void setLocation(LatLng location) {
        this.mLocation = location;
    }
    
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    /**
     * Casts the argument to Vendor, and both states must be non-null; "Baden Württemberg" is
     * compared as "Baden".
     */
    @Override
    public int compareTo(Object object) {
        // Only compares the first word of the state, e.g. "Bayern".
        String stateOb1 = getState().split(" ")[0];
        String stateOb2 = ((Vendor) object).getState().split(" ")[0];
        // The collator follows the device's default locale; SECONDARY strength ignores case but
        // not accents, so "bayern" equals "Bayern" while "Baden" and "Bäden" differ.
        Collator ger_coll = Collator.getInstance(Locale.getDefault());
        ger_coll.setStrength(Collator.SECONDARY);
        return ger_coll.compare(stateOb1, stateOb2);
    }
}
