/*
 * Checks the roster against a fresh database: a roster item parsed from XML is stored as a user
 * row and deleted again, and a social roster query writes its network and id into its XML.
 */
package com.elvavo.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.elvavo.channel.provider.RosterIqProvider;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.RecordManager;
import com.elvavo.management.messages.enums.SocialNetworkType;

import java.io.StringReader;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class RosterSyncTest {

    private static final String JID = "85291234567@carrier.example";

    @Before
    public void openFreshDatabase() {
        ElvavoDatabaseHelper.reinitialize(RuntimeEnvironment.getApplication());
        ElvavoDatabase.clearCaches();
    }

    @Test
    public void rosterItemIsStoredAsUserAndRemovedAgain() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is on, and next() places the parser on the item start tag, where
        // parseItem is started.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<item jid='" + JID + "' subscription='both' verified='true'>"
                + "<elvavoContact><phoneNumber>9123 4567</phoneNumber>"
                + "<normalizedPhoneNumber>85291234567</normalizedPhoneNumber></elvavoContact>"
                + "<status>Busy</status></item>"));
        parser.next();
        ElvavoRosterItem item = RosterIqProvider.getInstance().parseItem(parser);
        assertEquals(ElvavoRosterItem.Subscription.both, item.subscriptionType);

        RosterSync sync = new RosterSync(false);
        RecordManager manager = new RecordManager();
        // The item is added with roster version "7" into manager and written by saveAll; the query
        // then needs the jid, the carrier matching the jid's domain and the status text together.
        sync.addEntry(item, "7", manager);
        assertTrue(manager.saveAll());

        List users = new RecordManager().query(ElvavoTable.ElvavoUser, "jid=? AND carrier=? AND status=?",
                new String[]{JID, "carrier.example", "Busy"});
        assertEquals(1, users.size());
        // The phone is the normalized number with a plus in front, not the displayed 9123 4567.
        assertEquals("+85291234567", ((ElvavoUserTable) users.get(0)).getPhone());

        // removeEntry gets a new manager that is never saved, and the row is still gone, so the
        // removal needs no saveAll.
        sync.removeEntry(item, new RecordManager());
        assertEquals(0, new RecordManager().query(ElvavoTable.ElvavoUser, "jid=?", new String[]{JID}).size());
    }

    @Test
    public void socialRosterQueryCarriesNetworkAndId() {
        RosterQuery query = new SocialRosterIQ();
        query.socialNetworkType = SocialNetworkType.FACEBOOK;
        query.socialId = "4242";

        // Only the child element is read; the three attributes must be there as written, with
        // double quotes.
        String xml = query.getChildElementXML();
        assertTrue(xml, xml.contains("source=\"social\""));
        assertTrue(xml, xml.contains("socialType=\"FACEBOOK\""));
        assertTrue(xml, xml.contains("socialId=\"4242\""));
    }
}
