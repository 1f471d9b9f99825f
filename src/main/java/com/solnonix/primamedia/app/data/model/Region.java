/*
 * Holds a region's id, title and coordinates; the constructor gives the blank final coordinates 0.
 */
package com.solnonix.primamedia.app.data.model;

public class Region {

    public final String id = null;

    public final String title = null;

    public final double Latitude;
    public final double Longitude;

    public Region() {
        Latitude = 0;
        Longitude = 0;
    }
}
