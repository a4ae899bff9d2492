package app.core.common.labels;

import com.gallavio.client.controller.Controller;

/**
 * A user of a label: the user id, the label it belongs to, the user's name and whether the user
 * owns the label.
 */
public class LabelOwner {

    private final String userId;
    private final long labelId;
    private String firstName;
    private String lastName;
    private boolean owner;

    public LabelOwner(String userId, long labelId) {
        this.userId = userId;
        this.labelId = labelId;
    }

    /**
     * The localized text shown for a user whose name is not known.
     */
    public static String getDefaultDisplayName() {
        return Controller.getInstance().getCoreServices().lookup("label_notification_generic_user_text");
    }

    public String getUserId() {
        return userId;
    }

    public long getLabelId() {
        return labelId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    /**
     * The user's name: first and last name separated by a space, either one alone when the other
     * is missing, or the empty string when neither is known.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (firstName != null && firstName.length() > 0) {
            sb.append(firstName);
        }
        if (lastName != null && lastName.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(lastName);
        }
        return sb.toString();
    }
}
