// Portal stand-in (stubs/): stands in for the portal's kernel services.
package as.asac.asacutils.stubs;

import com.liferay.counter.kernel.service.CounterLocalServiceWrapper;
import com.liferay.portal.kernel.exception.NoSuchModelException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.RequiredOrganizationException;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.security.pwd.PasswordEncryptor;
import com.liferay.portal.kernel.security.pwd.PasswordEncryptorUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceWrapper;
import com.liferay.portal.kernel.service.CompanyLocalServiceWrapper;
import com.liferay.portal.kernel.service.GroupLocalServiceWrapper;
import com.liferay.portal.kernel.service.OrganizationLocalServiceWrapper;
import com.liferay.portal.kernel.service.PortletLocalServiceWrapper;
import com.liferay.portal.kernel.service.RoleLocalServiceWrapper;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceWrapper;
import com.liferay.portal.kernel.service.UserLocalServiceWrapper;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the portal's own (kernel) services: company, groups, users (their passwords encrypted),
 * roles, organizations, class names, counter and portlets (pages: LayoutServices), on the in-memory
 * Store. Each extends Liferay's wrapper of the service (with no delegate) and overrides only the called
 * methods.
 */
public class PortalServices {

	/**
	 * Throws the general NoSuchModelException for any missing model, unlike the portal, whose
	 * services throw the model's own subclass, such as NoSuchUserException or
	 * NoSuchGroupException, so a catch of such a subclass does not catch it here.
	 */
	public static <T> T found(T model, Class<?> type, long primaryKey) throws PortalException {
		if (model == null) {
			throw new NoSuchModelException("No " + type.getSimpleName() + " with the primary key " + primaryKey);
		}
		return model;
	}

	public static class ClassNameLocalServiceStandIn extends ClassNameLocalServiceWrapper {

		public ClassNameLocalServiceStandIn() {
			super(null);
		}

		@Override
		public ClassName fetchClassName(long classNameId) {
			return Store.get(ClassName.class, classNameId);
		}

		@Override
		public ClassName getClassName(long classNameId) throws PortalException {
			return found(fetchClassName(classNameId), ClassName.class, classNameId);
		}

		@Override
		public synchronized ClassName getClassName(String value) {
			ClassName className = Store.first(ClassName.class, "value", value);
			return (className != null) ? className : Store.add(ClassName.class, "value", value);
		}

		@Override
		public long getClassNameId(Class<?> clazz) {
			return getClassNameId(clazz.getName());
		}

		@Override
		public long getClassNameId(String value) {
			return getClassName(value).getClassNameId();
		}

	}

	public static class CompanyLocalServiceStandIn extends CompanyLocalServiceWrapper {

		public CompanyLocalServiceStandIn() {
			super(null);
		}

		@Override
		public Company fetchCompany(long companyId) {
			return Store.get(Company.class, companyId);
		}

		@Override
		public Company getCompany(long companyId) throws PortalException {
			return found(fetchCompany(companyId), Company.class, companyId);
		}

		@Override
		public Company getCompanyById(long companyId) throws PortalException {
			return getCompany(companyId);
		}

	}

	public static class CounterLocalServiceStandIn extends CounterLocalServiceWrapper {

		public CounterLocalServiceStandIn() {
			super(null);
		}

		@Override
		public long increment() {
			return Store.increment();
		}

		/**
		 * The counter name is ignored, so every named counter draws from the one Store counter,
		 * unlike the portal, which keeps a separate count for each name.
		 */
		@Override
		public long increment(String name) {
			return Store.increment();
		}

		/**
		 * Does nothing in this stub, unlike the portal, which resets the named counter.
		 */
		@Override
		public void reset(String name, long size) {
		}

	}

	public static class GroupLocalServiceStandIn extends GroupLocalServiceWrapper {

		public GroupLocalServiceStandIn() {
			super(null);
		}

		@Override
		public Group fetchGroup(long groupId) {
			return Store.get(Group.class, groupId);
		}

		@Override
		public Group getCompanyGroup(long companyId) throws PortalException {
			return getGroup(Store.get(Company.class, companyId).getGroupId());
		}

		@Override
		public List<Group> getCompanyGroups(long companyId, int start, int end) {
			return Store.page(Store.list(Group.class, "companyId", companyId), start, end);
		}

