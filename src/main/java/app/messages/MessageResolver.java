package app.messages;

/**
 * Resolves display text by key or numeric id; lookup is the primitive the other methods build on.
 */
public interface MessageResolver {
    /**
     * Get a message for a specific message id
     * @param id the message id
     */
    String getMessageForId(long id);

    /**
     * Get a default message for a specific message id
     * @param id the message id
     */
    String getDefaultMessageForId(long id);

    /**
     * Takes an inclusive-looking pair of ids; how the range is resolved depends on the
     * implementation.
     */
    String getMessageForIdRange(long firstId, long lastId);

    String getDefaultMessageForIdRange(long firstId, long lastId);

    /**
     * Return the generic error message.
     * @param status the status string.
     * @return The generic error message.
     */
    String getGenericErrorMessage(String status);

    /**
     *
     * Return the error message for the given operation and the given status.
     * @param operation the operation string.
     * @param status the status string, it can be null.
     * @return The error message.
     */
    String getErrorMessage(String operation, String status);

    /**
     * Get a message based on a prefix and a count.
     */
    String getMessageForVariant(String prefix, int count);

    /**
     * Perform a resource bundle lookup. The resolver will know where to find resources
     * depending on its implementation.
     *
     * @return the message or the key if no message has been found
     */
    String lookup(String key);

    /**
     * Lookup a message for the given id
     */
    String lookupId(long id);

    /**
     * Lookup a message with the given key joined to the given suffix
     */
    String lookupKey(String key, String suffix);

    /**
     * Plain key lookup that may apply error-message fallbacks, depending on the implementation.
     */
    String getMessage(String key);

    String getFallbackMessage(String key, String fallback);

    String getMessageWithDetail(String messageID, String detail);

    String lookupWithDetail(String key, String detail);

    String getMessageOrDefaultForId(long messageId);

    String getFallbackForId(long messageID);

    /**
     * Suffices are tried from most to least specific, dropping the last one on each miss.
     */
    String resolveWithFallback(String key, String... suffices);

    /**
     * The count selects a plural form of the message identified by prefix and messageId.
     */
    String getMessageForCount(String prefix, String messageId, int count);

    /**
     * Return true if the message resolved does not correspond to the key requested. This is useful to check
     * for missing entries in the language files.
     */
    boolean hasTranslation(String key);


}
