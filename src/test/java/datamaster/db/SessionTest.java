/*
 * Checks that a Session serialized with DMUtils.toBytes restores with its user, login, host, role,
 * admin and log flags, AD groups and connect time intact. Restore gives null for null input, for
 * corrupt bytes and for serialized objects of another type.
 */
package datamaster.db;

import static org.junit.jupiter.api.Assertions.*;

import datamaster.utils.DMUtils;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SessionTest {

    @Test
    void storedSessionRestoresWithItsState() {
        Session session = new Session(7, "alice", "10.0.0.1", false, 1000, true).withAdGroups(Set.of("Staff"));
        session.setRole(3);
        session.setLogInit();
        Session back = Session.restore(DMUtils.toBytes(session));
        assertNotNull(back);
        assertEquals(7, back.getUser());
        assertEquals("alice", back.getLogin());
        assertEquals("10.0.0.1", back.getHost());
        assertEquals(3, back.getRole());
        assertTrue(back.isLogInit());
        assertFalse(back.isAdmin());
        assertEquals(Set.of("Staff"), back.getAdGroups());
        assertEquals(session.getConnectTime(), back.getConnectTime());
        // A freshly restored session has not timed out.
        assertFalse(back.throwTimeout());
        assertFalse(back.needSaveActTime(), "activity was just saved with the blob");
        // bad or foreign data gives no session
        assertNull(Session.restore(null));
        assertNull(Session.restore(new byte[]{1, 2, 3}));
        // A list of strings is valid serialized data but not a Session, so restore rejects it.
        assertNull(Session.restore(DMUtils.toBytes(new java.util.ArrayList<>(java.util.List.of("x")))));
    }
}
