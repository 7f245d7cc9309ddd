package org.belritia.caile.modules.survey.controllers;

import java.time.LocalDateTime;

/**
 * A simple key object for a category in the JFreeChart BarChart used for history display.
 */
class CategoryLabel implements Comparable<CategoryLabel> {
    private final LocalDateTime time;

    public CategoryLabel(LocalDateTime time) {
        this.time = time;
    }

    /**
     * Used by the CategoryPlot to determine the order of the categories along the x-axis.
     * @param that the other CategoryLabel instance
     * @return {@inheritDoc}
     */
    @Override
    public int compareTo(CategoryLabel that) {
        // Orders bars by submission time. Equality is not overridden, so two labels with the same
        // time remain separate categories. A null time throws here.
        return this.time.compareTo(that.time);
    }
}
