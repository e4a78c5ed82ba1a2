/*
 * Exercises ExtAdmin's handling of users, groups, roles, node rights, service settings, the
 * security log and sessions, through an administrator client and often in the way a dialog or
 * route would call it. Each test starts from JobEnv.start and JobEnv.admin, and most add a user
 * through newUser. Results are checked through the same interface, through adminF for values such
 * as the stored password hash, and through a second client logged in as guest or as the new user.
 * The expected counts assume the environment holds an administrator, a guest with id 2 and group
 * 2.
 */
package datamaster.db.clients.ext;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.SecQuery;
import datamaster.utils.DMUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Administration: users, groups, roles, rights, settings, log, sessions. */
class AdminJobsTest {
    Client c;
    ExtAdmin a;

    @BeforeEach
    void start() throws Exception {
        JobEnv.start();
        c = JobEnv.admin();
        a = c.admin();
    }

    /** As UserEditDlg.save for a new user. */
    long newUser(String login, String pwd, long... groups) {
        // personal is filled in because later edits write to its fields.
        User u = User.of(-1, login, login.toUpperCase());
        u.personal = new User.Personal();
        List<Group> gl = new ArrayList<>();
        // Groups are looked up by id and passed as objects, as setUser takes them.
        for (long g : groups)
            gl.add(a.group(g));
        return a.setUser(u, gl, pwd);
    }

    byte[] hash(long user) {
        // The stored hash is read through adminF so tests can compare it with DMUtils.md5Pwd.
        return c.adminF(adm -> adm.pwdHash(user));
    }

    // the lazy user grid by source, group, role, filter and sort; locked users are marked
    @Test
    void userGrid() {
        long id = newUser("ivan", "p", 2);
        User u = a.user(id, false);
        u.locked = true;
        // Saving with an empty password keeps the stored one, so this call changes only the lock
        // flag.
        a.setUser(u, a.groups(id), "");
        // With -1 in every slot, all three users count. Putting 2 in the first slot limits the
        // page to group 2, whose members are guest and ivan.
        assertThat(a.usersCount(new User.Query(-1, -1, -1))).isEqualTo(3);
        assertThat(a.usersPage(new User.Query(2, -1, -1).withInterval(0, 10))).extracting(usr -> usr.login)
                .containsExactly("guest", "ivan");
        // The filter "IVA" matches ivan regardless of case, and the row carries the lock flag set
        // above.
        assertThat(a.usersPage(new User.Query(-1, -1, 0).withFilter("IVA").withInterval(0, 10)))
                .singleElement().matches(usr -> usr.locked);
        // Offset 1 with two rows returns guest and then administrator, so this sort puts ivan
        // first and administrator last.
        assertThat(a.usersPage(new User.Query(-1, -1, -1).withSort(0, true).withInterval(1, 2))).extracting(usr -> usr.login)
                .containsExactly("guest", "administrator");
        assertThat(a.usersCount(new User.Query(-1, -1, 1))).isZero();   // no directory users
        // A non-administrator gets null instead of a page.
        assertThat(JobEnv.login(2, "guest", false).admin().usersPage(new User.Query(-1, -1, -1))).isNull();
    }