		@Override
		public Group getGroup(long groupId) throws PortalException {
			return found(fetchGroup(groupId), Group.class, groupId);
		}

		@Override
		public List<Group> getGroups(int start, int end) {
			return Store.page(Store.list(Group.class), start, end);
		}

	}

	public static class OrganizationLocalServiceStandIn extends OrganizationLocalServiceWrapper {

		public OrganizationLocalServiceStandIn() {
			super(null);
		}

		@Override
		public Organization deleteOrganization(long organizationId) throws PortalException {
			Organization organization = getOrganization(organizationId);
			if (!UserLocalServiceStandIn._users("organizationIds", organizationId).isEmpty() || !getOrganizations(organization.getCompanyId(), organizationId).isEmpty()) {
				throw new RequiredOrganizationException();
			}
			Store.remove(Store.get(Group.class, organization.getGroupId()));
			return Store.remove(organization);
		}

		@Override
		public Organization fetchOrganization(long organizationId) {
			return Store.get(Organization.class, organizationId);
		}

		@Override
		public Organization getOrganization(long organizationId) throws PortalException {
			return found(fetchOrganization(organizationId), Organization.class, organizationId);
		}

		@Override
		public List<Organization> getOrganizations(long companyId, long parentOrganizationId) {
			return Store.list(Organization.class, "companyId", companyId, "parentOrganizationId", parentOrganizationId);
		}

		@Override
		public List<Organization> getOrganizations(int start, int end) {
			return Store.page(Store.list(Organization.class), start, end);
		}

	}

	public static class PortletLocalServiceStandIn extends PortletLocalServiceWrapper {

		public PortletLocalServiceStandIn(Portlet portlet) {
			super(null);

			_portlet = portlet;
		}

		@Override
		public PortletApp getPortletApp(String servletContextName) {
			return StandIn.of(PortletApp.class, (name, args) -> name.equals("isWARFile") ? Boolean.TRUE : name.equals("getServletContextName") ? servletContextName : StandIn.UNSUPPORTED);
		}

		/**
		 * The company is ignored and only the one portlet given to the constructor is known; any
		 * other id gives null.
		 */
		@Override
		public Portlet getPortletById(long companyId, String portletId) {
			return _portlet.getPortletId().equals(portletId) ? _portlet : null;
		}

		@Override
		public Portlet getPortletById(String portletId) {
			return getPortletById(0, portletId);
		}

		private final Portlet _portlet;

	}

	public static class RoleLocalServiceStandIn extends RoleLocalServiceWrapper {

		public RoleLocalServiceStandIn() {
			super(null);
		}

		@Override
		public Role fetchRole(long roleId) {
			return Store.get(Role.class, roleId);
		}

		@Override
		public Role fetchRole(long companyId, String name) {
			return Store.first(Role.class, "companyId", companyId, "name", name);
		}

		@Override
		public Role getRole(long roleId) throws PortalException {
			return found(fetchRole(roleId), Role.class, roleId);
		}

		@Override
		public Role getRole(long companyId, String name) throws PortalException {
			return found(fetchRole(companyId, name), Role.class, 0);
		}

		@Override
		public List<Role> getRoles(long companyId, int[] types) {
			return Store.list(Role.class, role -> (role.getCompanyId() == companyId) && java.util.Arrays.stream(types).anyMatch(type -> type == role.getType()));
		}

	}

	public static class UserGroupRoleLocalServiceStandIn extends UserGroupRoleLocalServiceWrapper {

		public UserGroupRoleLocalServiceStandIn() {
			super(null);
		}

		@Override
		public List<UserGroupRole> getUserGroupRoles(long userId, long groupId) {
			return Store.list(UserGroupRole.class, "userId", userId, "groupId", groupId);
		}

	}

	public static class UserLocalServiceStandIn extends UserLocalServiceWrapper {

		public UserLocalServiceStandIn() {
			super(null);
		}

		@Override
		public User fetchUser(long userId) {
			return Store.get(User.class, userId);
		}

		@Override
		public User getUser(long userId) throws PortalException {
			return found(fetchUser(userId), User.class, userId);
		}

		@Override
		public User fetchUserByEmailAddress(long companyId, String emailAddress) {
			return Store.first(User.class, "companyId", companyId, "emailAddress", emailAddress);
		}

