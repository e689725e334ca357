/*
 * Models a label with a name, a color string, a sort order, a visibility flag and a usage count.
 * It is built directly or from a cursor row. The constructors chain down to the four-argument one,
 * which sets defaults and then applies the setters. The cursor constructor then overwrites the id.
 * Only id, name and color string decide equality and hashing.
 */
package app.model;

import android.database.Cursor;

import java.util.Objects;

public class LabelItem {
    /**
     * This int holds the label id: setId and getId write and read it, and it stays -1 until a
     * database id is set.
     */
    private int color;
    // color as a hex string, e.g. "#F44336"
    private String color2;
    private String name;
    // help sort labels
    private int sortId;
    // 1 = show, 0 = hide
    private int visible;
    // usage count
    private int count;

    public LabelItem() {
        this("");
    }

    public LabelItem(Cursor cursor) {
        this(
                cursor.getString(cursor.getColumnIndex("lbl_name")),
                cursor.getString(cursor.getColumnIndex("lbl_color")),
                cursor.getInt(cursor.getColumnIndex("lbl_sortId")),
                cursor.getInt(cursor.getColumnIndex("lbl_show"))
        );
        // The id comes from "_id" and is set after delegation, because no constructor takes an id.
        setId(cursor.getInt(cursor.getColumnIndex("_id")));
    }

    public LabelItem(String name) {
        this(name, "#F44336");
    }

    public LabelItem(String name, String color) {
        this(name, color, 0, 1);
    }

    public LabelItem(String name, String color, int sortId, int visible) {
        this.color = -1;
        this.count = 0;
        this.visible = 1;
        this.name = "";
        this.color2 = "";
        this.sortId = 0;
        // -1 marks a label that has no database id yet.
        setId(-1);
        setName(name);
        setColor(color);
        setSortId(sortId);
        setShow(visible);
    }

    public String getColor() {
        return color2;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public int getShow() {
        return visible;
    }

    public int getSortId() {
        return sortId;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            LabelItem other = (LabelItem) o;
            // Sort id, visibility and count are left out, so two labels that differ only in these
            // compare equal; hashCode hashes the same three fields to stay consistent.
            return this.color == other.color && Objects.equals(this.name, other.name) && Objects.equals(this.color2, other.color2);
        } else {
            return false;
        }
    }

    public int getId() {
        return this.color;
    }

    public void setColor(String color) {
        this.color2 = color;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int hashCode() {
        return Objects.hash(this.color, this.name, this.color2);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShow(int visible) {
        this.visible = visible;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public void setId(int id) {
        this.color = id;
    }

}