    // create with password (md5Pwd), edit without a new password, personal data, start node, 2FA, own password
    @Test
    void createEditUser() {
        long id = newUser("ivan", "secret", 2);
        // New passwords are stored as DMUtils.md5Pwd of the plain text.
        assertThat(hash(id)).isEqualTo(DMUtils.md5Pwd("secret"));
        User u = a.user(id, true);
        u.name = "Ivan Petrov";
        u.locked = true;
        // Adding group 1 here is what makes isAdminUser true below. An edit returns the same id.
        assertThat(a.setUser(u, List.of(a.group(1), a.group(2)), "")).isEqualTo(id);
        assertThat(hash(id)).as("an empty password keeps the stored one").isEqualTo(DMUtils.md5Pwd("secret"));
        assertThat(a.user(id, false).name).isEqualTo("Ivan Petrov");
        assertThat(c.checkLocked(id)).isTrue();
        assertThat(a.isAdminUser(id)).isTrue();
        u.personal.mail = "i@x.ru";
        u.personal.birthday = -1;
        assertThat(a.setPersonal(u)).isTrue();
        assertThat(a.user(id, true).personal.mail).isEqualTo("i@x.ru");
        assertThat(a.setStartNode(id, 0)).isTrue();
        assertThat(a.startNode(id)).isZero();
        // The two parameters come back as strings, in the order they were given.
        a.setUserAuthParams(id, 1, "i@x.ru");
        assertThat(a.userAuthParams(id)).containsExactly("1", "i@x.ru");
        u.locked = false;
        // lockUser writes the flag the object holds, so locked=false unlocks the user.
        assertThat(a.lockUser(u)).isTrue();
        assertThat(c.checkLocked(id)).isFalse();
        ExtAdmin own = JobEnv.login(id, "ivan", false).admin();
        // The list holds the current, new and repeated password. Each refusal has its own code: -1
        // for a wrong current password, -2 for an empty new one, -3 when the two new ones differ.
        // 0 means saved.
        assertThat(own.setPwd(List.of("wrong", "n1", "n1"))).isEqualTo(-1);
        assertThat(own.setPwd(List.of("secret", "", ""))).isEqualTo(-2);
        assertThat(own.setPwd(List.of("secret", "n1", "n2"))).isEqualTo(-3);
        assertThat(own.setPwd(List.of("secret", "n1", "n1"))).isZero();
        assertThat(hash(id)).isEqualTo(DMUtils.md5Pwd("n1"));
    }

    // rename (not onto a taken login) and delete with its memberships
    @Test
    void renameDeleteUser() {
        long id = newUser("ivan", "p", 2);
        // "guest" is taken, so the rename is refused.
        assertThat(a.renameUser(User.of(id, "guest"))).isFalse();
        assertThat(a.renameUser(User.of(id, "ivan2"))).isTrue();
        // The login lookup ignores case.
        assertThat(a.userIdByLogin("IVAN2")).isEqualTo(id);
        // The user also gets a role, so the delete can be seen clearing role links as well as
        // group memberships.
        a.setUserRoles(id, List.of(Role.of(a.setRole(Role.of(-1, "Operator")))));
        assertThat(a.delUser(id)).isTrue();
        assertThat(a.user(id, false)).isNull();
        // Only user 2 stays in group 2.
        assertThat(a.groupUsers(2)).extracting(usr -> usr.id).containsExactly(2L);
        // roles().get(0) is expected to be the Operator role made above.
        assertThat(a.roleUsers(a.roles().get(0).id)).isEmpty();
    }

    // database half (the directory search needs an LDAP server): add chosen directory users and groups
    @Test
    void addFromDirectory() {
        User.AD ad = new User.AD();
        // The Java literal holds one backslash between domain and name.
        ad.login = "dom\\petrov";
        ad.name = "Petrov";
        ad.mail = "p@x.ru";
        ad.groups.add(Group.of(2));
        a.addUserAD(List.of(ad));
        long id = a.userIdByLogin("dom\\petrov");
        // The stored user is flagged as a directory user, and the third Query slot set to 1 then
        // finds exactly this user.
        assertThat(c.<Boolean>adminF(adm -> adm.isAD(id))).isTrue();
        assertThat(a.user(id, true).personal.mail).isEqualTo("p@x.ru");
        assertThat(a.groups(id)).extracting(g -> g.id).containsExactly(2L);
        assertThat(a.usersPage(new User.Query(-1, -1, 1).withInterval(0, 10))).extracting(usr -> usr.id).containsExactly(id);
        User.AD group = new User.AD();
        group.login = "Sales";
        // The same group passed twice is created only once.
        a.addGroupAD(List.of(group, group), false, "");
        assertThat(a.groups()).extracting(g -> g.name).containsOnlyOnce("Sales");
    }

