package com.selreto.helpers.xmpp;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.Jid;

/**
 * IQ whose child element is <query xmlns="qmunicate:muc:receipts">, the result of a muc receipts
 * query. It holds one <item/> per entry, in the order the entries were added; each item carries
 * the jid, name, node, action, id, state and timestamp attributes the server sent.
 */
public class QXMPPDiscoverItems extends IQ {

    public static final String NAMESPACE = "qmunicate:muc:receipts";
    public static final String ELEMENT = QUERY_ELEMENT;

    private final List<Item> items = new LinkedList<>();
    private String node;

    public QXMPPDiscoverItems() {
        super(ELEMENT, NAMESPACE);
    }

    public void addItem(Item item) {
        items.add(item);
    }

    /**
     * Read-only view: later adds still show through it, but callers cannot change the list.
     */
    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // A null node leaves the attribute out.
        xml.optAttribute("node", node);
        xml.rightAngleBracket();

        for (Item item : items) {
            xml.append(item.toXML());
        }

        return xml;
    }

    public static class Item {
        private final Jid entityID;
        private String name;
        private String node;
        private String action;
        private String id;
        private String state;
        private String timestamp;

        /**
         * The jid may be null: receipt summaries carry only id and state.
         */
        public Item(Jid entityID) {
            this.entityID = entityID;
        }

        public Jid getEntityID() {
            return entityID;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNode(String node) {
            this.node = node;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        /**
         * Microseconds, as the server sends them.
         */
        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public XmlStringBuilder toXML() {
            XmlStringBuilder builder = new XmlStringBuilder();
            builder.halfOpenElement("item");
            builder.optAttribute("jid", entityID);
            builder.optAttribute("name", name);
            builder.optAttribute("node", node);
            builder.optAttribute("action", action);
            builder.optAttribute("id", id);
            builder.optAttribute("state", state);
            builder.optAttribute("timestamp", timestamp);
            builder.closeEmptyElement();
            return builder;
        }
    }
}
