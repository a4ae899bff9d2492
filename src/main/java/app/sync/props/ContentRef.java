package app.sync.props;

/**
 * The content type and version of the items a sync message refers to, for example
 * "text/x-vcard" version "2.1".
 */
public class ContentRef {

    private String type;
    private String version;

    // ----------------------------------------------------------- Constructors
    public ContentRef() {}

    public ContentRef(String type, String version) {
        this.type = type;
        this.version = version;
    }

    // --------------------------------------------------------- Public Methods
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
