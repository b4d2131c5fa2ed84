package com.dorlafen.aggregate;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.parser.ParserFactory;

import java.sql.SQLException;

/**
 * Resolves state, zip or country values from the GeoZipList.json rows, keyed by state or zip
 * strings, with one lookup index per country.
 */
public class GeoZipLookup {
     /**
     * The parsed JSON list of state/zip/country rows from classpath resource
     * GeoZipList.json. null if the resource could not be parsed. Populated once
     * at static init via ParserFactory.parseStream.
     */
    private static ListNode geoZipList;

    private static final String[] columnNames = new String[] { "state", "zip", "country" };

    protected static final int STATE_INDEX = 0;
    protected static final int ZIP_INDEX = 1;
    protected static final int COUNTRY_INDEX = 2;

    /**
     * One slot per column, filled on first lookup; each slot holds one map per country, indexed by
     * CountryCodes2 country code.
     */
    private static ObjectMap[][] lookupCache = new ObjectMap[columnNames.length][];

    protected static int columnIndex(String columnName)
    {
        int ci = -1;
        if (columnName != null)
        	ci = ArrayUtils.indexOf(columnNames,columnName, true);
        // A null or unmatched column name falls back to the zip column, so columnIndex("city")
        // returns 1.
        return (ci < 0) ? ZIP_INDEX : ci;
    }

    /**
     * Returns the value of the given column for a state or zip key. The lookup
     * indexes for the column are built lazily. Zip keys longer than two
     * characters are normalized first.
     *
     * @param zip
     *            the lookup key (may be normalized if needed)
     * @param columnIndex
     *            the column whose value is returned
     * @param country
     *            the country code or name; if unknown, all countries are searched
     * @return the mapped value, or null if not found
     */
    protected static synchronized String lookupValue(String zip,int columnIndex, String country) {
        // Initialize cache if needed
    	 if (lookupCache[columnIndex] == null) {
             // The second null check below keeps two threads from both building the same column's
             // index.
             synchronized (geoZipList) {
                 if (lookupCache[columnIndex] == null) {
                	 // Columns 0 through ZIP_INDEX become keys, so both state and zip strings
                	 // resolve to the chosen column's value.
                	 lookupCache[columnIndex] = CountryCodes2.buildIndexes(geoZipList,columnNames, (int)COUNTRY_INDEX, (int)ZIP_INDEX, columnIndex);
                 }
             }
         }
        // Only zip-column lookups with keys longer than two characters are normalized; a null
        // result from normalizing means no match.
        if (zip.length() > 2 && columnIndex==ZIP_INDEX) {
        	zip = TextUtils.normalizeZip(zip, 2, country);
        	if (zip == null) return null;
        }
        
        int ci = CountryCodes2.countryCode(country);
        
        String s = null;
        // With an unknown country, the maps are searched in country-code order and the first hit
        // wins; null when none match.
        if (ci < 0) {
        	for(int i = 0; i < lookupCache[columnIndex].length;i++) {
        		s = (String)lookupCache[columnIndex][i].getValue(zip);
        		 if (s != null) {
                     		return s;
        		 }
        	}
             return s;
        }
        
        s = (String)lookupCache[columnIndex][ci].getValue(zip);
        return s;
    }

    /**
     * Unknown column names map to the zip column here too, so dataType("foo") returns 255.
     */
    protected static final int dataType(String columnName) throws SQLException {
        int i = columnIndex(columnName);
        switch (i) {
            case ZIP_INDEX:
                return 255;
            case COUNTRY_INDEX:
                return 2;
            default:
                return 2;
        }
    }

    static Class map4ZipListClass;

    static {
        try {
            geoZipList = (ListNode) ParserFactory.parseStream(((map4ZipListClass != null) ? map4ZipListClass
                    : (map4ZipListClass = loadClass("com.dorlafen.math.Map4ZipList")))
                            .getClassLoader().getResourceAsStream("com/dorlafen/xml/GeoZipList.json"), false, true);
        } catch (Exception e) {
            // A load failure is only printed; geoZipList then stays null.
            System.err.println(e);
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The rethrown Error is not caught by catch (Exception) in the static block, so class
            // initialization fails.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
