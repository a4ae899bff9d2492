package com.gallavio.client.source.media2;

/**
 * OrderingCriterion defines how records should be ordered in media queries.
 *
 * It is used by a {@link MediaDataSource} to apply sorting based on a specific field and direction.
 */
public class OrderingCriterion {

    private final String field;
    /**
     * A null direction is possible through the two-argument constructor. directionSuffix treats
     * null and empty the same and falls back to DESC.
     */
    private final String direction; // "ASC", "DESC" or empty

    /**
     * Constructs an OrderingCriterion with the specified field and an empty direction.
     *
     * @param field The field name to order by.
     */
    public OrderingCriterion(String field) {
        // An empty direction makes SortedMediaSource sort descending unless the field itself ends
        // in ASC or DESC.
        this(field, "");
    }

    /**
     * Gets the field used for ordering.
     *
     * @return The field name.
     */
    public String getField() {
        return field;
    }

    /**
     * Gets the direction of sorting ("ASC", "DESC" or empty).
     *
     * @return The direction.
     */
    public String getDirection() {
        return direction;
    }

    /**
     * Returns a string representation of this OrderingCriterion.
     *
     * @return A formatted string showing field and direction.
     */
    @Override
    public String toString() {
        return new StringBuffer().append("MediaOrderingCriterion").append(" using ")
                .append(field).append(" ").append(direction).toString();
    }

    /**
     * Constructs an OrderingCriterion with a field and direction.
     *
     * @param field The field name to order by.
     * @param direction "ASC" for ascending or "DESC" for descending order.
     */
    public OrderingCriterion(String field, String direction) {
        this.field = field;
        this.direction = direction;
    }
}
