/*
 * Collects query parameters as one flat list of alternating keys and values. For example,
 * add("a","1").add("b","2") gives ["a","1","b","2"], and duplicate keys are kept in order.
 */
package com.sina.radio.util;

import java.util.ArrayList;

public final class QueryParamsBuilder {

    private ArrayList<String> params = new ArrayList<String>();

    public QueryParamsBuilder() {
        super();
    }

    public QueryParamsBuilder add(String key, String value) {
        params.add(key);
        params.add(value);
        return this;
    }

    public String[] getParams() {
        return params.toArray(new String[0]);
    }
}
