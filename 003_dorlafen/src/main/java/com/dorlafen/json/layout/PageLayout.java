/*
 * Page settings kept as named fields of a ColumnBinder, exposed through typed getters and setters
 * built on the inherited put and get methods.
 */
package com.dorlafen.json.layout;

public class PageLayout extends ColumnBinder {
    /**
     * 12, 4 and 6 are the java.sql.Types values of VARCHAR, INTEGER and FLOAT, which match the
     * type notes beside them.
     */
    private static FieldSpec[] columns={ new FieldSpec("size", 12, true), // String
                                         new FieldSpec("rotate", 4), // int
                                         new FieldSpec("head", 6), // float
                                         new FieldSpec("foot", 6), new FieldSpec("leftMargin", 6), new FieldSpec("rightMargin", 6),
                                         new FieldSpec("lineHeight", 6) };
    /**
     * Only size and rotate are stored at construction. The float fields stay absent until a setter
     * or a bind stores them.
     */
    public PageLayout() {
        super(columns);
        setSize("A4");
        setRotate(0);
    }

    public void setSize(String size) {
        // A null size is ignored, so the previous size stays, which is "A4" right after
        // construction.
        if(size!=null)
            put("size", size);
    }

    public String getSize() {
        return getString("size", "A4");
    }

    public void setRotate(int rotate) {
        // The int is boxed before put, and the float setters below box their values the same way.
        put("rotate", new Integer(rotate));
    }

    public int getRotate() {
        return getInt("rotate");
    }

    public float getHead() {
        return getFloat("head", 25.4f);
    }

    public void setHead(float head) {
        put("head", new Float(head));
    }

    public float getFoot() {
        return getFloat("foot", 25.4f);
    }

    public void setFoot(float foot) {
        put("foot", new Float(foot));
    }

    public float getLeftMargin() {
        return getFloat("leftMargin", 31.7f);
    }

    public void setLeftMargin(float leftMargin) {
        put("leftMargin", new Float(leftMargin));
    }

    public float getRightMargin() {
        return getFloat("rightMargin", 31.7f);
    }

    public void setRightMargin(float rightMargin) {
        put("rightMargin", new Float(rightMargin));
    }

    public float getLineHeight() {
        return getFloat("lineHeight", 6f);
    }

    public void setLineHeight(float lineHeight) {
        put("lineHeight", new Float(lineHeight));
    }
}
