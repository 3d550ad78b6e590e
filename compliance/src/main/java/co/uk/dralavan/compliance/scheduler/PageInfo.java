package co.uk.dralavan.compliance.scheduler;

/**
 * A page listed in a notification email. The id is kept as text for the template.
 */
public class PageInfo {
    private String title;
    private String id;

    public PageInfo(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }
}
