/*
 * Feeds a two-room mucsub subscriptions document to QXMPPGetMucSubscriptionsProvider. It checks
 * that both rooms come back in document order, whether or not a subscription lists events.
 */
package com.selreto.helpers.xmpp;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class QXMPPGetMucSubscriptionsProviderTest {

    @Test
    public void readsEachSubscribedRoomInDocumentOrder() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, xmlns becomes the element's namespace instead of an
        // ordinary attribute.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<subscriptions xmlns='urn:xmpp:mucsub:0'>"
                + "<subscription jid='team@conference.localhost'><event node='urn:xmpp:mucsub:nodes:messages'/></subscription>"
                + "<subscription jid='ops@conference.localhost'/></subscriptions>"));
        // One next() moves from START_DOCUMENT to the subscriptions start tag, where the provider
        // begins reading, at depth 0.
        parser.next();

        QXMPPGetMucSubscriptions result = new QXMPPGetMucSubscriptionsProvider().parse(parser, 0);

        assertEquals(2, result.getSubscriptions().size());
        assertEquals("team@conference.localhost", result.getSubscriptions().get(0).getEntityID().toString());
        assertEquals("ops@conference.localhost", result.getSubscriptions().get(1).getEntityID().toString());
    }
}
