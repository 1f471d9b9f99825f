/*
 * Describes a banner as an id, an image and a link, all read-only.
 */
package com.solnonix.primamedia.app.data.model;

public class Banner {

    public final String id = null;

    public final String Image = null;

    public final String Url = null;
}
