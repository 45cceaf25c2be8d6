/*
 * Builds and sends custom IQ requests over a Smack XMPPConnection: user and group-member
 * discovery, the user's rooms, last log-off time, reading and setting MUC receipts, and MUC
 * subscriptions. It also extracts the message text from subscription event items. The discovery
 * and receipt methods check for a logged-in user JID, address the IQ to the service domain, then
 * block in nextResultOrThrow for the reply. Casts on the replies hold only after
 * addCustomProviders has registered the parsers for these namespaces, so it has to run before the
 * queries. addSASLExternalMechanism installs the EXTERNAL login mechanism.
 */
package com.selreto.helpers.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.disco.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.pubsub.Item;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

public class QXMPPExtensions {

    /**
     * Namespace of the user discovery query; addCustomProviders makes its replies parse as
     * DiscoverItems.
     */
    private static final String NS_USER_DISCO = "qmunicate:user:disco";
    /**
     * Namespace of the all-groups member query, parsed the same way as NS_USER_DISCO.
     */
    private static final String NS_USER_DISCO_1 = "qmunicate:user:disco:1";
    /**
     * One namespace for both reading and setting MUC receipts; replies go through
     * QXMPPDiscoverItemsProvider.
     */
    private static final String NS_MUC_RECEIPTS = "qmunicate:muc:receipts";

    /**
     * Timber tag for the SASL registration log lines.
     */
    public static final String TAG = "QXMPPExtensions";


    //**************** Users Discovery ***********************

    /**
     * Sends a user discovery query to the server, optionally for a specific group.
     *
     * @param connection The XMPP connection.
     * @param forGroup The group whose users should be discovered. If null, the JID of
     *                 the current user is sent instead.
     * @return The discovered items; or null if the current user has no JID or the
     *         request fails.
     */
    public static List<DiscoverItems.Item> discoverUsers(final XMPPConnection connection,
                                                         final EntityBareJid forGroup){

        // An empty query whose only content is the jid attribute.
        IQ discoverUsersIQ = new IQ("query", NS_USER_DISCO){

            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // optAttribute leaves the attribute out when its value is null. Here the value is
                // the group JID or, when forGroup is null, the full JID of the logged-in user.
                xml.optAttribute("jid", forGroup==null ? connection.getUser(): forGroup);
                xml.rightAngleBracket();
                return xml;
            }
        };

        // Discovery only reads data, so the IQ is a get.
        discoverUsersIQ.setType(IQ.Type.get);

        try{
            // Check if valid JID for the current user exists.
            EntityFullJid userFullJID = connection.getUser();
            // Without a logged-in JID nothing is sent; an exception from getUser also gives null.
            if (userFullJID == null)
                return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // Addressed to the XMPP service domain, not to a user or room.
        discoverUsersIQ.setTo(connection.getXMPPServiceDomain());

        try{
            StanzaCollector stanzaCollector = connection.createStanzaCollectorAndSend(discoverUsersIQ);
            // Blocks until the reply arrives or the collector times out. An error reply throws
            // XMPPErrorException, which falls through to the null return.
            IQ usersResult = (IQ) stanzaCollector.nextResultOrThrow();
            // This cast holds only when the NS_USER_DISCO provider from addCustomProviders parsed
            // the reply. ClassCastException is not among the caught types, so it reaches the
            // caller.
            DiscoverItems discoveredUsers = (DiscoverItems) usersResult;
            return discoveredUsers.getItems();
        }catch (SmackException.NoResponseException | XMPPException.XMPPErrorException |
                InterruptedException | SmackException.NotConnectedException e){

            e.printStackTrace();
        }

        return null;
    }


    /**
     * Sends a discovery query for the members of all groups.
     *
     * @param connection The XMPP connection.
     * @return The discovered items; or null if the current user has no JID or the
     *         request fails.
     */
    public static List<DiscoverItems.Item> discoverAllGroupsMembers(final XMPPConnection connection)
    {

        // Uses the ":1" namespace, for which addCustomProviders registers the disco items parser
        // the cast below needs.
        IQ discoverUsersIQ = new IQ("query", NS_USER_DISCO_1){

            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // No attributes: the whole request is an empty query element.
                xml.rightAngleBracket();
                return xml;
            }
        };