    // create a group with members, change rights and members, drag a user in, rename, delete
    @Test
    void groups() {
        long id = newUser("ivan", "p", 2);
        // The group is made with rights 56, and groupIdByName finds it by its lower-case name.
        assertThat(a.setGroup(Group.of(-1, "Clerks", 56, "notes"), List.of(User.of(id)))).isTrue();
        long gid = a.groupIdByName("clerks");
        assertThat(a.groupUsers(gid)).extracting(usr -> usr.id).containsExactly(id);
        // Saving with an existing id replaces both the rights and the member list: ivan goes out
        // and user 2 comes in.
        assertThat(a.setGroup(Group.of(gid, "Clerks", 8, "n"), List.of(User.of(2)))).isTrue();
        assertThat(a.group(gid).rights).isEqualTo(8);
        assertThat(a.groupUsers(gid)).extracting(usr -> usr.id).containsExactly(2L);
        List<Group> gl = a.groups(id);                       // AdminRoute: drop a user onto a group
        gl.add(a.group(gid));
        // The user's current groups plus the new one go back to setUser.
        a.setUser(a.user(id, false), gl, "");
        assertThat(a.groupUsers(gid)).hasSize(2);
        // "Users" is a group name already taken, so the rename is refused.
        assertThat(a.renameGroup(Group.of(gid, "Users"))).isFalse();
        assertThat(a.renameGroup(Group.of(gid, "Clerks2"))).isTrue();
        // A node right lets the test check below that deleting the group removes its node rights
        // too.
        a.setNodeRights(4, gid, 0, false);
        assertThat(a.delGroup(gid)).isTrue();
        assertThat(a.group(gid)).isNull();
        assertThat(a.groups(id)).extracting(g -> g.id).containsExactly(2L);
        assertThat(c.<Long>adminF(adm -> adm.groupNodeRights(0, gid))).isZero();
    }

    // role properties (start node, users) and a user dropped onto a role
    @Test
    void roles() {
        long id = newUser("ivan", "p", 2);
        Role r = Role.of(-1, "Operator");
        // Saving the role again with its own id updates it and returns the same id.
        long rid = a.setRole(r);
        r = a.role(rid);
        r.startNode = 0;
        assertThat(a.setRole(r)).isEqualTo(rid);
        assertThat(a.role(rid).startNode).isZero();
        // Roles assigned from the role side show up from the user side.
        assertThat(a.setRoleUsers(rid, List.of(User.of(id)))).isTrue();
        assertThat(a.userRoles(id)).extracting(ro -> ro.id).containsExactly(rid);
        // Sending the user's current roles plus the new one keeps the existing roles.
        List<Role> rl = a.userRoles(2);
        rl.add(Role.of(rid));
        assertThat(a.setUserRoles(2, rl)).isTrue();
        assertThat(a.roleUsers(rid)).extracting(usr -> usr.id).containsExactlyInAnyOrder(id, 2L);
        // An empty list removes all of ivan's roles, which leaves user 2 alone on the role.
        assertThat(a.setUserRoles(id, List.of())).isTrue();
        assertThat(a.roleUsers(rid)).extracting(usr -> usr.id).containsExactly(2L);
    }

    // export users and groups, then import them into a database without them
    @Test
    void exportImportUsers() {
        long id = newUser("ivan", "secret", 2);
        a.setGroup(Group.of(-1, "Clerks", 8, ""), List.of(User.of(id)));
        long gid = a.groupIdByName("Clerks");
        // The export bytes still describe the group and user after both are deleted.
        byte[] data = a.exportUsers(List.of(gid), List.of(id));
        a.delUser(id);
        a.delGroup(gid);
        assertThat(a.importUsers(data)).isTrue();
        long nid = a.userIdByLogin("ivan");
        // The import restores the exported password hash, not a new one.
        assertThat(hash(nid)).isEqualTo(DMUtils.md5Pwd("secret"));
        assertThat(a.groupUsers(a.groupIdByName("Clerks"))).extracting(usr -> usr.id).containsExactly(nid);
        assertThat(a.importUsers(data)).isTrue();   // again: nothing doubled or lost
        // Three users: administrator, guest and the re-imported ivan.
        assertThat(a.users()).hasSize(3);
        assertThat(a.groupUsers(a.groupIdByName("Clerks"))).extracting(usr -> usr.id).containsExactly(nid);
    }

