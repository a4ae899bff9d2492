/*
 * Builds an error message that travels over the app's message bus and, when shown, becomes an
 * error banner whose tap opens a popup with the detail text. Callers build it with create and send
 * it with publish. The receiving UI then calls buildCrouton with a message resolver.
 */
package com.gallavio.client.notification;

import app.messages.MessageResolver;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;

public class ErrorNotification extends BusMessage {
    private String action;
    private String detail;
    /**
     * Protected, so instances come from create or from a subclass.
     */
    protected ErrorNotification () {

    }
    public static ErrorNotification create(String action,String detail,PersistenceType permananent) {
        ErrorNotification message = new ErrorNotification();
        message.setAction(action);
        message.setDetail(detail);
        message.setPersistence(permananent);
        return message;
    }

    public void setDetail (String detail) {
        this.detail = detail;
    }

    public String getAction() {
        return action;
    }

    public String getDetail() {
        return detail;
    }

    public void publish() {
        BusRegistry.post(this);
    }

    public void setAction(String action) {
        this.action = action;

    }
    public CroutonContent buildCrouton(final MessageResolver resources) {
        // The looked-up template is expected to contain the literal token ${ACTION}. The action
        // must be non-null here, since String.replace throws NullPointerException on a null
        // replacement.
        String txt = resources.lookup("error_message_generic");
        txt = txt.replace("${ACTION}", getAction());
        CroutonContent cont = new CroutonContent(txt, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        cont.setFilter(context -> {
            // Shows a popup with the error detail
            PlatformLocator.getScheduler().showMessage(context, null, getDetail(), resources.lookup("close_button"));
            return false;
        });
        return cont;
    }

    public void setPersistence(PersistenceType permanent) {
    }


    public static enum PersistenceType {
        PERMANENT,TEMPORARY
    }
}