        discoverUsersIQ.setType(IQ.Type.get);

        try{
            // Check if valid JID for the current user exists.
            EntityFullJid userFullJID = connection.getUser();
            if (userFullJID == null)
                return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        discoverUsersIQ.setTo(connection.getXMPPServiceDomain());

        try{
            StanzaCollector stanzaCollector = connection.createStanzaCollectorAndSend(discoverUsersIQ);
            IQ usersResult = (IQ) stanzaCollector.nextResultOrThrow();
            // As in discoverUsers, null means no user or a failed request, not an empty result.
            DiscoverItems discoveredGroupMembers = (DiscoverItems) usersResult;
            return discoveredGroupMembers.getItems();
        }catch (SmackException.NoResponseException | XMPPException.XMPPErrorException |
                InterruptedException | SmackException.NotConnectedException e){

            e.printStackTrace();
        }

        return null;
    }

    //*************** MUC Rooms ********************

    public static List<HostedRoom>
    getUserRooms(XMPPConnection connection, Jid service) throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {


        // QMucDiscoIQ is already a get, so only its target is set here.
        QMucDiscoIQ mucDiscoIQ = new QMucDiscoIQ();
        mucDiscoIQ.setTo(service);

        try {
            EntityFullJid userJid = connection.getUser();
            // Returns null when there is no logged-in JID. Unlike the other discovery methods,
            // request failures are thrown to the caller.
            if (userJid == null)
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The generic nextResultOrThrow types the reply as DiscoverItems, which the muc:disco
        // provider from addCustomProviders produces.
        DiscoverItems discoverItems = connection.createStanzaCollectorAndSend(mucDiscoIQ)
                .nextResultOrThrow();
        List<DiscoverItems.Item> items = discoverItems.getItems();

        // Wraps each item as a HostedRoom in reply order; an empty reply gives an empty list.
        List<HostedRoom> answer = new ArrayList<>(items.size());
        for (DiscoverItems.Item item : items) {
            answer.add(new HostedRoom(item));
        }
        return answer;
    }


    //*************** Last Logoff ********************

    public static long getLastLogOff(XMPPConnection connection, String userId, String domain)
            throws XmppStringprepException, SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {

        // Uses the standard last-activity namespace, but the reply is read by the replacement
        // provider registered in addCustomProviders.
        IQ lastActivityRequest = new IQ("query", "jabber:iq:last"){

            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                return xml;
            }
        };

        // The target is the bare JID userId@domain; for example userId 42 and domain d give 42@d.
        // Text that is not a valid JID throws XmppStringprepException.
        BareJid jid = JidCreate.bareFrom(userId+"@"+domain);
        lastActivityRequest.setTo(jid);

        // Failures are thrown to the caller. The cast holds only when the custom jabber:iq:last
        // provider parsed the reply.
        QLastOffline results = (QLastOffline) connection.createStanzaCollectorAndSend(lastActivityRequest)
                .nextResultOrThrow();

        // This is 0 when the reply had no last_offline attribute, because the field is never set
        // then.
        long answer = results.getLastOffline();
        Timber.tag("SMACK").d("Received last log off time: %s", results);
        return answer;
    }


    //**********************MUC Receipts ***********************

    public static final String MUC_RECEIPT_TYPE_SUMMARY = "summary";
    /**
     * Like MUC_RECEIPT_TYPE_SUMMARY, a value for the type argument of getMUCReceipts, sent as the
     * resulttype attribute.
     */
    public static final String MUC_RECEIPT_TYPE_DETAILS = "details";

    /**
     * Asks the server for receipts of the given message IDs and returns the parsed items, or null
     * when there is no user or the request fails. Example: IDs m1 and m2 with type summary send a
     * query with resulttype='summary' and two item children, id='m1' and id='m2'.
     */
    public static List<QXMPPDiscoverItems.Item> getMUCReceipts(final XMPPConnection connection,
                                                        final List<String> messagesIds,
                                                        final String type)
    {

        IQ discoveredReceiptsIQ = new IQ("query", NS_MUC_RECEIPTS){

            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // A null type leaves out resulttype.
                xml.optAttribute("resulttype", type);
                xml.rightAngleBracket();

                for(String msgId : messagesIds){
                    // Each ID is XML-escaped so that quotes or angle brackets in it cannot break
                    // the attribute. An empty list sends a query with no items.
                    xml.append("<item id='").escape(msgId).append("'/>");
                }
                return xml;
            }
        };

