package app.messages;

import com.gallavio.sapisync.SapiException;
import com.gallavio.util.StringUtils;

public class ErrorMessageMapper {
    /**
     * Translate the exception into a user message, based on the type of error.
     * @return The message to be shown to the user as a result of the specified exception.
     */
    public static String errorToMessage(Exception e, MessageResolver resolver) {
        // Any exception or code not listed below gets the generic error text.
        String message = resolver.lookup("status_generic_error");
        if (e instanceof SapiException) {
            SapiException ce = (SapiException)e;

            if ("HTTP-401".equals(ce.getCode())) {
                // This error code comes back if the username/password are wrong
                message = resolver.lookup("status_invalid_credentials");
            } else if ("NO_CONNECTION".equals(ce.getCode()) || "HTTP-400".equals(ce.getCode())) {
                message = resolver.lookup("status_network_error");
            }
            else if("HTTP-402".equals(ce.getCode())){
                message = resolver.lookup("status_payment_required");
            }
            else if("HTTP-403".equals(ce.getCode())) {
                message = resolver.lookup("status_user_disabled");
            }
            else if("PRO-1122".equals(ce.getCode())) {
                message = resolver.lookup("emailrequestscreen_msgInvalidEmail");
            }
        }
        return message;
    }

    public static String getMessageWithAppName(MessageResolver messageResolver, String messageKey){
        String message = messageResolver.lookup(messageKey);
        // Every "${APP_NAME}" placeholder in the message is replaced by the localized app name.
        return StringUtils.replaceAllOccurrences(message, "${APP_NAME}", messageResolver.lookup("app_name"));
    }
}
