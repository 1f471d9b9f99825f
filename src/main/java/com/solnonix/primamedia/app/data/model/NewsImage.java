/*
 * Holds one picture of a news item as an address and a description.
 */
package com.solnonix.primamedia.app.data.model;

public class NewsImage {

    public final String Url = null;
    public final String Description = null;
}
