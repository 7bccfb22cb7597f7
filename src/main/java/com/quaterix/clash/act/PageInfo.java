/*
 * A mutable cursor: requests read getPage, nextPage advances it with no upper bound, and reset
 * starts over.
 */
package com.quaterix.clash.act;

/**
 * Page cursor for paged lists; pages are numbered from 1. Java so that Kotlin accepts both
 * isFirstPage and isFirstPage().
 */
public class PageInfo {

    private static final int FIRST_PAGE = 1;

    private int page = FIRST_PAGE;

    public int getPage() {
        return page;
    }

    public boolean isFirstPage() {
        return page == FIRST_PAGE;
    }

    public void reset() {
        page = FIRST_PAGE;
    }

    public void nextPage() {
        page++;
    }
}
