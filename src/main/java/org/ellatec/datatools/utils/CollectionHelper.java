package org.ellatec.datatools.utils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Collections2;

/** Helper methods for collections.
 *
 * @param <T> the type of the elements handled by the instance methods
 */
public class CollectionHelper<T> {

    public CollectionHelper() {
        // Nothing to initialize.
    }

    /**
     * Gets every ordering (permutation) of the elements of a set.
     *
     * @param elements the elements to order
     * @return one list per ordering; one empty list for an empty set
     */
    public HashSet<LinkedList<T>> getAllOrders(Set<T> elements) {
        HashSet<LinkedList<T>> orders = new HashSet<LinkedList<T>>();
        for (List<T> curOrder : Collections2.permutations(elements)) {
            orders.add(new LinkedList<T>(curOrder));
        }
        return orders;
    }

    /**
     * Copies rows of numbers into a rectangular array. Short rows and null values are padded
     * with the fill value.
     *
     * @param rows the rows; the longest row gives the number of columns
     * @param fill the value for missing cells
     * @return the array, one array row per row
     */
    public static double[][] toArray(List<? extends List<Double>> rows, double fill) {
        int cols = 0;
        for (List<Double> row : rows) {
            if (row != null) {
                cols = Math.max(cols, row.size());
            }
        }
        double[][] result = new double[rows.size()][cols];
        for (int r = 0; r < rows.size(); r++) {
            List<Double> row = rows.get(r);
            for (int c = 0; c < cols; c++) {
                Double val = (row != null && c < row.size()) ? row.get(c) : null;
                result[r][c] = (val == null) ? fill : val;
            }
        }
        return result;
    }
}
