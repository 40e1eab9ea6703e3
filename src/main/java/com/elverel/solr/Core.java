package com.elverel.solr;

/**
 * The cores (collections in cloud mode) of the search server, one per kind of content searched.
 * {@link #toString()} gives the core's name, which is also the folder of its index.
 */
public enum Core {
    /** Sites. */
    site,
    /** Projects. */
    project,
    /** Workbooks. */
    workbook,
    /** Views. */
    view,
    /** Data sources. */
    datasource,
    /** Users. */
    user,
    /** Groups. */
    group
}
