/*
 * Describes a category as an id and a title, both read-only.
 */
package com.solnonix.primamedia.app.data.model;

public class Category {

    public final String id = null;

    public final String title = null;
}
