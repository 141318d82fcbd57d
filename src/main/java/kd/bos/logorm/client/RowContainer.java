package kd.bos.logorm.client;

import java.util.Iterator;

/**
 * Rows of a query result, each an array of values in select order.
 */
public interface RowContainer extends Iterator<Object[]> {
}
