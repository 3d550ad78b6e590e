// Stand-in host: the host's web pages for the plugin. /pages/viewpage.action?pageId=N shows a page
// with the plugin's macro rendered in place of its element and the labels of the plugin's web
// items whose conditions pass; an outputType parameter other than "display" renders the page as
// for an export. The plugin's xwork actions answer at <namespace>/<name>.action with their
// velocity views: a space administration action needs a space administrator of the space given
// by "key", a user profile action a signed-in user.
package host.web;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.web.Condition;

import host.Descriptor;
import host.content.Permissions;
import host.content.Store;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class Views extends HttpServlet {

    private static final Pattern MACRO = Pattern.compile(
            "<ac:structured-macro\\b[^>]*\\bac:name=\"([^\"]+)\"[^>]*?(?:/>|>(.*?)</ac:structured-macro>)", Pattern.DOTALL);
    private static final Pattern PARAMETER = Pattern.compile(
            "<ac:parameter\\b[^>]*\\bac:name=\"([^\"]+)\"[^>]*>(.*?)</ac:parameter>", Pattern.DOTALL);

    private final Store store;
    private final Permissions permissions;
    private final VelocityHelperService velocity;
    private final Descriptor descriptor;
    private final Map<String, Macro> macros = new LinkedHashMap<>();
    private final Map<Element, Condition> conditions = new LinkedHashMap<>();
    private final Function<Class<?>, Object> create;

    /** @param create makes a plugin class with its constructor's components */
    public Views(Store store, Permissions permissions, VelocityHelperService velocity, Descriptor descriptor,
                 Function<Class<?>, Object> create) throws ReflectiveOperationException {
        this.store = store;
        this.permissions = permissions;
        this.velocity = velocity;
        this.descriptor = descriptor;
        this.create = create;
        for (Element module : descriptor.modules("xhtml-macro")) {
            macros.put(module.getAttribute("name"), (Macro) create.apply(load(module.getAttribute("class"))));
        }
        for (Element item : descriptor.modules("web-item")) {
            for (Element condition : Descriptor.children(item, "condition")) {
                Condition instance = (Condition) create.apply(load(condition.getAttribute("class")));
                // Each condition gets an empty map, so its param elements in the descriptor never
                // reach init, as they would in the plugin framework.
                instance.init(new HashMap<>());
                // An item with several conditions keeps only the last one here, whereas the plugin
                // framework shows the item only when all of them pass.
                conditions.put(item, instance);
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        return Views.class.getClassLoader().loadClass(name);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        response.setContentType("text/html;charset=utf-8");
        if (path.equals("/pages/viewpage.action")) {
            viewPage(request, response);
            return;
        }
        for (Element xwork : descriptor.modules("xwork")) {
            for (Element pack : Descriptor.children(xwork, "package")) {
                for (Element action : Descriptor.children(pack, "action")) {
                    if (path.equals(pack.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action")) {
                        runAction(action, request, response);
                        return;
                    }
                }
            }
        }
        response.sendError(404);
    }

    private void viewPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Page page;
        try {
            page = store.page(Long.parseLong(request.getParameter("pageId")));
        } catch (NumberFormatException e) {
            page = null;
        }
        if (page == null || !permissions.hasPermission(user, Permission.VIEW, page)) {
            response.sendError(user == null ? 401 : 404);
            return;
        }
        String outputType = request.getParameter("outputType") == null ? "display" : request.getParameter("outputType");
        ConversionContext context = new ConversionContext(page, outputType);
        Matcher matcher = MACRO.matcher(page.getBodyAsString());
        StringBuilder body = new StringBuilder();
        while (matcher.find()) {
            Macro macro = macros.get(matcher.group(1));
            String rendered = matcher.group();
            if (macro != null) {
                Map<String, String> parameters = new HashMap<>();
                Matcher parameter = PARAMETER.matcher(matcher.group(2) == null ? "" : matcher.group(2));
                while (parameter.find()) {
                    parameters.put(parameter.group(1), parameter.group(2));
                }
                // The macro body is always passed as null here, where Confluence passes the body
                // of the macro element.
                rendered = macro.execute(parameters, null, context);
            }
            matcher.appendReplacement(body, Matcher.quoteReplacement(rendered));
        }
        matcher.appendTail(body);

        Map<String, Object> conditionContext = new HashMap<>();
        conditionContext.put("space", page.getSpace());
        conditionContext.put("user", user);
        conditionContext.put("page", page);
        StringBuilder items = new StringBuilder();
        for (Element item : descriptor.modules("web-item")) {
            Condition condition = conditions.get(item);
            // Web items without a condition are left out here, though the host shows them.
            if (condition != null && condition.shouldDisplay(conditionContext)) {
                // Only $page.id and $space.key are replaced in the link, instead of the full
                // Velocity rendering the host gives web item links.
                String link = Descriptor.texts(item, "link").get(0)
                        .replace("$page.id", String.valueOf(page.getId())).replace("$space.key", page.getSpaceKey());
                items.append("<li class=\"web-item\" data-key=\"").append(item.getAttribute("key")).append("\" data-section=\"")
                        .append(item.getAttribute("section")).append("\"><a href=\"").append(link).append("\">")
                        .append(escape(Descriptor.texts(item, "label").get(0))).append("</a></li>\n");
            }
        }
        String title = escape(page.getTitle());
        response.getWriter().write("<html>\n<head><title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n"
                + "<ul class=\"web-items\">\n" + items + "</ul>\n<div class=\"wiki-content\">\n" + body + "\n</div>\n</body>\n</html>\n");
    }

    private void runAction(Element action, HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            response.sendError(401);
            return;
        }
        Map<String, Object> model = new HashMap<>();
        try {
            // Request parameters are not set on the action as xwork's parameter binding would set
            // them; only a space administration action gets its space.
            ConfluenceActionSupport instance = (ConfluenceActionSupport) create.apply(load(action.getAttribute("class")));
            if (instance instanceof SpaceAdminAction) {
                String key = request.getParameter("key") != null ? request.getParameter("key") : request.getParameter("spaceKey");
                Space space = store.space(key);
                if (space == null) {
                    response.sendError(404);
                    return;
                }
                if (!permissions.hasPermission(SpacePermission.SET_PERMISSIONS_PERMISSION, space, user)) {
                    response.sendError(403);
                    return;
                }
                ((SpaceAdminAction) instance).setSpace(space);
                model.put("space", space);
            }
            String method = action.getAttribute("method").isEmpty() ? "execute" : action.getAttribute("method");
            String result = (String) instance.getClass().getMethod(method).invoke(instance);
            List<Element> results = Descriptor.children(action, "result");
            for (Element view : results) {
                if (view.getAttribute("name").equals(result)) {
                    model.put("action", instance);
                    model.put("user", user);
                    response.getWriter().write(velocity.getRenderedTemplate(view.getTextContent().trim(), model));
                    return;
                }
            }
            response.sendError(500, "No view for the result " + result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
