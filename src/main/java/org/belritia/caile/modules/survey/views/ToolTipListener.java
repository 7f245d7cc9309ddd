/*
 * Callbacks for a tooltip shown at a point and cell, then hidden.
 */
package org.belritia.caile.modules.survey.views;

import java.awt.Point;

public interface ToolTipListener {
    public void toolTipShown(Point p, int row, int column);
    public void toolTipHidden();
}
