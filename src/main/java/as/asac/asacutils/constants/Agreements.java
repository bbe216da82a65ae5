/*
 * Defines 25 field key names as string constants, then lists them again as a String array and as
 * an enum. The array and the enum share one order, which differs from the declaration order of the
 * constants.
 */
package as.asac.asacutils.constants;

public interface Agreements {
	
	public static final String 
		MASTERCOLUMN = "MasterColumn",
		ARTICLEID = "ArticleId",
		TITLE = "Title",
		DESCRIPTION = "Description",
		PRIORITY = "Priority",
		CREATEDATE = "CreateDate",
		MODIFIEDDATE = "ModifiedDate",
		DISPLAYDATE = "DisplayDate",
		EXPIRATIONDATE = "ExpirationDate",
		PAGEICON = "PageIcon",
		PAGEPLID = "PagePlid",
		VISIBLE = "Visible",
		CONTENT = "Content",
		CATEGORIES = "Categories",
		TAGS = "Tags",
		ICON = "Icon",
		SCREENNAME = "ScreenName",
		ASSETLINK = "AssetLink",
		URLTITLE = "UrlTitle",
		FRIENDLYURL = "FriendlyUrl",
		NAME = "Name",
		PRIVATELAYOUT = "PrivateLayout",
		IMAGE = "Image",
		BACKGROUND = "Background",
		TYPE = "Type";
	
	/**
	 * Index i here and ordinal i in AgreementsEnum name the same key, for example index 9 is
	 * VISIBLE in both, so keep the two lists in step when adding or reordering.
	 */
	public static final String [] agreements = {MASTERCOLUMN, ARTICLEID, TITLE, DESCRIPTION, PRIORITY, CREATEDATE, MODIFIEDDATE,
												DISPLAYDATE, EXPIRATIONDATE, VISIBLE, PAGEICON, CONTENT, CATEGORIES,
												TAGS, ICON, SCREENNAME, PAGEPLID, ASSETLINK, URLTITLE, FRIENDLYURL,
												NAME, PRIVATELAYOUT, IMAGE, BACKGROUND, TYPE};
	
	/**
	 * The enum constants are the upper-case field names, not the string values, so
	 * MASTERCOLUMN.name() gives "MASTERCOLUMN" rather than "MasterColumn".
	 */
	public static enum AgreementsEnum {
		MASTERCOLUMN, ARTICLEID, TITLE, DESCRIPTION, PRIORITY, CREATEDATE, MODIFIEDDATE,
		DISPLAYDATE, EXPIRATIONDATE, VISIBLE, PAGEICON, CONTENT, CATEGORIES,
		TAGS, ICON, SCREENNAME, PAGEPLID, ASSETLINK, URLTITLE, FRIENDLYURL,
		NAME, PRIVATELAYOUT, IMAGE, BACKGROUND, TYPE
	}

}