        discoveredReceiptsIQ.setType(IQ.Type.get);


        try{
            // Check if valid JID for the current user exists.
            EntityFullJid userFullJID = connection.getUser();
            if (userFullJID == null)
                return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        discoveredReceiptsIQ.setTo(connection.getXMPPServiceDomain());

        try{
            StanzaCollector stanzaCollector = connection.createStanzaCollectorAndSend(discoveredReceiptsIQ);
            IQ receiptsResult = (IQ) stanzaCollector.nextResultOrThrow();
            // The receipts namespace is registered to QXMPPDiscoverItemsProvider, which makes this
            // cast hold.
            QXMPPDiscoverItems discoveredUsers = (QXMPPDiscoverItems) receiptsResult;
            return discoveredUsers.getItems();
        }catch (SmackException.NoResponseException | XMPPException.XMPPErrorException |
                InterruptedException | SmackException.NotConnectedException e){

            e.printStackTrace();
        }

        return null;
    }


    //*********************** Setting MUC Receipts ***********************

    public static boolean setMUCReceipts(final XMPPConnection connection, final LinkedHashMap<String, String> messagesMap) {

        // Writes one state per message ID in a set IQ. True means the server answered with a
        // result; false means there was no logged-in user or one of the caught failures occurred.
        IQ discoveredReceiptsIQ = new IQ("query", NS_MUC_RECEIPTS){

            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

                xml.rightAngleBracket();

                // LinkedHashMap keeps insertion order, so items are sent in the order the entries
                // were added; keys and values are both escaped. Example: an entry m1 mapped to
                // read sends <item id='m1' state='read'/>.
                for (Map.Entry<String, String> entry : messagesMap.entrySet()) {
                    xml.append("<item id='").escape(entry.getKey()).append("' state='").escape(entry.getValue()).append("'/>");
                }
                return xml;
            }
        };

        discoveredReceiptsIQ.setType(IQ.Type.set);


        try{
            // Check if valid JID for the current user exists.
            EntityFullJid userFullJID = connection.getUser();
            if (userFullJID == null)
                return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        discoveredReceiptsIQ.setTo(connection.getXMPPServiceDomain());

        try{
            StanzaCollector stanzaCollector = connection.createStanzaCollectorAndSend(discoveredReceiptsIQ);
            // The reply content is ignored; only the absence of an error counts.
            stanzaCollector.nextResultOrThrow();
            return true;
        } catch (SmackException.NoResponseException |
                XMPPException.XMPPErrorException |
                InterruptedException |
                SmackException.NotConnectedException e){

            e.printStackTrace();

            if (e instanceof XMPPException.XMPPErrorException){
                XMPPException.XMPPErrorException errorException = (XMPPException.XMPPErrorException) e;
                if (errorException.getXMPPError().getCondition() == XMPPError.Condition.service_unavailable){
                    return false;
                }
            }

            return false;
        }
    }


    //***************** QMucDiscoIQ ***********************

    private static class QMucDiscoIQ extends IQ
    {

        /**
         * addCustomProviders registers this namespace to DiscoverItemsProvider, so replies to this
         * IQ parse as DiscoverItems.
         */
        public static final String NAMESPACE = "qmunicate:muc:disco";
        public static final String ELEMENT = "query";

        public QMucDiscoIQ() {
            super(ELEMENT, NAMESPACE);
            // The type is fixed as get in the constructor, so callers only set the target.
            setType(IQ.Type.get);

        }


        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