		@Override
		public User fetchUserById(long userId) {
			return fetchUser(userId);
		}

		@Override
		public List<User> getGroupUsers(long groupId) {
			return _users("groupIds", groupId);
		}

		@Override
		public List<User> getOrganizationUsers(long organizationId) {
			return _users("organizationIds", organizationId);
		}

		@Override
		public List<User> getRoleUsers(long roleId) {
			return _users("roleIds", roleId);
		}

		@Override
		public List<User> getUsers(int start, int end) {
			return Store.page(Store.list(User.class), start, end);
		}

		/**
		 * password2 and silentUpdate are ignored and password1 is not checked against the second
		 * password or any password policy, unlike the portal, which rejects two passwords that
		 * don't match.
		 */
		@Override
		public User updatePassword(long userId, String password1, String password2, boolean passwordReset, boolean silentUpdate) throws PortalException {
			User user = getUser(userId);
			user.setPassword(PasswordEncryptorUtil.encrypt(password1));
			user.setPasswordEncrypted(true);
			user.setPasswordReset(passwordReset);
			user.setPasswordModifiedDate(new java.util.Date());
			return Store.update(user);
		}

		private static List<User> _users(String field, long id) {
			return Store.list(User.class, user -> Store.values(user, field).stream().anyMatch(value -> Model.convert(value, long.class).equals(id)));
		}

	}

	public static void register() {
		new PasswordEncryptorUtil().setPasswordEncryptor(StandIn.of(PasswordEncryptor.class, (name, args) -> name.equals("encrypt") ? _encrypt((String)args[args.length - 2], (String)args[args.length - 1]) : StandIn.UNSUPPORTED));
		PortalStandIn.register(com.liferay.portal.kernel.service.ClassNameLocalService.class, new ClassNameLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.CompanyLocalService.class, new CompanyLocalServiceStandIn());
		PortalStandIn.register(com.liferay.counter.kernel.service.CounterLocalService.class, new CounterLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.GroupLocalService.class, new GroupLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.OrganizationLocalService.class, new OrganizationLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.RoleLocalService.class, new RoleLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.UserGroupRoleLocalService.class, new UserGroupRoleLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.service.UserLocalService.class, new UserLocalServiceStandIn());
		PortalStandIn.register(com.liferay.portal.kernel.security.permission.PermissionCheckerFactory.class, StandIn.of(com.liferay.portal.kernel.security.permission.PermissionCheckerFactory.class, (name, args) -> name.equals("create") ? PortalStandIn.permissionChecker((User)args[0]) : StandIn.UNSUPPORTED));
		Model.on(Group.class, "isOrganization", (group, args) -> Model.getLong(group, "organizationId") != 0);
		Model.on(Group.class, "getDescriptiveName", (group, args) -> ((Group)group).getName(LocaleUtil.getSiteDefault()));
		// Gives the screen name, unlike the portal, which builds the full name from the user's
		// first, middle and last names.
		Model.on(User.class, "getFullName", (user, args) -> Model.get(user, "screenName"));
		// Every user gets the site default locale, and on the next line the default time zone,
		// whatever language or time zone is set on the user, unlike the portal, which uses the
		// user's own settings.
		Model.on(User.class, "getLocale", (user, args) -> LocaleUtil.getSiteDefault());
		Model.on(User.class, "getTimeZone", (user, args) -> TimeZoneUtil.getDefault());
	}

	/**
	 * The portal's password encryption, a salted SHA-256: Base64 of an 8-byte salt followed by the digest
	 * of the salt and the password. An encrypted password given lends its salt, so that a plain password
	 * can be checked against it.
	 */
	private static String _encrypt(String password, String encryptedPassword) throws Exception {
		byte[] salt = new byte[8];
		if (encryptedPassword == null) {
			new SecureRandom().nextBytes(salt);
		}
		else {
			System.arraycopy(Base64.getDecoder().decode(encryptedPassword), 0, salt, 0, salt.length);
		}
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update(salt);
		byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));
		byte[] encrypted = Arrays.copyOf(salt, salt.length + digest.length);
		System.arraycopy(digest, 0, encrypted, salt.length, digest.length);
		return Base64.getEncoder().encodeToString(encrypted);
	}

}
