package app.shared.domain.label;

/**
 * The landing page of a shared media set: its link and the id of the set.
 */
public class LabelLinkResult {

    private final String link;
    private final String setId;

    public LabelLinkResult(String link, String setId) {
        this.link = link;
        this.setId = setId;
    }

    public String getLink() {
        return link;
    }

    public String getSetId() {
        return setId;
    }
}
