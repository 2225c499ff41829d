package com.hk.zalrovel.face.faceserver;

/**
 * A match from the face library: the feature file's name, its similarity, and the member's name
 * and type (1 student, 2 staff, -1 unknown) as the screen fills them in.
 */
public class CompareResult {
    private String fileName;
    private float similar;
    private String name;
    private int type = -1;

    public CompareResult(String fileName, float similar) {
        this.fileName = fileName;
        this.similar = similar;
    }

    public String getFileName() {
        return fileName;
    }

    public float getSimilar() {
        return similar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
