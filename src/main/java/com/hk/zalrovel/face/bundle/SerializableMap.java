/*
 * Holds a map from integer ids to names inside a Serializable wrapper, so the whole map can travel
 * as one Intent extra.
 */
package com.hk.zalrovel.face.bundle;

import java.io.Serializable;
import java.util.Map;

/**
 * 标签 id 与名称的映射，经 Intent 传递。
 */
public class SerializableMap implements Serializable {

    private Map<Integer, String> map;

    public Map<Integer, String> getMap() {
        return map;
    }

    public void setMap(Map<Integer, String> map) {
        this.map = map;
    }
}
