package com.arcsoft.face;

/**
 * Stand-in for the vendor's native face engine (not available here): the similarity of two
 * features, 0 to 1.
 */
public class FaceSimilar {
    private float score;

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
