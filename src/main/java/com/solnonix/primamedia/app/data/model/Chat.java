/*
 * Describes a chat entry as an id, title, date, image and url, all final.
 */
package com.solnonix.primamedia.app.data.model;

public class Chat {

    public final String id = null;

    public final String title = null;

    public final String Date = null;

    public final String Image = null;

    public final String url = null;

}
