/*
 * Stand-in for the PkRSS library (com.pkmmte.pkrss), which no registry serves: see PkRSS.java.
 */
package com.pkmmte.pkrss;

/**
 * One RSS item. The date is in milliseconds, 0 when the item has none; the source is its link.
 */
public class Article {
    String title;
    String author;
    String description;
    long date;
    String source;

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public long getDate() {
        return date;
    }

    public String getSource() {
        return source;
    }
}