            xml.rightAngleBracket();
            return xml;
        }
    }



    //***************** LastOffline ***********************

    private static class QLastOffline extends LastActivity
    {
        /**
         * Stays 0 unless the custom parser found a last_offline attribute.
         */
        private long mLastOffline;

        public long getLastOffline() {
            return mLastOffline;
        }

        public void setLastOffline(long lastOffline) {
            mLastOffline = lastOffline;
        }
    }

    //**************** Add Custom Providers ******************


    public static void addCustomProviders(){

        // Each registration maps an element name and namespace to a parser; three custom discovery
        // namespaces reuse Smack's DiscoverItemsProvider.
        ProviderManager.addIQProvider("query", "qmunicate:muc:disco", new DiscoverItemsProvider());
        ProviderManager.addIQProvider("query", "qmunicate:user:disco", new DiscoverItemsProvider());
        ProviderManager.addIQProvider("query", "qmunicate:user:disco:1", new DiscoverItemsProvider());
        ProviderManager.addIQProvider("query", "qmunicate:muc:receipts", new QXMPPDiscoverItemsProvider());
        // Lets getMucSubscribedRooms cast its reply to QXMPPGetMucSubscriptions.
        ProviderManager.addIQProvider("subscriptions", "urn:xmpp:mucsub:0", new QXMPPGetMucSubscriptionsProvider());


        // Registered for the standard last-activity element, so these replies become QLastOffline
        // and getLastLogOff can cast them.
        ProviderManager.addIQProvider("query", "jabber:iq:last", new IQProvider<QLastOffline>() {
            @Override
            public QLastOffline parse(XmlPullParser parser, int initialDepth) throws Exception {
                // last_offline is read from the start tag before the standard parser consumes the
                // element.
                String last_offline = parser.getAttributeValue("", "last_offline");
                // The standard parser supplies the message and the idle seconds, which are copied
                // into the subclass instance.
                LastActivity lastActivity = new LastActivity.Provider().parse(parser, initialDepth);

                QLastOffline answer = new QLastOffline();
                answer.message = lastActivity.message;
                answer.lastActivity = lastActivity.lastActivity;
                if (last_offline != null) {
                    try {
                        // A numeric value such as 1700 is stored as 1700; a non-numeric value
                        // makes the whole parse fail with SmackException.
                        long offline_number = Long.parseLong(last_offline);
                        answer.setLastOffline(offline_number);
                    } catch (NumberFormatException e) {
                        throw new SmackException("Could not parse last offline number", e);
                    }
                }

                return answer;
            }
        });
    }

    //*************** QSASL External Mechanism ***********************

    public static void addSASLExternalMechanism(){

        final String NAME = "EXTERNAL";

        // Removing any EXTERNAL mechanism first means this class is the one registered under that
        // name, even when the method is called again.
        if (SASLAuthentication.isSaslMechanismRegistered(NAME)){

            Timber.tag(TAG).d("External mechanism already registered. Unregistering...");
            SASLAuthentication.unregisterSASLMechanism(NAME);

        }
        
        // Logs the registered mechanism names after the removal and before the new one is added.
        Timber.tag(TAG).d("Registering sasl mechanism: %s", SASLAuthentication.getRegisterdSASLMechanisms().toString());

        SASLAuthentication.registerSASLMechanism(new QSASLExternalMechanism());
    }

    private static class QSASLExternalMechanism extends SASLMechanism
    {

        public static final String NAME = "EXTERNAL";

        public QSASLExternalMechanism() {
        }

        /**
         * Sends the authorization ID as the only authentication text, or no text when none was
         * given.
         */
        @Override
        protected byte[] getAuthenticationText()  {

            Timber.tag(TAG).d("Getting authenticationText: ");

            if(authorizationId != null) {
                return toBytes(authorizationId.toString());
            } else return null;
        }

        /**
         * Returns a fresh instance with no authorization ID or other state carried over.
         */
        @Override
        protected SASLMechanism newInstance() {
            return new QSASLExternalMechanism();
        }

        /**
         * Smack tries mechanisms with lower priority values first.
         */
        @Override
        public int getPriority() {
           return 50;
        }

        @Override
        public String getName() {
            return NAME;
        }

        /**
         * Declaring authzid support allows an authorization ID to be set, and
         * getAuthenticationText relies on it.
         */
        @Override
        public boolean authzidSupported(){ return true; }

        @Override
        protected void authenticateInternal(CallbackHandler cbh) throws SmackException {
        }

        @Override
        public void checkIfSuccessfulOrThrow() throws SmackException {}
    }

    //*************************** MucSubscribe ***********************************

    public static void setMucSubscribe(XMPPConnection connection, Jid roomJid, String nickName){

        IQ subscribeIQ = new IQ("subscribe", "urn:xmpp:mucsub:0"){
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // Left out when nickName is null; the three event children request message,
                // affiliation and config events.
                xml.optAttribute("nick", nickName);
                xml.rightAngleBracket();
                xml.append("<event node='").append("urn:xmpp:mucsub:nodes:messages").append("'/>");
                xml.append("<event node='").append("urn:xmpp:mucsub:nodes:affiliations").append("'/>");
                xml.append("<event node='").append("urn:xmpp:mucsub:nodes:config").append("'/>");
                return xml;
            }
        };

        // A set IQ sent straight to the room with no user check. Failures are only printed, so the
        // caller gets no result.
        subscribeIQ.setType(IQ.Type.set);
        subscribeIQ.setTo(roomJid);

        try {
            StanzaCollector collector = connection.createStanzaCollectorAndSend(subscribeIQ);

            collector.nextResultOrThrow();
        } catch (SmackException.NoResponseException |
                XMPPException.XMPPErrorException |
                InterruptedException |
                SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public static void setMucUnsubscribe(XMPPConnection connection, Jid roomJid) {

        // An empty unsubscribe element sent as a set to the room; errors are printed and not
        // returned.
        IQ unsubscribeIQ = new IQ("unsubscribe", "urn:xmpp:mucsub:0") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                return xml;
            }
        };

        unsubscribeIQ.setType(IQ.Type.set);
        unsubscribeIQ.setTo(roomJid);

        try {
            StanzaCollector collector = connection.createStanzaCollectorAndSend(unsubscribeIQ);

            collector.nextResultOrThrow();
        } catch (SmackException.NoResponseException |
                XMPPException.XMPPErrorException |
                InterruptedException |
                SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public static List<Jid> getMucSubscribedRooms(XMPPConnection connection) {

        IQ subscriptionsIQ = new IQ("subscriptions", "urn:xmpp:mucsub:0") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                return xml;
            }
        };

        subscriptionsIQ.setType(IQ.Type.get);
        // The target is '@conference.' followed by the service domain; for example domain d gives
        // @conference.d.
        subscriptionsIQ.setTo("@conference." + connection.getXMPPServiceDomain());

        try {
            StanzaCollector collector = connection.createStanzaCollectorAndSend(subscriptionsIQ);

            // The cast relies on the subscriptions provider from addCustomProviders. The caught
            // failures give null, and an empty reply gives an empty list.
            QXMPPGetMucSubscriptions response = (QXMPPGetMucSubscriptions) collector.nextResultOrThrow();
            List<QXMPPGetMucSubscriptions.Subscription> subscriptions = response.getSubscriptions();

            List<Jid> jids = new ArrayList<>();
            // Only each subscription's entity JID is kept, in reply order.
            for(QXMPPGetMucSubscriptions.Subscription subscription : subscriptions)
                jids.add(subscription.getEntityID());

            return jids;

        } catch (SmackException.NoResponseException |
                XMPPException.XMPPErrorException |
                InterruptedException |
                SmackException.NotConnectedException e) {
            e.printStackTrace();
            return null;
        }
    }

    //-------------------------------Parser XMPPMessage from ExtensionElement-----------------------------------------//

    public static String mucSubMessageEventParser(Item item)
    {
        // Works on the item's XML text, not on parsed elements.
        String item_ = item.toString();

        try {
            // Takes the text after the first '<message' up to the first '</item>' and puts back
            // the opening of the tag. Example: <item id='1'><message to='r'>hi</message></item>
            // gives <message to='r'>hi</message>.
            String message = "<message" + item_.split("<message")[1].split("</item>")[0];
            return message;
        }catch (Exception e){
            // With no '<message', the lookup of index 1 throws and the same cut is tried with
            // '<presence'. If that is missing too, the exception from this line reaches the
            // caller.
            String presence = "<presence" + item_.split("<presence")[1].split("</item>")[0];
            return presence;
        }
    }
}
