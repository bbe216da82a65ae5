/*
 * Liferay portlet helpers that manage DDM templates of the current site: action handlers read
 * request parameters and then delete templates, move a template to another group, search template
 * scripts for text, or replace text in scripts, saving changes through
 * DDMTemplateLocalServiceUtil. The search and replace handlers share one scan. It first takes the
 * scope group's templates tied to the DDMStructure class name. When adt is set, it also takes the
 * group's templates with classPK 0 whose class name is not DDMStructure. The delete handlers send
 * searchText, adt and exact back as render parameters, and a resource handler writes one
 * structure's templates as JSON.
 */
package as.asac.asacutils.utils;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.commons.lang.ObjectUtils;

public class DDMTemplateUtils {
    /**
     * Shared logger; most per-request tracing goes to debug level, so it appears only when debug
     * is enabled for this class.
     */
    private static Log log = LogFactoryUtil.getLog(DDMTemplateUtils.class);


    /**
     * Deletes every template whose id is in the multi-valued templateIds parameter. A missing
     * parameter yields an empty array, so nothing is deleted. A PortalException on one id is
     * logged and the loop goes on with the remaining ids, so a partial delete is possible and the
     * caller is not told which ids failed.
     */
    public static void deleteTemplates(ActionRequest actionRequest,
                                       ActionResponse actionResponse) {
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        long[] templateIds = ParamUtil.getLongValues(actionRequest, "templateIds");
        String searchText = ParamUtil.getString(actionRequest, "searchText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");
        boolean exact = ParamUtil.getBoolean(actionRequest, "exact");

        log.debug("templateIds: " + StringUtil.merge(templateIds));
        log.debug("searchText: " + searchText);
        log.debug("adt: " + adt);
        log.debug("exact: " + exact);

        for (long templateId : templateIds) {
            try {
                DDMTemplateLocalServiceUtil.deleteDDMTemplate(templateId);
            } catch (PortalException e) {
                log.error(e);
            }
        }


        // Sending the search state back as render parameters lets the view run the same search
        // again after the delete; the booleans travel as the strings "true" or "false".
        actionResponse.setRenderParameter("searchText", searchText);
        actionResponse.setRenderParameter("adt", String.valueOf(adt));
        actionResponse.setRenderParameter("exact", String.valueOf(exact));


    }

    /**
     * Single-id form of deleteTemplates. A missing templateId becomes 0 and is still passed to the
     * service. Any PortalException is only logged, and the render parameters are set either way.
     */
    public static void deleteTemplate(ActionRequest actionRequest,
                                      ActionResponse actionResponse) {
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        String searchText = ParamUtil.getString(actionRequest, "searchText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");
        boolean exact = ParamUtil.getBoolean(actionRequest, "exact");

        log.debug("templateId: " + templateId);
        log.debug("searchText: " + searchText);
        log.debug("adt: " + adt);
        log.debug("exact: " + exact);

        try {

            DDMTemplateLocalServiceUtil.deleteDDMTemplate(templateId);

        } catch (PortalException e) {
            log.error(e);
        }


        actionResponse.setRenderParameter("searchText", searchText);
        actionResponse.setRenderParameter("adt", String.valueOf(adt));
        actionResponse.setRenderParameter("exact", String.valueOf(exact));


    }

