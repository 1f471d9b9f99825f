/*
 * Stand-in for the small point-in-polygon library com.sromku.polygon, which no registry serves:
 * only the members MainActivity calls.
 */
package com.sromku.polygon;

public class Point {

    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
