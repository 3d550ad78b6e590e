/*
 * Renders a classification badge for the page being converted, through both the XHTML Macro entry
 * point and the older BaseMacro renderer entry point. Each execute reads the page's
 * "classification" content property, takes the level index from its name object, and looks that
 * index up in ClassificationService's level list to fill name, type and colour in the parameter
 * map. Prefix and size come from GlobalSettingsCache, and the map is handed to a Velocity template
 * through VelocityHelperService. An exception anywhere in either path becomes the error template,
 * with the exception message stored under "error".
 */
package co.uk.dralavan.compliance.macro;

import co.uk.dralavan.compliance.cache.GlobalSettingsCache;
import co.uk.dralavan.compliance.json.level.LevelJson;
import co.uk.dralavan.compliance.json.level.LevelsJson;
import co.uk.dralavan.compliance.service.ClassificationService;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LevelMacro extends BaseMacro implements Macro
{
    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final ContentPropertyService contentPropertyService;

    @ComponentImport
    private final VelocityHelperService velocityHelperService;

    private final GlobalSettingsCache globalSettingsCache;

    private final ClassificationService classificationService;

    @Inject
    public LevelMacro(PageManager pageManager, ClassificationService classificationService,
                      ContentPropertyService contentPropertyService, VelocityHelperService velocityHelperService, GlobalSettingsCache globalSettingsCache)
    {
        this.pageManager = pageManager;
        this.classificationService = classificationService;
        this.contentPropertyService = contentPropertyService;
        this.velocityHelperService = velocityHelperService;
        this.globalSettingsCache = globalSettingsCache;
    }

    /**
     * This is the XHTML entry point. It writes the display values into the caller's parameter map
     * in place, then copies that map into a new HashMap for the template.
     */
    @Override
    public String execute(Map<String, String> map, String body, ConversionContext conversionContext)
    {
        try
        {
            LevelsJson settings = this.globalSettingsCache.getGlobalSettings();
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // A null entity, or an id that PageManager does not resolve to a Page, makes
            // requireNonNull throw a NullPointerException, which the outer catch turns into the
            // error template.
            ContentId contentId = Objects.requireNonNull(conversionContext.getEntity()).getContentId();

            // The id is replaced by the id of the page's latest version, so the property is read
            // from the current page even while an older version is being rendered.
            contentId = Objects.requireNonNull(this.pageManager.getPage(contentId.asLong())).getLatestVersion().getContentId();

            // The lookup returns null when the page has no classification property, and that case
            // selects the pending branch with type 0.
            JsonContentProperty existingLevel = this.contentPropertyService.find()
                    .withContentId(contentId)
                    .withPropertyKey("classification")
                    .fetchOneOrNull();

            if (existingLevel != null)
            {
                try
                {
                    // The property value must be a JSON object whose name member is an object with
                    // an integer index; if either member is missing or has the wrong shape, Gson
                    // throws and the page shows the error template.
                    JsonElement parsed = new JsonParser().parse(existingLevel.getValue().getValue());
                    JsonObject rootJson = parsed.getAsJsonObject();
                    JsonObject nameJson = rootJson.get("name").getAsJsonObject();
                    int level = nameJson.get("index").getAsInt();

                    List<LevelJson> levels = this.classificationService.getLevels();

                    // Type codes are 0 for pending, 1 for a known level and 2 for an index past
                    // the end of the list. For example, with three configured levels, index 2 maps
                    // to the third level and index 3 gives Unknown Classification. A negative
                    // index passes this test, so levels.get throws and the error template is
                    // shown.
                    if (level >= levels.size())
                    {
                        map.put("type", "2");
                        map.put("name", "Unknown Classification");
                    }
                    else
                    {
                        // Only a known level sets color, so for types 0 and 2 the template sees a
                        // color only if the caller's map already held one.
                        map.put("name", levels.get(level).getName());
                        map.put("type", "1");
                        map.put("color", levels.get(level).getColour());
                    }
                }
                catch (ServiceException se)
                {
                    // Passed to the outer catch, which renders the error template.
                    throw se;
                }
            }
            else
            {
                map.put("name", "Pending Classification");
                map.put("type", "0");
            }
            
            // Prefix and size are added in every case after the level fields, and they replace any
            // macro parameters with the same names.
            map.put("prefix", settings.getMacroPrefix());
            map.put("size", settings.getMacroSize());

            // The last argument is false only when the output type is "display" and the print-only
            // setting is on; any other output type passes true, and so does "display" with
            // print-only off.
            return this.getServerRendered(user, this.getPageId(conversionContext), this.getPageVersion(conversionContext), new HashMap<String, Object>(map),
                    !conversionContext.getOutputType().equals("display") || !settings.getPrintOnly());
        }
        catch (Exception e)
        {
            // The message can be null, for example for the NullPointerException thrown by
            // requireNonNull, so the template may receive a null error value.
            map.put("error", e.getMessage());
            return this.velocityHelperService.getRenderedTemplate("/templates/display/macro/error.vm", new HashMap<String, Object>(map));
        }
    }

    private int getLatestVersion(ConversionContext conversionContext)
    {
        ContentEntityObject entity = conversionContext.getEntity();
        if (entity != null)
        {
            return entity.getLatestVersion().getVersion();
        }
        return -1;
    }

    private String getServerRendered(ConfluenceUser user, long pageId, int pageVersion, Map<String, Object> map, boolean print)
    {
        if (print)
        {
            return this.velocityHelperService.getRenderedTemplate("/templates/display/macro/print.vm", map);
        }

        return this.velocityHelperService.getRenderedTemplate("/templates/display/macro/error.vm", map);
    }

    /**
     * Both getters throw NullPointerException on a null entity, and the outer catch in execute
     * handles it.
     */
    private long getPageId(ConversionContext context) throws NullPointerException
    {
        return Objects.requireNonNull(context.getEntity()).getLatestVersionId();
    }

    private int getPageVersion(ConversionContext context) throws NullPointerException
    {
        return Objects.requireNonNull(context.getEntity()).getVersion();
    }


    /**
     * These declare no body and block output for the XHTML macro API, while hasBody and
     * getBodyRenderMode below answer for the older renderer.
     */
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    public boolean hasBody()
    {
        return false;
    }

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.ALL;
    }

    /**
     * This is the older renderer entry point. The RenderContext is cast to PageContext, so any
     * other context type throws ClassCastException and ends in the error template. Unlike the
     * XHTML execute, it reads the property of the entity as given without resolving the latest
     * version, writes straight into the raw caller map, and always passes true for the print flag
     * on success.
     */
    public String execute(Map map, String body, RenderContext renderContext) throws MacroException
    {
        try
        {
            LevelsJson settings = this.globalSettingsCache.getGlobalSettings();
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            ContentEntityObject entity = ((PageContext)renderContext).getEntity();

            ContentId contentId = Objects.requireNonNull(entity).getContentId();

            JsonContentProperty existingLevel = this.contentPropertyService.find()
                    .withContentId(contentId)
                    .withPropertyKey("classification")
                    .fetchOneOrNull();

            if (existingLevel != null)
            {
                try
                {
                    JsonElement parsed = new JsonParser().parse(existingLevel.getValue().getValue());
                    JsonObject rootJson = parsed.getAsJsonObject();
                    JsonObject nameJson = rootJson.get("name").getAsJsonObject();
                    int level = nameJson.get("index").getAsInt();

                    List<LevelJson> levels = this.classificationService.getLevels();

                    if (level >= levels.size())
                    {
                        map.put("type", "2");
                        map.put("name", "Unknown Classification");
                    }
                    else
                    {
                        map.put("name", levels.get(level).getName());
                        map.put("type", "1");
                        map.put("color", levels.get(level).getColour());
                    }
                }
                catch (ServiceException se)
                {
                    throw se;
                }
            }
            else
            {
                map.put("name", "Pending Classification");
                map.put("type", "0");
            }
            
            map.put("prefix", settings.getMacroPrefix());
            map.put("size", settings.getMacroSize());

            return this.getServerRendered(user, Objects.requireNonNull(entity).getLatestVersionId(), Objects.requireNonNull(entity).getVersion(), map, true);
        }
        catch (Exception e)
        {
            map.put("error", e.getMessage());
            return this.velocityHelperService.getRenderedTemplate("/templates/display/macro/error.vm", map);
        }
    }
}
