// Stand-in host: pages, drafts and labels over the content store (the host's page manager,
// drafts helper and label manager).
package host.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.DraftsTransitionHelper;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public class Pages implements PageManager, DraftsTransitionHelper, LabelManager {

    private final Store store;

    public Pages(Store store) {
        this.store = store;
    }

    @Override
    public Page getPage(long id) {
        return store.page(id);
    }

    @Override
    public List<Page> getPages(Space space, boolean currentOnly) {
        // The currentOnly argument is ignored, so only current pages come back even when it is
        // false; the host's page manager then also returns pages that are not current.
        return store.currentPages(space);
    }

    @Override
    public AbstractPage getPageByVersion(AbstractPage page, int version) {
        return store.version((Page) page, version);
    }

    @Override
    public void saveContentEntity(ContentEntityObject content, SaveContext saveContext) {
        store.save(content, saveContext != null && saveContext.isSuppressEvents());
    }

    @Override
    public ContentEntityObject getDraft(long draftId) {
        return store.draft(draftId);
    }

    @Override
    public int addLabel(ContentEntityObject content, Label label) {
        synchronized (store) {
            return content.addLabel(label) ? 1 : 0;
        }
    }

    @Override
    public void removeLabel(ContentEntityObject content, Label label) {
        synchronized (store) {
            content.removeLabel(label);
        }
    }

    @Override
    public Label getLabel(String name) {
        return store.label(name, false);
    }

    @Override
    public Label getLabel(Label label) {
        return store.label(label.getName(), false);
    }

    @Override
    public Label createLabel(Label label) {
        return store.label(label.getName(), true);
    }
}
