package com.ralnora.lockmeout.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Named list of website URL or keyword strings. Both constructors and the setter copy the incoming
 * list. The getter returns the internal list itself, so callers' changes apply directly. Equality
 * and hashing use the name only.
 */
public class WebsiteList {
    private String name;
    private List<String> listURLs;

    public WebsiteList(WebsiteList original) {
        this.name = original.getName();
        this.listURLs = new ArrayList<>(original.getListURLsAndKeywords());
    }

    public WebsiteList(String name, List<String> list) {
        this.name = name;
        this.listURLs = new ArrayList<>(list);
    }

    @Override
    public boolean equals(Object obj) {
        // Two lists with the same name but different entries are equal, consistent with hashCode.
        return obj == this || (obj instanceof WebsiteList && this.getName().equals(((WebsiteList) obj).getName()));
    }

    public List<String> getListURLsAndKeywords() {
        return listURLs;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    public void setListURLsAndKeywords(List<String> listURLsAndKeywords) {
        this.listURLs = new ArrayList<>(listURLsAndKeywords);
    }

    public void setName(String name) {
        this.name = name;
    }
}
