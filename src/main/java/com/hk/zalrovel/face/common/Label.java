/*
 * Plain bean for one tag, with a numeric id, a display name and an integer type flag, read and
 * written only through getters and setters.
 */
package com.hk.zalrovel.face.common;

/**
 * 标签。type 1 表示已选中。
 */
public class Label {

    private int id;
    private String tagName;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
