/*
 * Holds the portlet name used by the panel app's id and reference filter.
 */
package as.asac.asacutils.constants;

public class AsacUtilsPortletKeys {

	public static final String AsacUtils = "AsacUtils";
}
