package com.zenrilia.service.util;

import java.io.Serializable;

import org.apache.http.NameValuePair;

/**
 * A name and value that can be written to a cache file.
 */
public class SerializableNameValuePair implements NameValuePair, Serializable {

    private static final long serialVersionUID = 1L;

    private final String mName;
    private final String mValue;

    public SerializableNameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
