/*
 * Builds message keys by joining parts with double underscores and resolves them through the
 * subclass's lookup. A result equal to the key counts as a missing translation. Error messages try
 * an operation- and status-specific key, then the generic key with the status, then the plain
 * generic key. resolveWithFallback drops trailing variants one at a time until a key resolves.
 */
package app.messages;

import com.gallavio.util.StringUtils;

import java.util.Arrays;

/**
 * Subclasses supply lookup, which must return the key itself when no message exists; the fallback
 * checks here depend on that.
 */
public abstract class AbstractMessageResolver implements MessageResolver {
    @Override
    public boolean hasTranslation(String key) {
        return !this.lookup(key).equals(key);
    }
    
    @Override
    public String getErrorMessage(String operation, String status) {
        // For example operation "item-upload" with status "503" builds
        // user_message_for_error__item_upload__503; dashes become underscores, and operation must
        // not be null.
        String key = "user_message_for_error__" + operation.replace("-", "_") + this.getSuffix(status);
        String message = this.lookup(key);
        if (message.equals(key)) {
            return this.getGenericErrorMessage(status);
        }
        return message;
    }
    
    @Override
    public String getMessage(String key) {
        // A plain key is treated as an error key with no status, so a missing key yields the
        // generic error message rather than the key itself.
        return this.getErrorMessage(key, null);
    }
    
    protected String getSuffix(String status) {
        String suffix = "";
        // A blank status adds no suffix, so the key ends at the operation name.
        if (StringUtils.isNotBlank(status)) {
            suffix = suffix + "__" + status;
        }
        return suffix;
    }
    
    protected String findMessage(String prefix, String messageId, int countParam, boolean pluralize) {
        String key = null;
        String n = null;
        if (pluralize) {
            // Counts above 2 and negative counts share the "n" form.
            if (countParam == 0) {
                n = "0";
            } else if (countParam == 1) {
                n = "1";
            } else if (countParam == 2) {
                n = "2";
            } else {
                n = "n";
            }
        }
        StringBuffer builder = new StringBuffer(prefix);
        if (StringUtils.isNotBlank(messageId) && n != null) {
            builder.append("__").append(messageId).append("_").append(n);
            key = this.lookup(builder.toString());
            if (key == null) {
                builder = new StringBuffer(prefix);
                builder.append("__");
                builder.append(messageId);
                builder.append("_");
                builder.append(n);
                this.lookup(builder.toString());
                builder.append("__").append(messageId);
                key = this.lookup(builder.toString());
            }
        } else if (n != null) {
            // Without a messageId the count form is appended directly, as in prefix__2.
            builder.append("__").append(n);
            key = this.lookup(builder.toString());
        } else if (StringUtils.isNotBlank(messageId)) {
            builder.append("__").append(messageId);
            key = this.lookup(builder.toString());
        } else {
            key = prefix;
        }
        if (key == null) {
            key = this.lookup(prefix);
        }
        return key;
    }
    
    @Override
    public String getGenericErrorMessage(String status) {
        String key = "user_message_for_error__generic" + this.getSuffix(status);
        String message = this.lookup(key);
        // The status-specific generic message is missing, so the plain generic one is used.
        if (message.equals(key)) {
            return this.lookup("user_message_for_error__generic");
        }
        return message;
    }
    
    private String joinKey(String prefix, String... suffixes) {
        StringBuilder builder = new StringBuilder(prefix);
        for (String suffix : suffixes) {
            builder.append("__").append(suffix);
        }
        return builder.toString();
    }
    
    @Override
    public String lookupKey(String prefix, String key) {
        return this.lookup(prefix + "__" + key);
    }
    
    @Override
    public String resolveWithFallback(String key, String... variants) {
        // Tries the full key first and returns the last lookup's result. For key k with variants a
        // and b it looks up k__a__b, then k__a, then k.
        String resolved = this.joinKey(key, variants);
        String message = this.lookup(resolved);
        if (message.equals(resolved) && variants.length > 0) {
            return this.resolveWithFallback(key, Arrays.copyOfRange(variants, 0, variants.length - 1));
        }
        return message;
    }
}
