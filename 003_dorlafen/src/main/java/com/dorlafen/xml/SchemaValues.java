/*
 * Parses schema attribute text. parseBoolean treats trimmed "true" or "1" as true and anything
 * else, null included, as false. parseNonNegativeInt gives 1 for null and the trimmed integer
 * otherwise, and throws err:FOAR0002 for negative or unparseable text.
 */
package com.dorlafen.xml;

class SchemaValues {

    public static boolean parseBoolean(String s) throws XmlException {
        if (s == null) {
            return false;
        }
        s = s.trim();
        return s.equals("true") || s.equals("1");
    }

    public static int parseNonNegativeInt(String s) throws XmlException {
        if (s == null) {
            return 1;
        }

        s = s.trim();
        try {
            int ret = Integer.parseInt(s);
            if (ret < 0) {
                throw new XmlException(787202, "err:FOAR0002", "Need a NonNegativeInteger, but met " + s);
            }
            return ret;
        } catch (Exception e){
            throw new XmlException(787202, "err:FOAR0002", e.getMessage());
        }
    }
}
