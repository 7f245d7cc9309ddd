/*
 * Holds two fixed doubles as a value type whose equality and hash agree. equals compares each
 * coordinate with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ, and hashCode hashes
 * the boxed values, which follow the same rules.
 */
package org.ellatec.bettysbrain.util.models;

import com.google.common.base.Objects;

/**
 * An immutable point in two dimensions
 */
public class Point {

    /** The x coordinate */
    private final double x;

    /** The y coordinate */
    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Point)) {
            return false;
        }
        Point p = (Point) obj;
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(x, y);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("x", x).add("y", y).toString();
    }
}
