// Portal stand-in (stubs/): stands in for the portal's message bus and mail service.
package as.asac.asacutils.stubs;

import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.template.MailTemplate;
import com.liferay.mail.kernel.template.MailTemplateContext;
import com.liferay.mail.kernel.template.MailTemplateContextBuilder;
import com.liferay.mail.kernel.template.MailTemplateFactory;
import com.liferay.mail.kernel.service.MailService;
import com.liferay.mail.kernel.service.MailServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.messaging.MessageBus;
import com.liferay.portal.kernel.notifications.UserNotificationHandler;
import com.liferay.portal.kernel.util.EscapableLocalizableFunction;
import com.liferay.portal.kernel.util.EscapableObject;
import com.liferay.portal.kernel.util.SubscriptionSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the portal's message bus, notification handlers and mail service. The message bus hands
 * a subscription sender on to be flushed, as the portal's listener of liferay/subscription_sender does;
 * one notification handler delivers, as the portal's own do; mail templates take their [$KEY$] terms
 * from the context. The mail server is
 * not rebuilt: the mail service writes each message it is handed (from, to, subject, body) to the log,
 * and keeps it for reading back.
 */
public class MailStandIn {

	public static final List<MailMessage> MESSAGES = new ArrayList<>();

	public static void register() {
		PortalStandIn.register(MessageBus.class, StandIn.of(MessageBus.class, (name, args) -> {
			if (!name.equals("sendMessage")) {
				return StandIn.UNSUPPORTED;
			}
			Object payload = ((Message)args[1]).getPayload();
			if (payload instanceof SubscriptionSender) {
				((SubscriptionSender)payload).flushNotifications();
			}
			return null;
		}));
		// The portal's portlets register their notification handlers; without any, no notification is delivered

		PortalStandIn.register(UserNotificationHandler.class, StandIn.of(UserNotificationHandler.class, (name, args) -> {
			switch (name) {
				case "getPortletId": return "AsacUtils";
				case "getSelector": return "";
				case "isDeliver": return true;
				default: return StandIn.UNSUPPORTED;
			}
		}));
		PortalStandIn.register(MailTemplateFactory.class, StandIn.of(MailTemplateFactory.class, (name, args) -> {
			if (name.equals("createMailTemplateContextBuilder")) {
				Map<String, Object> replacements = new LinkedHashMap<>();
				Object[] builder = new Object[1];
				builder[0] = StandIn.of(MailTemplateContextBuilder.class, (builderName, builderArgs) -> {
					switch (builderName) {
						case "put": replacements.put((String)builderArgs[0], builderArgs[1]); return builder[0];
						case "build": return _context(replacements);
						default: return StandIn.UNSUPPORTED;
					}
				});
				return builder[0];
			}
			if (!name.equals("createMailTemplate")) {
				return StandIn.UNSUPPORTED;
			}

			// The template's [$KEY$] terms take the context's values

			String template = (String)args[0];
			return StandIn.of(MailTemplate.class, (templateName, templateArgs) -> {
				if (!templateName.equals("renderAsString")) {
					return StandIn.UNSUPPORTED;
				}
				String text = template;
				for (Map.Entry<String, Object> replacement : _replacements.get(templateArgs[1]).entrySet()) {
					Object value = replacement.getValue();
					String valueText = (value instanceof EscapableLocalizableFunction) ? ((EscapableLocalizableFunction)value).getOriginalValue((java.util.Locale)templateArgs[0]) : (value instanceof EscapableObject) ? String.valueOf(((EscapableObject<?>)value).getOriginalValue()) : String.valueOf(value);
					text = text.replace(replacement.getKey(), valueText);
				}
				return text;
			});
		}));
		new MailServiceUtil().setService(StandIn.of(MailService.class, (name, args) -> {
			if (!name.equals("sendEmail")) {
				return StandIn.UNSUPPORTED;
			}
			MailMessage mailMessage = (MailMessage)args[0];
			synchronized (MESSAGES) {
				MESSAGES.add(mailMessage);
			}
			_log.info("mail {from: " + mailMessage.getFrom() + ", to: " + Arrays.toString(mailMessage.getTo()) + ", subject: " + mailMessage.getSubject() + ", body: " + mailMessage.getBody() + "}");
			return null;
		}));
	}

	private static MailTemplateContext _context(Map<String, Object> replacements) {
		MailTemplateContext[] context = new MailTemplateContext[1];
		context[0] = StandIn.of(MailTemplateContext.class, (name, args) -> {
			if (!name.equals("aggregateWith")) {
				return StandIn.UNSUPPORTED;
			}
			Map<String, Object> aggregated = new LinkedHashMap<>(replacements);
			aggregated.putAll(_replacements.get(args[0]));
			return _context(aggregated);
		});
		_replacements.put(context[0], replacements);
		return context[0];
	}

	private static final Map<Object, Map<String, Object>> _replacements = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

	private static final Log _log = LogFactoryUtil.getLog(MailStandIn.class);

}