    // the rights navigator sets a group's node rights with or without subnodes
    @Test
    void rightsNavigator() {
        JobEnv.needSolr();
        long n1 = c.node().addNode(datamaster.db.dataobjects.Node.of(-1, 0, "A"), 0);
        long n2 = c.node().addNode(datamaster.db.dataobjects.Node.of(-1, 0, "B"), n1);
        long id = newUser("ivan", "p", 2);
        a.setGroup(Group.of(-1, "Clerks", 0, ""), List.of(User.of(id)));
        long gid = a.groupIdByName("Clerks");
        // Trace: Clerks gets 8 on n1 only, and group 2 gets 16 on n1 and the nodes below it. Ivan
        // is in both groups, so he has 8|16 = 24 on n1 and 16 on the child n2.
        a.setNodeRights(8, gid, n1, false);
        a.setNodeRights(16, 2, n1, true);
        assertThat(a.nodeRights(n1, id)).isEqualTo(24);
        assertThat(a.nodeRights(n2, id)).isEqualTo(16);
        assertThat(a.nodeGroups(n1)).filteredOn(g -> g.id == gid).singleElement().matches(g -> g.rights == 8);
        // Ivan's own client confirms that the group right applies to him.
        assertThat(JobEnv.login(id, "ivan", false).admin().hasNodeRight(8, n1)).isTrue();
        // Setting zero with subnodes also clears group 2's right on the child, which leaves no
        // right there.
        a.setNodeRights(0, 2, n1, true);
        assertThat(a.nodeRights(n2, id)).isZero();
    }

    // mail, 2FA and Kafka settings, kept from non-administrators
    @Test
    void serviceSettings() {
        String xml = "<mail><server>smtp.local</server><port>25</port></mail>";
        assertThat(a.setMailParams(xml)).isTrue();
        // The mail settings come back as the same XML string.
        assertThat(a.mailParams()).isEqualTo(xml);
        a.setAuthParams("{\"mode\":1,\"sender\":\"a@b.c\"}");
        assertThat(a.authParams()).contains("\"mode\":1");
        // The Kafka settings are a JSON array. It is reset to empty, given one object with a name,
        // and saved as text.
        a.setKafkaParams("[]");
        var kafka = a.kafkaParams();
        kafka.addObject().put("name", "ERP");                 // AdminCommands: Добавить
        a.setKafkaParams(kafka.toString());
        assertThat(a.kafkaParams().get(0).path("name").asText()).isEqualTo("ERP");
        ExtAdmin guest = JobEnv.login(2, "guest", false).admin();
        // A guest gets empty mail settings and null Kafka settings.
        assertThat(guest.mailParams()).isEmpty();
        assertThat(guest.kafkaParams()).isNull();
    }

    // administration writes the security log, which pages, shows an event and is erased; detailed log switch
    @Test
    void securityLog() throws Exception {
        JobEnv.needSolr();
        long id = newUser("ivan", "p", 2);
        SecQuery all = new SecQuery(null).withSort(-1, true).witOffset(0, 50);
        // The log is written after the call returns, so the loop waits up to about five seconds
        // for the first entry.
        for (int i = 0; i < 50 && a.logCount(all) == 0; i++)
            Thread.sleep(100);
        // The entry with event 601 must carry the new user's id as its node and the
        // administrator's login.
        LogEvent ev = a.logPage(all).stream().filter(e -> e.event == 601).findFirst().orElseThrow();
        assertThat(ev.node).isEqualTo(id);
        assertThat(a.logEvent(ev.uid).login).isEqualTo("administrator");
        // Erasing up to tomorrow covers every entry so far. The loop below waits until at most one
        // entry remains, and event 601 must be gone.
        assertThat(a.logEraseAdmin(LocalDate.now().plusDays(1))).isTrue();
        for (int i = 0; i < 50 && a.logCount(all) > 1; i++)
            Thread.sleep(100);
        assertThat(a.logPage(all)).extracting(e -> e.event).doesNotContain(601);
        // Detailed logging starts off in this environment.
        assertThat(a.isDetailedLog()).isFalse();
        assertThat(a.setDetailedLog(true)).isTrue();
        assertThat(a.isDetailedLog()).isTrue();
    }

    // the monitor lists sessions and ends another user's one
    @Test
    void monitorSessions() {
        Client guest = JobEnv.login(2, "guest", false);
        // The monitor is keyed by session guid and lists both the administrator's and the guest's
        // sessions.
        assertThat(c.monitor()).extracting(e -> e.getKey()).contains(c.guid(), guest.guid());
        // Ending the guest's session leaves only the administrator's; an unknown guid gives false.
        assertThat(a.killProcess(guest.guid())).isTrue();
        assertThat(c.monitor()).extracting(e -> e.getKey()).containsExactly(c.guid());
        assertThat(a.killProcess("no-such-session")).isFalse();
    }
}
