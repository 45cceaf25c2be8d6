/*
 * Parses a subscriptions IQ by walking pull-parser events until the closing `</subscriptions>`
 * tag. At each `<subscription>` start tag it reads the jid attribute, and when that tag ends it
 * adds an entry carrying the JID. Entries therefore come out in document order.
 */
package com.selreto.helpers.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jxmpp.jid.Jid;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QXMPPGetMucSubscriptionsProvider extends IQProvider<QXMPPGetMucSubscriptions> {
    @Override
    public QXMPPGetMucSubscriptions parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException {
        QXMPPGetMucSubscriptions subscriptions = new QXMPPGetMucSubscriptions();
        boolean done = false;
        // Holds the JID from a `<subscription>` start tag until its end tag is reached; the pull
        // parser also reports an end tag for an empty `<subscription/>` element.
        Jid entityID = null;

        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG && "subscription".equals(parser.getName())) {
                entityID = ParserUtils.getJidAttribute(parser);
            } else if (eventType == XmlPullParser.END_TAG && "subscription".equals(parser.getName())) {
                subscriptions.addSubscription(new QXMPPGetMucSubscriptions.Subscription(entityID));
            } else if (eventType == XmlPullParser.END_TAG && "subscriptions".equals(parser.getName())) {
                // This is the only exit from the loop, so the parser is left just past the closing
                // tag of the subscriptions element.
                done = true;
            }
        }

        return subscriptions;
    }
}
