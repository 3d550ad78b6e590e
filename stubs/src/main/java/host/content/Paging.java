// Stand-in host: cuts one page of results out of a list, as the host's REST services do.
package host.content;

import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponseImpl;

import java.util.ArrayList;
import java.util.List;

final class Paging {

    private Paging() {
    }

    static <T> PageResponseImpl<T> page(List<T> all, PageRequest request) {
        int start = Math.min(Math.max(request.getStart(), 0), all.size());
        int end = Math.min(start + Math.max(request.getLimit(), 0), all.size());
        return new PageResponseImpl<>(new ArrayList<>(all.subList(start, end)), end < all.size());
    }
}
