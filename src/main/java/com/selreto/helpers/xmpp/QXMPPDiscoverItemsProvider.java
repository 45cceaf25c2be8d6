/*
 * Parses a query IQ into QXMPPDiscoverItems: first the query's node attribute, then one Item per
 * item element, holding its jid, name, node, action, id, state and timestamp attributes.
 * addCustomProviders registers it for the qmunicate:muc:receipts namespace, so receipt replies
 * read by getMUCReceipts are built here.
 */
package com.selreto.helpers.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jxmpp.jid.Jid;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QXMPPDiscoverItemsProvider extends IQProvider<QXMPPDiscoverItems> {

    @Override
    public QXMPPDiscoverItems parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {

        // The parser starts on the query start tag, so the node attribute read next belongs to
        // query itself.
        QXMPPDiscoverItems discoverItems = new QXMPPDiscoverItems();

        //Get the "node" attribute of the "query" tag.
        String node = parser.getAttributeValue("", "node");
        discoverItems.setNode(node);

        // Set once the closing "query" tag is reached.
        boolean done = false;


        // Attributes of the item currently being parsed.
        Jid entityID = null;
        // These hold the current item's attributes between its start and end tags. Each item start
        // overwrites all seven, with null for any missing attribute, so nothing carries over from
        // the previous item.
        String name = "", roomNode = "", action = "", id = "", state = "", timestamp = "";

        while (!done) {

            // If the following items are present inside the query tag, attempt to parse them
            // into a QXMPPDiscoverItem element.
            int eventType = parser.next();

            // A self-closing item produces a start event and then an end event, so it still
            // becomes one Item; child elements inside an item are skipped. Example: <item jid='a'
            // id='1' state='read'/> gives an Item with id 1, state read and a null name.
            if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                entityID = ParserUtils.getJidAttribute(parser);
                name = parser.getAttributeValue("", "name");
                roomNode = parser.getAttributeValue("", "node");
                action = parser.getAttributeValue("", "action");
                id = parser.getAttributeValue("", "id");
                state = parser.getAttributeValue("", "state");
                timestamp = parser.getAttributeValue("", "timestamp");

            } else if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                QXMPPDiscoverItems.Item discoveredItem = new QXMPPDiscoverItems.Item(entityID);
                discoveredItem.setName(name);
                discoveredItem.setNode(roomNode);
                discoveredItem.setAction(action);
                discoveredItem.setId(id);
                discoveredItem.setState(state);
                discoveredItem.setTimestamp(timestamp);
                discoverItems.addItem(discoveredItem);

            } else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
                // The loop stops at the first closing query tag, which leaves the parser on the
                // end of the element it started on.
                done = true;
            }
        }

        return discoverItems;
    }
}
