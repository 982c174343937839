/*
 * Named, mutable list of URL strings. addUrl appends without checking for duplicates, and getUrls
 * hands out the live list, so changes made through it show in the object.
 */
package com.lorranix.ngplayer.model;

import java.util.ArrayList;
import java.util.List;

public class UrlList {
    private String name;
    private List<String> urls = new ArrayList<String>(2);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void addUrl(String url) {
        urls.add(url);
    }
}
