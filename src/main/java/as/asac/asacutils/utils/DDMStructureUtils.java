/*
 * Handles portlet actions and resource requests for Liferay dynamic data mapping structures. It
 * can move a structure and its templates into another group, delete a structure after its articles
 * and templates, and export structures, templates and optionally application display templates as
 * a downloaded zip. Each handler reads the theme display and request parameters, then calls the
 * local services directly; apart from the static logger, no state is shared between calls. Export
 * goes from the public resource method to a private worker. The worker fills maps from structures
 * to name and file pairs built by buildDDMTemplateFiles, writes them into a temporary zip, and
 * sends it from its finally block.
 */
package as.asac.asacutils.utils;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ObjectUtils;

public class DDMStructureUtils {

    /**
     * Shared by all handlers; ddmStructureMove logs its parameters at info level, while the others
     * mostly log at debug level.
     */
    private static Log log = LogFactoryUtil.getLog(DDMStructureUtils.class);

    /**
     * Sets the group of one structure and of each template returned by getTemplates to scopeId.
     * These changes are written to the database only when the update parameter is true; with
     * update false, the method only changes the loaded objects and logs their names.
     */
    public static void ddmStructureMove(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException{
        log.debug("ddmStructureMove");
        // The request must carry the theme display attribute, because the group, locale and time
        // zone are all read from it.
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();

        Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
        Locale locale = themeDisplay.getLocale();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", defaultLocale);
        simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

        ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
        serviceContext.setAddGuestPermissions(true);

        // ParamUtil returns 0 for a missing or non-numeric parameter. A structureId of 0 makes the
        // lookup below throw, which is then caught.
        long structureId = ParamUtil.getLong(actionRequest, "structureId");
        long scopeId = ParamUtil.getLong(actionRequest, "scopeId");
        boolean update = ParamUtil.getBoolean(actionRequest, "update");
        log.info("structureId: " + structureId);
        log.info("scopeId: " + scopeId);
        log.info("update: " + update);

        DDMStructure ddmStructure = null;
        try{
            ddmStructure = DDMStructureLocalServiceUtil.getDDMStructure(structureId);

            // The structure is changed before its templates, but it is saved only after the
            // template loop, so its group is written last.
            ddmStructure.setGroupId(scopeId);

            log.info("ddmStructure: " + ddmStructure.getName(locale));

            List<DDMTemplate> ddmTemplates = ddmStructure.getTemplates();

            for(DDMTemplate ddmTemplate : ddmTemplates){
                log.info("ddmTemplate: "+ddmTemplate.getName(locale));
                ddmTemplate.setGroupId(scopeId);
                // Each template is saved as soon as it is changed, so a failure part way through
                // leaves the earlier templates already saved.
                if(update) {
                    DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
                }
            }

            if(update) {
                DDMStructureLocalServiceUtil.updateDDMStructure(ddmStructure);
            }

        }catch (Exception e){
            // Any failure, including a missing structure, is printed rather than rethrown, so the
            // action still completes normally for the caller.
            e.printStackTrace();
        }

    }

    /**
     * Deletes a structure in three steps: first the journal articles that use it, then its
     * templates, then the structure itself. The dependents are removed first, so the structure is
     * only deleted once nothing shown here still refers to it.
     */
    public static void ddmStructureDelete(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException{
        log.debug("ddmStructureDelete");
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();

        Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", defaultLocale);
        simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

        ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
        serviceContext.setAddGuestPermissions(true);

        long structureId = ParamUtil.getLong(actionRequest, "structureId");
        log.debug("structureId: " + structureId);

        DDMStructure ddmStructure = null;

        // A failed lookup leaves ddmStructure null, and the null check below then skips all
        // deletion.
        try{
            ddmStructure = DDMStructureLocalServiceUtil.getDDMStructure(structureId);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(Validator.isNotNull(ddmStructure)){

            //remove journal articles
            List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(ddmStructure.getGroupId(), ddmStructure.getStructureKey());
            // Articles are matched by the structure's own group and key, not by the current scope
            // group.
            for(JournalArticle journalArticle : journalArticles) {
                JournalArticleLocalServiceUtil.deleteArticle(journalArticle);
            }

            //remove ddm templates
            List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplates(ddmStructure.getStructureId());
            // Templates are found by the structure id, so this removes exactly the templates bound
            // to this structure.
            for(DDMTemplate ddmTemplate : ddmTemplates){
                DDMTemplateLocalServiceUtil.deleteDDMTemplate(ddmTemplate);
            }

            //remove ddm structure
            DDMStructureLocalServiceUtil.deleteDDMStructure(ddmStructure);

        }


    }


    /**
     * Moves a structure and the templates fetched by its id into the group given by scopeId. Each
     * record is written only when its group actually differs, so running it twice with the same
     * scopeId writes nothing the second time.
     */
    @SuppressWarnings("unchecked")
    public static void ddmStructuresMove(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException{
        log.debug("ddmStructuresMove");
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();

        Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", defaultLocale);
        simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

        ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
        serviceContext.setAddGuestPermissions(true);

        long structureId = ParamUtil.getLong(actionRequest, "structureId");
        long scopeId = ParamUtil.getLong(actionRequest, "scopeId");

        log.debug("structureId: " + structureId);
        log.debug("scopeId: " + scopeId);

        DDMStructure ddmStructure = null;

        try{
            ddmStructure = DDMStructureLocalServiceUtil.getDDMStructure(structureId);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Validator.isNotNull on a long is false for 0, so a missing scopeId does nothing. A
        // failed lookup also does nothing.
        if(Validator.isNotNull(ddmStructure) && Validator.isNotNull(scopeId)){

            //cambiamos el scope del structure
            if(!ObjectUtils.equals(ddmStructure.getGroupId(), scopeId)){
                // Both sides are boxed to Long for ObjectUtils.equals, so the comparison is by
                // value. For example, group 20 compared with scopeId 20 is equal and skips the
                // update.
                ddmStructure.setGroupId(scopeId);
                DDMStructureLocalServiceUtil.updateDDMStructure(ddmStructure);
            }

            //cambiamos el scope de las ddm templates
            List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplates(ddmStructure.getStructureId());
            for(DDMTemplate ddmTemplate : ddmTemplates){
                // Uses the same by-value check as for the structure, so templates that are already
                // in scopeId are not updated.
                if(!ObjectUtils.equals(ddmTemplate.getGroupId(), scopeId)) {
                    ddmTemplate.setGroupId(scopeId);
                    DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
                }
            }

        }


    }

    /**
     * Resource entry point: it turns the portlet request and response into servlet ones, because
     * the zip is sent through ServletResponseUtil.
     */
    @SuppressWarnings("unchecked")
    public static void export(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws IOException, PortletException {

        HttpServletRequest request = PortalUtil.getHttpServletRequest(resourceRequest);
        HttpServletResponse response = PortalUtil.getHttpServletResponse(resourceResponse);

        export(request, response, resourceRequest);

    }


    /**
     * Builds the zip in one of two modes. With a nonzero structureId it exports just that
     * structure. Otherwise it exports every journal article structure in the scope group, the
     * group's generic structure templates, and, when adt is set, templates grouped by class name
     * under an ADT folder.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    private static void export(HttpServletRequest request, HttpServletResponse response, ResourceRequest resourceRequest) throws IOException {

        log.debug("export");
        ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long scopeGroupId = themeDisplay.getScopeGroupId();
        PortletConfig portletConfig = (PortletConfig) resourceRequest.getAttribute("javax.portlet.config");
        Locale locale = themeDisplay.getLocale();

        // Gives a twelve-digit minute timestamp in the user's time zone, which is used in the
        // default zip name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

        // Keys are structure objects and values are lists of Object arrays holding a file name and
        // a temporary file. The adt map is written separately under the ADT folder.
        Map<DDMStructure,List<Object>> ddmStructures = new HashMap<>();
        Map<DDMStructure,List<Object>> ddmStructuresAdt = new HashMap<>();

        // The name is the translated zip-name key, a dash, the group's friendly URL, a dash, the
        // timestamp, and .zip. The single-structure branch replaces it.
        String zipName = LanguageUtil.get(request, "zip-name") + "-" + themeDisplay.getScopeGroup().getFriendlyURL() + "-" + simpleDateFormat.format(new Date()) + ".zip";

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        File fileZIP = null;

        try {

            List<Object> arrayFicheros = null;

            long structureId = ParamUtil.getLong(resourceRequest, "structureId");
            boolean adt = ParamUtil.getBoolean(resourceRequest, "adt");

            if(log.isDebugEnabled()) {
                log.debug("structureId: " + structureId);
                log.debug("adt: " + adt);
            }

            // The mode is chosen by whether structureId is 0: a missing parameter selects the
            // whole-group export.
            if(Validator.isNotNull(structureId)){
                arrayFicheros = new ArrayList<>();
                DDMStructure ddmStructure = DDMStructureLocalServiceUtil.getStructure(structureId);

                // For a single structure, the download is named after it, for example News.zip.
                zipName = ddmStructure.getName(locale) + ".zip";

                String xsd = ddmStructure.getDefinition();
                File estructuraArticuloFile = FileUtil.createTempFile(xsd.getBytes());
                arrayFicheros.add(estructuraArticuloFile);

                List<DDMTemplate> ddmTemplates = ddmStructure.getTemplates();
                // The list that reaches the map holds only template entries. The definition itself
                // goes into the archive from getDefinition in the zip loop.
                arrayFicheros = buildDDMTemplateFiles(ddmTemplates, locale);

                ddmStructures.put(ddmStructure, arrayFicheros);

            }else{

                // Journal article structures are selected by this class name id. The DDMStructure
                // id identifies templates bound to structures, and it is also excluded from the
                // adt scan.
                long journalArticleClassNameId = ClassNameLocalServiceUtil.getClassNameId("com.liferay.journal.model.JournalArticle");
                long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);

                log.debug("scopeGroupId: " + scopeGroupId);
                log.debug("journalArticleClassNameId: " + journalArticleClassNameId);
                log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);

                //primero miramos si hay ddmstructures en el groupId
                List<DDMStructure> structures = DDMStructureLocalServiceUtil.getStructures(scopeGroupId, journalArticleClassNameId);

                // Each structure of the group gets its own list, so templates never mix between
                // folders.
                for(DDMStructure ddmStructure : structures){

                    log.debug("ddmStructure: "+ddmStructure.getName(locale));

                    arrayFicheros = new ArrayList<>();

                    String xsd = ddmStructure.getDefinition();
                    File estructuraArticuloFile = FileUtil.createTempFile(xsd.getBytes());
                    arrayFicheros.add(estructuraArticuloFile);

                    List<DDMTemplate> ddmTemplates = ddmStructure.getTemplates();
                    for(DDMTemplate ddmTemplate : ddmTemplates) {
                        log.debug("ddmTemplate: "+ddmTemplate.getName(locale));
                    }

                    arrayFicheros = buildDDMTemplateFiles(ddmTemplates, locale);

                    ddmStructures.put(ddmStructure, arrayFicheros);
                }

                //seguimos con las ddm templates basic
                long resourceClassNameId = 0;

                // A newly created structure carries these group-level templates into the zip loop.
                // Counter increment uses up one id for it.
                List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplates(scopeGroupId, ddmStructureClassNameId, resourceClassNameId);
                DDMStructure ddmStructure = DDMStructureLocalServiceUtil.createDDMStructure(CounterLocalServiceUtil.increment(DDMStructure.class.toString()));
                // The name "-" passes the name check in the zip loop, so these templates get their
                // own folder rather than the zip root.
                ddmStructure.setName("-", locale);

                arrayFicheros = buildDDMTemplateFiles(ddmTemplates, locale);

                // An empty template list adds no entry, so no empty folder appears for it.
                if(Validator.isNotNull(arrayFicheros) && arrayFicheros.size() > 0) {
                    ddmStructures.put(ddmStructure,arrayFicheros);
                }

                if(adt){
                    long resourceClassNameIdAdt = 0;

                    //ahora tenemos que ir a las app
                    List<DDMTemplate> ddmTemplatesAdt = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(scopeGroupId, resourceClassNameIdAdt);
                    // Collects each distinct class name id among the group's templates, except the
                    // structure class, so that each application gets one folder.
                    long[] classNameIds = new long[0];
                    for(DDMTemplate ddmTemplate : ddmTemplatesAdt) {
                        if (!ObjectUtils.equals(ddmTemplate.getClassNameId(), ddmStructureClassNameId) &&
                            !ArrayUtil.contains(classNameIds, ddmTemplate.getClassNameId())) {
                            classNameIds = ArrayUtil.append(classNameIds, ddmTemplate.getClassNameId());
                        }
                    }
                    for(long classNameId : classNameIds) {
                        log.debug("classNameId: "+classNameId);
                        ClassName className = ClassNameLocalServiceUtil.getClassName(classNameId);

                        // A placeholder structure named after the class name value; it only serves
                        // as a map key and folder label.
                        DDMStructure ddmStructureAdt = DDMStructureLocalServiceUtil.createDDMStructure(CounterLocalServiceUtil.increment(DDMStructure.class.toString()));
                        ddmStructureAdt.setName(className.getValue());

                        // Fetches all templates of that class name in the group, each of which
                        // becomes a file under ADT.
                        ddmTemplatesAdt = DDMTemplateLocalServiceUtil.getTemplates(themeDisplay.getScopeGroupId(), classNameId, resourceClassNameIdAdt);
                        log.debug("ddmTemplates: "+ddmTemplatesAdt.size());
                        arrayFicheros = buildDDMTemplateFiles(ddmTemplatesAdt, locale);

                        if(Validator.isNotNull(arrayFicheros) && arrayFicheros.size() > 0) {
                            ddmStructuresAdt.put(ddmStructureAdt, arrayFicheros);
                        }
                    }

                }

            }

            // Debug listing of every planned entry; it relies on the same two-slot array layout as
            // the zip loop.
            if(log.isDebugEnabled()){

                log.debug("Estructuras");

                for(Map.Entry<DDMStructure,List<Object>> mapDDMStructure: ddmStructures.entrySet()) {

                    DDMStructure estructura = mapDDMStructure.getKey();
                    List<Object> ficheros= mapDDMStructure.getValue();

                    log.debug("Estructura: "+estructura.getName(locale));

                    for(Object objeto : ficheros){
                        Object[] ficherosObjeto = (Object[])objeto;
                        String nombreFichero = (String)ficherosObjeto[0];
                        File fichero = (File)ficherosObjeto[1];

                        log.debug("\tFichero: "+nombreFichero + ", size: " + fichero.length());
                    }
                }
            }

            //creamos el fichero zip
            fileZIP = FileUtil.createTempFile();
            // The streams are kept in outer variables so that the finally block can close them on
            // both success and failure.
            fos = new FileOutputStream(fileZIP);
            zos = new ZipOutputStream(fos);

            for(Map.Entry<DDMStructure,List<Object>> mapDDMStructure: ddmStructures.entrySet()) {

                String folderName = "";

                DDMStructure estructura = mapDDMStructure.getKey();
                List<Object> ficheros= mapDDMStructure.getValue();

                // When a structure has no name, no folder is made and its template files go to the
                // zip root.
                if(Validator.isNotNull(estructura.getName(locale))) {
                    // For example, a structure named News with key NEWS gives the folder
                    // News-NEWS/.
                    folderName = estructura.getName(locale) + "-" + estructura.getStructureKey() + "/";
                    zos.putNextEntry(new ZipEntry(folderName));

                    // The extension is the storage type, so with storage type json the definition
                    // is written as News.json inside the folder.
                    String nombreEstructura = estructura.getName(locale) + "." + estructura.getStorageType();
                    File estructuraArticuloFile = FileUtil.createTempFile(estructura.getDefinition().getBytes());

                    zos.putNextEntry(new ZipEntry(folderName + nombreEstructura));
                    zos.write(FileUtil.getBytes(estructuraArticuloFile));
                    zos.closeEntry();
                }

                // Each template becomes folder plus file name, for example
                // News-NEWS/Card-CARD.ftl.
                for(Object objeto : ficheros){
                    Object[] ficherosObjeto = (Object[])objeto;
                    String nombreFichero = (String)ficherosObjeto[0];
                    File fichero = (File)ficherosObjeto[1];

                    zos.putNextEntry(new ZipEntry(folderName + nombreFichero));
                    zos.write(FileUtil.getBytes(fichero));
                    zos.closeEntry();
                }
            }

            // The ADT folder is written only when adt was requested and at least one class name
            // produced templates.
            if(adt && ddmStructuresAdt.size() > 0){

                String folderName = "ADT/";
                zos.putNextEntry(new ZipEntry(folderName));
                zos.closeEntry();

                for(Map.Entry<DDMStructure,List<Object>> mapDDMStructure: ddmStructuresAdt.entrySet()) {

                    DDMStructure estructura = mapDDMStructure.getKey();
                    List<Object> ficheros= mapDDMStructure.getValue();

                    if(Validator.isNotNull(estructura.getName(locale))) {
                        // For example, a class name value X gives the folder ADT/X/.
                        folderName = "ADT/" + estructura.getName(locale) + "/";
                        zos.putNextEntry(new ZipEntry(folderName));
                        zos.closeEntry();
                    }

                    for(Object objeto : ficheros){
                        Object[] ficherosObjeto = (Object[])objeto;
                        String nombreFichero = (String)ficherosObjeto[0];
                        File fichero = (File)ficherosObjeto[1];

                        zos.putNextEntry(new ZipEntry(folderName + nombreFichero));
                        zos.write(FileUtil.getBytes(fichero));
                        zos.closeEntry();
                    }
                }
            }

        }catch (Exception e) {
            // On any failure only the message is logged. Setting fileZIP to null makes the finally
            // block, which still runs despite the return, skip sending a partial zip.
            log.error(e.getMessage());
            fileZIP = null;
            return;
        }finally {
            // The zip stream is closed before the file stream, so its central directory is
            // flushed. The file is read for sending only after both are closed, so the sent bytes
            // form a complete archive.
            if (Validator.isNotNull(zos)) {
                zos.close();
            }
            if (Validator.isNotNull(fos)) {
                fos.close();
            }
            if (Validator.isNotNull(fileZIP)) {

                String contentType = MimeTypesUtil.getContentType(zipName);

                // The content type is derived from the zip name's extension.
                ServletResponseUtil.sendFile(request, response, zipName, FileUtil.getBytes(fileZIP), contentType);
            }
        }

    }

    /**
     * Turns each template into a two-slot array: slot 0 is the file name and slot 1 is a temporary
     * file holding the script. Every reader of these lists casts the slots in that order. An empty
     * input returns an empty list.
     */
    private static List<Object> buildDDMTemplateFiles(List<DDMTemplate> ddmTemplates, Locale locale) throws IOException {
        List<Object> arrayFicheros = new ArrayList<>();
        for(DDMTemplate ddmTemplate : ddmTemplates) {

            String extension = ddmTemplate.getLanguage();
            String contenido = ddmTemplate.getScript();

            // For example, a template named Card with key CARD in language ftl gives
            // Card-CARD.ftl.
            String nombreFichero = ddmTemplate.getName(locale) + "-" + ddmTemplate.getTemplateKey() + "." + extension;
            // String.getBytes without arguments encodes the script in the platform default
            // charset.
            File ficheroAdapter = FileUtil.createTempFile(contenido.getBytes());

            Object[] ficheroAdatadorObject = {nombreFichero, ficheroAdapter};
            arrayFicheros.add(ficheroAdatadorObject);

        }

        return arrayFicheros;
    }
}
