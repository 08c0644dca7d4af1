package com.torbevex.nos2.util;

/**
 * OrderBy Interface must be implemented by each class that provide an order by by fields
 */
public interface OrderBy {
    /**
     * Returns the ordering text for the implementing class's fields.
     */
    public String orderBy();
}
