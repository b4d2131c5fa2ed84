package com.dorlafen.aggregate;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.StringComparer;
import com.dorlafen.json.JsonObject;
import com.dorlafen.json.ListNode;

/** Country code utility for US and Canada. */
class CountryCodes2
{
    /** The index for the United States. */
    protected static final int COUNTRY_US = 0;
    /** The index for Canada. */
    protected static final int COUNTRY_CA = 1;
    /** Same value as {@link #COUNTRY_CA}. */
    protected static final int COUNTRY_CANADA = 1;

    /**
     * Returns the country code integer for the given country name or code.
     * @param country the country name or code.
     * @return 0 for US, 1 for Canada, -1 for unknown.
     */
    protected static int countryCode(String country)
    {
        // Matching ignores case and covers two-letter codes, three-letter codes, English names and
        // Chinese names; anything else, including null, gives -1.
        if (country != null) {
            if ("US".equalsIgnoreCase(country)) return COUNTRY_US;
            else if ("CA".equalsIgnoreCase(country)) return COUNTRY_CA;
            else if (("USA".equalsIgnoreCase(country)) ||
                    ("United States".equalsIgnoreCase(country)) ||
                    ("美国".equalsIgnoreCase(country)))
                return COUNTRY_US;
            else if (("CAN".equalsIgnoreCase(country)) ||
                    ("Canada".equalsIgnoreCase(country)) ||
                    ("加拿大".equalsIgnoreCase(country)))
                return COUNTRY_CA;
        }
        return -1;
    }

    /**
     * Builds lookup indexes from a ListNode of JsonObjects.
     * @param list the source list node containing country-code records.
     * @param attributeNames the attribute names for lookup.
     * @param lastColumn the index of the country column.
     * @param lastListColumn the last column index whose ';'-separated values are used as keys.
     * @param valueIndex the index into attributeNames for the value column.
     * @return an array of ObjectMaps indexed by country code (0=US, 1=Canada).
     */
    protected static ObjectMap[] buildIndexes(ListNode list, String[] attributeNames,
        int lastColumn, int lastListColumn, int valueIndex)
    {
        // One map per known country, at the position of its country code.
        ObjectMap[] indexes = new ObjectMap[2];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = new ObjectMap(list.size()*attributeNames.length,
                true);
        // Walking backwards with putIfAbsent makes the last row win for a duplicate key: a key in
        // rows 3 and 7 keeps row 7's value.
        for (int y = list.size()-1; y >= 0; y--) {
            JsonObject row = (JsonObject)list.get(y);
            String str = row.getString(attributeNames[lastColumn]);
            int code = countryCode(str);
            // Rows whose country is not recognised are skipped.
            if (code >= 0) {
                // the value is the part before the first ';'
                String lastValue = row.getString(attributeNames[valueIndex]);
                int pos = lastValue.indexOf(';');
                // Only the part before the first ';' is stored, so "NY;NJ" becomes "NY"; a leading
                // ';' leaves the string whole.
                if (pos > 0) lastValue = lastValue.substring(0, pos);
                // Every column from 0 through lastListColumn adds keys, and each ';'-separated
                // part is its own key: "10001;10002" adds two keys.
                for (int i = 0; i <= lastListColumn; i++) {
                    String lastValue2 = row.getString(attributeNames[i]);
                    String[] array = StringComparer.split(lastValue2, ';');
                    for (int k = 0; k < array.length; k++) {
                        indexes[code].putIfAbsent(array[k], lastValue);
                    }
                }
            }
        }
        return indexes;
    }

}
