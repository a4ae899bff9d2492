package com.gallavio.client.collection;

/**
 * The class representing the result of a load operation over a {@link CollectionSource}
 */
public class LoadCollectionResult {

    /**
     * Ok is the status of a default-constructed result. Error results carry a message key in their
     * message field.
     */
    public enum Status {
        Ok,
        Error
    }

    private final Status status;

    private final String message;

    /**
     * Creates a successful result.
     */
    public LoadCollectionResult() {
        this.status = Status.Ok;
        // Successful results carry an empty message, never null, so callers can read it without a
        // null check.
        this.message = "";
    }

    /**
     * Creates a custom result.
     */
    public LoadCollectionResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * @return the error message in case of error
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the status of the operation
     */
    public Status getStatus() {
        return status;
    }
}
