/*
 * Adds the AsacUtils portlet as an entry in the site-apps panel category and shows it only to
 * company administrators. OSGi injects the portlet whose javax.portlet.name matches the same key
 * that getPortletId returns, and isShow decides visibility from the group's company.
 */
package as.asac.asacutils.application.list;

import as.asac.asacutils.constants.AsacUtilsPortletKeys;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.security.permission.PermissionChecker;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * An order of 999 sets the entry's sort position within site-apps, and immediate activates the
 * component as soon as its portlet reference is satisfied.
 */
@Component(
		immediate = true,
		property = { "panel.app.order:Integer=999", "panel.category.key=site-apps" },
		service = PanelApp.class
	)
public class AsactUtilsPortletPanelApp extends BasePanelApp {
	
	@Override
    public String getPortletId() {

        return AsacUtilsPortletKeys.AsacUtils;
    }
	
	@Override
    @Reference(target = "(javax.portlet.name=" + AsacUtilsPortletKeys.AsacUtils + ")",	unbind = "-")
    public void setPortlet(Portlet portlet) {
        super.setPortlet(portlet);
    }
	
	@Override
    public boolean isShow(PermissionChecker permissionChecker, Group group) throws PortalException {
		// This returns true only for an administrator of the group's own company, so all other
		// users never see the entry.
		return permissionChecker.isCompanyAdmin(group.getCompanyId());
    }

}
