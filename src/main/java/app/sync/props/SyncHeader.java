package app.sync.props;

/**
 * Header of a sync message, naming the remote URI of the source it is about.
 */
public class SyncHeader {

    private String uri;

    // ----------------------------------------------------------- Constructors
    public SyncHeader() {}

    // --------------------------------------------------------- Public Methods
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
