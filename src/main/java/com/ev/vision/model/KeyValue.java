/*
 * Mutable pair holding one string key and its string value.
 */
package com.ev.vision.model;

/**
 * key value
 */
public final class KeyValue {
    public String key;
    public String value;
}
