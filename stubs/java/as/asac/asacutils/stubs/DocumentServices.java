package as.asac.asacutils.stubs;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceWrapper;

/**
 * Stand-in for the portal's document library services: folders and file entries with their versions,
 * on the in-memory Store.
 */
public class DocumentServices {

	public static class DLFileEntryLocalServiceStandIn extends DLFileEntryLocalServiceWrapper {

		public DLFileEntryLocalServiceStandIn() {
			super(null);
		}

		@Override
		public DLFileEntry fetchDLFileEntryByUuidAndGroupId(String uuid, long groupId) {
			return Store.first(DLFileEntry.class, "uuid", uuid, "groupId", groupId);
		}

	}

	public static void register() {
		Store.register(DLFileEntry.class, "fileEntryId");
		PortalStandIn.register(com.liferay.document.library.kernel.service.DLFileEntryLocalService.class, new DLFileEntryLocalServiceStandIn());
	}

}