    /**
     * Builds a dynamic query with two equality restrictions that must both hold (groupId and
     * resourceClassNameId) and returns the matching templates. If the query throws
     * SystemException, the empty list created first is returned, so callers get an empty list
     * rather than null.
     */
    public static List<DDMTemplate> getDDMTemplatesByResourceClassNameId(long groupId, long resourceClassNameId) {

        List<DDMTemplate> results = new ArrayList<DDMTemplate>();
        DynamicQuery dynamicQuery = DDMTemplateLocalServiceUtil.dynamicQuery();
        dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));
        dynamicQuery.add(RestrictionsFactoryUtil.eq("resourceClassNameId", resourceClassNameId));

        try {
            results = DDMTemplateLocalServiceUtil.dynamicQuery(dynamicQuery);
        } catch (SystemException e) {
            log.error(e);
        }
        return results;
    }


    /**
     * Moves a template to another group by rewriting its groupId and saving it. The update runs
     * only when the template exists, scopeId is nonzero and the template is not already in that
     * group. Example: templateId 501 in group 10 with scopeId 20 is saved with groupId 20; with
     * scopeId 0, or when it is already in group 20, nothing is written.
     */
    public static void ddmTemplatesADTMove(
            ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        long scopeId = ParamUtil.getLong(actionRequest, "scopeId");

        log.debug("templateId: " + templateId);
        log.debug("scopeId: " + scopeId);


        DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);

        // ObjectUtils.equals boxes both longs, so this compares values, not references.
        if (Validator.isNotNull(ddmTemplate) && Validator.isNotNull(scopeId) && !ObjectUtils.equals(ddmTemplate.getGroupId(), scopeId)) {
            log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
            ddmTemplate.setGroupId(scopeId);
            DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
        }

    }

    /**
     * Same move logic as ddmTemplatesADTMove, but it logs the parameters and the template name at
     * info level, so they appear without debug enabled.
     */
    public static void ddmTemplatesMove(
            ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        long scopeId = ParamUtil.getLong(actionRequest, "scopeId");

        log.info("templateId: " + templateId);
        log.info("scopeId: " + scopeId);


        DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);

        if (Validator.isNotNull(ddmTemplate) && Validator.isNotNull(scopeId) && !ObjectUtils.equals(ddmTemplate.getGroupId(), scopeId)) {
            log.info("ddmTemplate: " + ddmTemplate.getName(locale));
            ddmTemplate.setGroupId(scopeId);
            DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
        }

    }

    /**
     * Action-phase search that stores the templates whose script contains searchText in the
     * request attribute "templates" for the render phase. StringUtils.contains is false when
     * either string is null, and an empty searchText matches every non-null script. It has no
     * exact mode; searchTemplates offers one.
     */
    public static void ddmTemplatesSearchTemplates(
            ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);


        String searchText = ParamUtil.getString(actionRequest, "searchText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");

        if (log.isDebugEnabled()) {
            log.debug("searchText: " + searchText);
            log.debug("adt: " + adt);
        }

        List<DDMTemplate> templates = new ArrayList<DDMTemplate>();

        try {
            long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
            log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);

            // First pass covers the scope group's templates attached to the DDMStructure class
            // name.
            List<DDMTemplate> groupTemplates = DDMTemplateLocalServiceUtil.getTemplates(scopeGroupId, classNameId);
            for (DDMTemplate ddmTemplate : groupTemplates) {
                log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
                try {
                    String oldTemplate = ddmTemplate.getScript();
                    if (org.apache.commons.lang.StringUtils.contains(oldTemplate, searchText)) {
                        templates.add(ddmTemplate);
                    }
                } catch (SystemException e) {
                    log.error(e);
                }
            }

            // The second pass takes the group's templates with classPK 0. The classNameId check
            // drops those with the DDMStructure class name, which the first pass already covers,
            // so the two passes add different templates.
            if (adt) {
                long classPK = 0L;
                List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(scopeGroupId, classPK);
                log.debug("ddmTemplates: " + ddmTemplates.size());
                for (DDMTemplate ddmTemplate : ddmTemplates) {
                    if (ddmTemplate.getClassNameId() != ddmStructureClassNameId) {
                        log.debug("ddmTemplate: {name:" + ddmTemplate.getName(locale) + ", classNameId: " + ddmTemplate.getClassNameId() + "}");
                        try {
                            String oldTemplate = ddmTemplate.getScript();
                            if (org.apache.commons.lang.StringUtils.contains(oldTemplate, searchText)) {
                                templates.add(ddmTemplate);
                            }
                        } catch (SystemException e) {
                            log.error(e);
                        }
                    }

                }
            }

            // Set only when both passes finish. A SystemException from the outer lookups skips
            // this line, so the attribute stays unset rather than empty.
            actionRequest.setAttribute("templates", templates);
        } catch (SystemException e) {

            log.error(e);
        }


    }

    /**
     * Returns the templates found by the same two-pass scan as ddmTemplatesSearchTemplates instead
     * of storing them. With exact true, a script must equal searchText in full (Objects.equals, so
     * null equals null). Otherwise substring containment decides. Example: a script "<#if
     * x>a</#if>" with searchText "a</#if>" matches only when exact is false.
     */
    public static List<DDMTemplate> searchTemplates(String searchText, boolean adt, boolean exact, ThemeDisplay themeDisplay) {

        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);


        if (log.isDebugEnabled()) {
            log.debug("searchText: " + searchText);
            log.debug("adt: " + adt);
            log.debug("exact: " + exact);
        }

        List<DDMTemplate> templates = new ArrayList<DDMTemplate>();
        try {
            long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
            log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);

            List<DDMTemplate> groupTemplates = DDMTemplateLocalServiceUtil.getTemplates(scopeGroupId, classNameId);
            for (DDMTemplate ddmTemplate : groupTemplates) {
                log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
                try {
                    String oldTemplate = ddmTemplate.getScript();
                    if (exact) {
                        if (Objects.equals(oldTemplate, searchText)) {
                            templates.add(ddmTemplate);
                        }
                    } else {
                        if (org.apache.commons.lang.StringUtils.contains(oldTemplate, searchText)) {
                            templates.add(ddmTemplate);
                        }
                    }
                } catch (SystemException e) {
                    // A failure reading one script skips only that template; the scan continues.
                    log.error(e);
                }
            }

            if (adt) {
                long classPK = 0L;
                List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(scopeGroupId, classPK);
                log.debug("ddmTemplates: " + ddmTemplates.size());
                for (DDMTemplate ddmTemplate : ddmTemplates) {
                    if (ddmTemplate.getClassNameId() != ddmStructureClassNameId) {
                        log.debug("ddmTemplate: {name:" + ddmTemplate.getName(locale) + ", classNameId: " + ddmTemplate.getClassNameId() + "}");
                        try {
                            String oldTemplate = ddmTemplate.getScript();
                            if (exact) {
                                if (Objects.equals(oldTemplate, searchText)) {
                                    templates.add(ddmTemplate);
                                }
                            } else {
                                if (org.apache.commons.lang.StringUtils.contains(oldTemplate, searchText)) {
                                    templates.add(ddmTemplate);
                                }
                            }
                        } catch (SystemException e) {
                            log.error(e);
                        }
                    }

                }
            }

        } catch (SystemException e) {

            log.error(e);
        }
        // Empty, not null, when nothing matches; if an outer lookup fails it holds whatever was
        // found before the failure.
        return templates;

    }

    /**
     * Replaces every occurrence of actualText with newText in template scripts and saves each
     * changed template. templateId picks the first pass: 0 (absent) skips it, -1 takes every
     * DDMStructure template of the scope group, and any other value loads that one template. The
     * adt pass then runs whatever templateId is. Example: actualText "old" and newText "new" turn
     * the script "old-old" into "new-new".
     */
    public static void updateTemplates(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale locale = themeDisplay.getLocale();
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

        List<DDMTemplate> groupTemplates = new ArrayList<DDMTemplate>();

        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        String actualText = ParamUtil.getString(actionRequest, "actualText");
        String newText = ParamUtil.getString(actionRequest, "newText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");

        if (log.isDebugEnabled()) {
            log.debug("templateId: " + templateId);
            log.debug("Texto Actual: " + actualText);
            log.debug("Texto Nuevo: " + newText);
            log.debug("adt: " + adt);
        }
        try {
            long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
            log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);

            if (Validator.isNotNull(templateId)) {
                // -1 means all templates of the group
                if (templateId == -1) {
                    groupTemplates = DDMTemplateLocalServiceUtil.getTemplates(scopeGroupId, classNameId);

                } else {
                    // For an unknown id the PortalException from getDDMTemplate jumps to the outer
                    // catch, which also skips the adt pass.
                    DDMTemplate configTemplate = DDMTemplateLocalServiceUtil.getDDMTemplate(templateId);
                    groupTemplates.add(configTemplate);
                }

                for (DDMTemplate ddmTemplate : groupTemplates) {
                    log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
                    try {
                        String oldTemplate = ddmTemplate.getScript();
                        // Only templates that contain the text are rewritten and saved. With an
                        // empty actualText, contains is true but StringUtils.replace returns the
                        // script unchanged, so each template is saved as it was.
                        if (org.apache.commons.lang.StringUtils.contains(oldTemplate, actualText)) {
                            String newTemplate = org.apache.commons.lang.StringUtils.replace(oldTemplate, actualText,
                                    newText);
                            ddmTemplate.setScript(newTemplate);
                            DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
                            if (log.isDebugEnabled()) {
                                log.debug("texto plantilla viejo: " + oldTemplate);
                                log.debug("texto plantilla nuevo: " + newTemplate);
                            }
                        }
                    } catch (SystemException e) {
                        // A failed save is logged and the loop moves on; templates saved earlier
                        // keep their new scripts, since no rollback happens here.
                        log.error(e);
                    }
                }


            }


            // Same classPK 0 and class name filter as the search handlers, so the replace reaches
            // the same templates a search with adt would list.
            if (adt) {
                long classPK = 0L;
                List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(scopeGroupId, classPK);
                log.debug("ddmTemplates: " + ddmTemplates.size());
                for (DDMTemplate ddmTemplate : ddmTemplates) {
                    if (ddmTemplate.getClassNameId() != ddmStructureClassNameId) {
                        log.debug("ddmTemplate: {name:" + ddmTemplate.getName(locale) + ", classNameId: " + ddmTemplate.getClassNameId() + "}");
                        try {
                            String oldTemplate = ddmTemplate.getScript();
                            if (org.apache.commons.lang.StringUtils.contains(oldTemplate, actualText)) {
                                String newTemplate = org.apache.commons.lang.StringUtils.replace(oldTemplate, actualText, newText);
                                ddmTemplate.setScript(newTemplate);

                                DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);

                                if (log.isDebugEnabled()) {
                                    log.debug("texto plantilla viejo: " + oldTemplate);
                                    log.debug("texto plantilla nuevo: " + newTemplate);
                                }
                            }
                        } catch (SystemException e) {
                            log.error(e);
                        }
                    }

                }
            }


        } catch (SystemException e) {
            log.error(e);
        } catch (PortalException pe) {
            log.error(pe);
        }
    }


    /**
     * Resource handler that writes one structure's templates as
     * {"templates":[{"id","name","uuid"},...]}, with names in the request locale. Output is
     * written only for a nonzero structureId that resolves to a structure; otherwise the body
     * stays empty.
     */
    public static void getTemplates(ResourceRequest request, ResourceResponse response) {
        ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
        Locale locale = themeDisplay.getLocale();

        try {
            PrintWriter writer = response.getWriter();
            response.setContentType("text/html");

            long structureId = ParamUtil.getLong(request, "structureId");
            log.debug("structureId: " + structureId);
            if (Validator.isNotNull(structureId)) {
                DDMStructure ddmStructure = null;
                try {
                    // A failed lookup leaves ddmStructure null, and the check below then writes
                    // nothing.
                    ddmStructure = DDMStructureLocalServiceUtil.getStructure(structureId) ;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (Validator.isNotNull(ddmStructure)) {
                    try {

                        // The structure id serves as the classPK here, which selects the templates
                        // attached to that structure.
                        List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplates(ddmStructure.getStructureId());

                        JSONObject jsonTemplates = JSONFactoryUtil.createJSONObject();
                        JSONArray jsonTemplateEntries = JSONFactoryUtil.createJSONArray();

                        for (DDMTemplate template : ddmTemplates) {

                            long idEntry = template.getTemplateId();

                            String nameEntry = template.getName(locale);

                            String uuidEntry = template.getUuid();

                            JSONObject jsonTemplate = JSONFactoryUtil.createJSONObject();

                            jsonTemplate.put("id", idEntry);
                            jsonTemplate.put("name", nameEntry);
                            jsonTemplate.put("uuid", uuidEntry);

                            jsonTemplateEntries.put(jsonTemplate);

                        }

                        jsonTemplates.put("templates", jsonTemplateEntries);

                        // The JSON is written in one piece after the loop, so an exception while
                        // building it leaves the body empty and is only logged.
                        writer.print(jsonTemplates.toString());
                    } catch (Exception pde) {
                        log.error(pde);
                    }
                }
            }

        } catch (IOException e) {
            log.error(e);
        }
    }

}
