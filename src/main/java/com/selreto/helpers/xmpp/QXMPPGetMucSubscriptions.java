/*
 * Models an XMPP IQ whose child element is `<subscriptions xmlns="urn:xmpp:mucsub:0">`, holding an
 * ordered list of entries that each carry one JID. Entries are added singly or from a collection
 * and read back through a read-only view. On send, getIQChildElementBuilder writes each entry as
 * an empty `<subscription jid="..."/>` element, in insertion order.
 */
package com.selreto.helpers.xmpp;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.Jid;

public class QXMPPGetMucSubscriptions extends IQ {

    public static final String NAMESPACE = "urn:xmpp:mucsub:0";
    public static final String ELEMENT = "subscriptions";

    /**
     * Insertion order is serialization order, and duplicates are kept.
     */
    private final List<Subscription> subscriptions = new LinkedList<>();

    public QXMPPGetMucSubscriptions() {
        super(ELEMENT, NAMESPACE);
    }

    public void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * A null collection is ignored; each element goes through addSubscription, so order is
     * preserved.
     */
    public void addSubscriptions(Collection<Subscription> subscriptions) {
        if (subscriptions == null) {
            return;
        }

        for (Subscription subscription : subscriptions) {
            addSubscription(subscription);
        }
    }

    public List<Subscription> getSubscriptions() {
        // The view shows later additions, but callers cannot change the list through it.
        return Collections.unmodifiableList(subscriptions);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag so that child elements can follow; with no entries, nothing is
        // appended between the tags.
        xml.rightAngleBracket();

        for (Subscription subscription : subscriptions) {
            xml.append(subscription.toXML());
        }

        return xml;
    }

    public static class Subscription {
        private final Jid entityID;

        public Subscription(Jid entityID) {
            this.entityID = entityID;
        }

        public Jid getEntityID() {
            return entityID;
        }

        public XmlStringBuilder toXML() {
            XmlStringBuilder builder = new XmlStringBuilder();
            builder.halfOpenElement("subscription");
            builder.attribute("jid", entityID);
            builder.closeEmptyElement();
            return builder;
        }
    }
}
