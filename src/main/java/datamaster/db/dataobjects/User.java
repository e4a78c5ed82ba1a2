/*
 * Holds one user account (login, name, flags and an optional Personal block) and the operations
 * that read and change it through the connection's admin interface. Each public change method,
 * such as rename, lock or update, builds the matching Acts subclass on this instance and returns
 * its act() result. The act constructors read the stored state before act() is called, and the run
 * and log overrides write the change and its log events. AD turns directory accounts into users
 * and groups, and Query filters, sorts and pages user lists. Several lookup methods map negative
 * attribute ids (-10 id, -11 login, -12 groups and so on) to values.
 */
package datamaster.db.dataobjects;

import datamaster.db.ClientsManager;
import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IAdmin;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.AttrType;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.io.Serializable;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

public class User implements Comparable<datamaster.db.dataobjects.User>, Serializable {
	
	/**
	 * Profile data kept apart from the account row. Dates are long timestamps, and in the code
	 * below a birthday or expiry that is zero or negative counts as unset.
	 */
	public static class Personal implements Serializable {
	    private static final long serialVersionUID = 1000L;

	    public String lastName = "";
		public String firstName = "";
		public String middleName = "";
		public long created = 0;
		public long changed = 0;
		public long expires = 0;
	    public long lastEnter = 0;
		public String mail = "";
		public String phone = "";
		public String workPhone = "";
		public String post = "";
		public int source = 0;
		public long birthday = 0;
		public String notes = "";
		public byte[] photo = null;
		
		/**
		 * Builds log detail text for the fields that differ between this (new) profile and old,
		 * giving each item the old value then the new one, under item numbers 3 to 11. Two
		 * non-positive birthdays that differ (0 and -1) produce no item, because neither becomes a
		 * date.
		 */
		public String changeDetails(Personal old, byte[] oldPhoto) {
			StringBuilder sb = new StringBuilder();
			changeField(sb, firstName, old.firstName, 3);
			changeField(sb, lastName, old.lastName, 4);
			changeField(sb, middleName, old.middleName, 5);
			changeField(sb, phone, old.phone, 6);
			changeField(sb, workPhone, old.workPhone, 7);
			changeField(sb, mail, old.mail, 8);
			changeField(sb, notes, old.notes, 9);
			if (birthday != old.birthday) {
				LocalDateTime dt = birthday <= 0 ? null : DMUtils.localDate(birthday);
				LocalDateTime dt2 = old.birthday <= 0 ? null : DMUtils.localDate(old.birthday);
				if (dt != null || dt2 != null)
					sb.append(LogEvent.lgItem(10,
						dt2 == null ? "-" : DMUtils.strDateShort(dt2),
						dt == null ? "-" : DMUtils.strDateShort(dt)));
			}				
			// Empty arrays are turned into null on both sides, so a photo that is null before and
			// an empty array after is not logged as a change.
			if (!Arrays.equals(oldPhoto != null && oldPhoto.length == 0 ? null : oldPhoto,
					photo != null && photo.length == 0 ? null : photo))
				sb.append(LogEvent.lgItem(11));
			return sb.toString();
		}

	    /**
	     * sval1 is the new value and sval2 the old one, and sval1 must not be null. The item is
	     * written with the old value first.
	     */
	    private void changeField(StringBuilder sb, String sval1, String sval2, int num) {
			if (!sval1.equals(sval2))
				sb.append(LogEvent.lgItem(num, sval2, sval1));
	    }
		
	}

	/**
	 * A directory account used to create local users and groups. groups holds the local groups the
	 * account is put into when create runs.
	 */
	public static class AD {
		
		public String login = "";
		public String name = "";
		
		public String lastName = "";
		public String firstName = "";
		public String middleName = "";
		public String mail = "";
		public String phone = "";
		public String homePhone = "";
		public String post = "";
		
		public List<Group> groups = new ArrayList<>();
		
		public String title() {
			return DMUtils.isEmpty(name) ? login : name + " " + DMUtils.wrapRnd(login);
		}

		@Override
		public String toString() {
			return DMUtils.isEmpty(name) ? login : name;
		}

		/**
		 * Reuses an existing user with the same login and only sets its groups. Otherwise it
		 * creates the user with a null password hash and stores the directory details only if
		 * creation gave a real id. Returns the user id, or -1 on failure.
		 */
		private long create(IAdmin admin) {
			datamaster.db.dataobjects.User ui = datamaster.db.dataobjects.User.of(-1, login, name);
			long id = admin.userIdByLogin(ui.login);
			if (id != -1)
				admin.setUserGroups(id, groups);
			else {
				id = admin.setUser(ui, groups, null);
				if (id != -1)
					admin.setUserADInfo(id, this);
			}
			return id;
		}

		/**
		 * Logs event 601 for the user created or found by create. logId is -1 until run has set
		 * it.
		 */
		public class Create extends LogEvent.ActAdmin {
			private long id = -1;
	
			public Create(ConnectItem con) {
				super(con);
			}

			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 601;
			}
	
			@Override
			protected String logInfo() {
				return item(1, title());
			}

			@Override
			protected boolean run() {
				id = create(con.iadmin());
				return id != -1;
			}
		}

		/**
		 * Creates a local group named after the directory login. noChanges is true when a group of
		 * that name already exists. With addUsers, the directory members found for name and param
		 * are also created and put into the new group.
		 */
		public class CreateGroup extends LogEvent.ActAdmin {
			private long id = -1;
			private final boolean addUsers;
			private final String param;
			private List<Long> usersIds = null;
			
			public CreateGroup(ConnectItem con, boolean addUsers, String param) {
				super(con);
				this.addUsers = addUsers;
				this.param = param;
			}
	
			@Override
			protected boolean noChanges() {
				return con.iadmin().groupIdByName(login) != -1;
			}
	
			@Override
			protected long logId() {
				return id;
			}
	
			@Override
			protected int logEvent() {
				return 606;
			}
	
			@Override
			protected String logInfo() {
				return item(addUsers ? 1 : 0, title());
			}
	
			@Override
			protected void log() {
				// Besides the group event, one 601 event is written for each user id collected by
				// run when members were added.
				super.log();
				if (addUsers)
					StreamDM.streamDM(usersIds)
						.forEach(idu -> LogEvent.of(601).withId(idu.longValue())
							.withInfo(1, con.iadmin().login(idu.longValue()))
								.write(con));
			}
	
			@Override
			protected boolean run() {
				Group gr = Group.of(-1, login);
				con.iadmin().setGroup(gr, null);
				// The id is read back by name because setGroup's result is not used here.
				id = con.iadmin().groupIdByName(gr.name);
				if (id != -1 && addUsers) {
					List<AD> users = con.ldap().usersADByGroup(name, param);
					usersIds = StreamDM.streamDM(users).mapList(adu -> {
						// The new group is added to each member's list before create, so both the
						// new-user and the existing-user paths put the member into it.
						adu.groups.add(Group.of(id));
						return adu.create(con.iadmin());
					});
				}
				return id != -1; 
			}
			
		}

	}

	/**
	 * Criteria passed to usersPageAll (group, role, source), plus a text filter, sort settings and
	 * a page window of start and cnt.
	 */
	public static class Query {

		public long group;
		public long role;
		public int source;
		
		private String filter;
		
		public int sort;
		public boolean sortDesc;
		public int start;
		public int cnt;
		
		
		public Query() {}	
		
		public Query(long group, long role, int source) {
			this.group = group;
			this.role = role;
			this.source = source;
		}
		
		public Query withFilter(String filter) {
			this.filter = filter;
			return this;
		}

		public Query withSort(int sort, boolean sortDesc) {
			this.sort = sort;
			this.sortDesc = sortDesc;
			return this;
		}

		public Query withInterval(int start, int cnt) {
			this.start = start;
			this.cnt = cnt;
			return this;
		}


		/**
		 * Fetches, sorts and filters the full list, then cuts the window with both ends clamped to
		 * its size. For example, with 25 users, start 20 and cnt 10 this gives subList(20, 25),
		 * and start 30 gives an empty subList(25, 25). Returns null when the list is empty or the
		 * caller is not an admin.
		 */
		public List<datamaster.db.dataobjects.User> usersPage(ConnectItem con) {
			List<datamaster.db.dataobjects.User> users = usersPageCore(con);
			return DMUtils.isEmpty(users) ? null : users.subList(Math.min(start, users.size()), Math.min(start + cnt, users.size()));
		}
		
		/**
		 * Runs the same fetch and filter as usersPage, so the count matches the list that pages
		 * are cut from.
		 */
		public int usersCount(ConnectItem con) {
			List<datamaster.db.dataobjects.User> users = usersPageCore(con);
			return DMUtils.isEmpty(users) ? 0 : users.size();
		}
		
		/**
		 * With a filter, keeps the groups whose name or notes contain it.
		 */
		public List<Group> findGroups(ConnectItem con) {
			List<Group> groups = con.iadmin().groups();
			return DMUtils.isEmpty(filter) ? groups : StreamDM.streamDM(groups)
				.filterList(group -> csContains(filter, group.name, group.notes));
		}
		
		/**
		 * Non-admin connections get null. Only sort 0 reorders the list, by login ignoring case.
		 * Any other sort value keeps usersPageAll's order.
		 */
		private List<datamaster.db.dataobjects.User> usersPageCore(ConnectItem con) {
			if (!con.isAdmin())
				return null;
			List<datamaster.db.dataobjects.User> users = con.iadmin().usersPageAll(this);
			if (sort == 0)
				users.sort((u1, u2) -> {
					String s1 = u1.login, s2 = u2.login;
					// A user with source below -1 whose login equals their mail is ranked under
					// the key "Not activated" instead of the login.
					if (u1.personal != null && u1.personal.source < -1 && u1.login.equals(u1.personal.mail))
						s1 = "Not activated";
					if (u2.personal != null && u2.personal.source < -1 && u2.login.equals(u2.personal.mail))
						s2 = "Not activated";
					return sortDesc ? -s1.compareToIgnoreCase(s2) : s1.compareToIgnoreCase(s2);
				});
			// The filter is applied after sorting, matching against login, name, notes or unit.
			return DMUtils.isEmpty(filter) ? users : StreamDM.streamDM(users)
				.filterList(ui -> csContains(filter, ui.login, ui.name, ui.notes, ui.unit));
		}

		/**
		 * True when any of the fields contains val, as tested by DMUtils.checkContains.
		 */
		private boolean csContains(String val, String... fields) {
			return StreamDM.streamDM(fields).anyMatch(field -> DMUtils.checkContains(field, val));
		}
		
	}
    	
	/**
	 * May be null. The Query comparator checks for that, but childAttr, accept and the personal
	 * lookups read it directly, so they need a user loaded with its personal data.
	 */
	public datamaster.db.dataobjects.User.Personal personal;

    private static final long serialVersionUID = 1000L;
    
    public long id = 0;
	public String login = "";
	public String name = "";
	public String notes = "";
	public boolean locked = false;
	public boolean adUser = false;
	public String unit = "";
	public String chief = "";
	public boolean sendMails = false;
	/**
	 * Set only by current() and passed to userRights by hasRight.
	 */
	private boolean isAdmin = false;
	
	public String toString() {
		return name.isEmpty() ? login : name;
	}
	
	@Override
	public int compareTo(User ug) {
		return name.compareTo(ug.name);
	}
	
	public String title() {
		return name.isEmpty() ? login : name + " " + DMUtils.wrapRnd(login);
	}

	public static User of(long id) {
		return of(id, "");
	}
	
	public static User of(long id, String login) {
		User u = new User();
		u.id = id;
		u.login = login;
		return u;
	}

	public static User of(long id, String login, String name) {
		User u = of(id, login);
		u.name = name;
		return u;
	}

	/**
	 * Builds a user that only carries the connection's user id and admin flag. The other fields
	 * keep their defaults.
	 */
	public static User current(ConnectItem con) {
		User u = new User();
		u.id = con.user();
		u.isAdmin = con.isAdmin();
		return u;
	}


	public static User load(ConnectItem con) {
		return con.iadmin().user(con.user(), false);
	}
	
	public static User loadFull(ConnectItem con) {
		return con.iadmin().user(con.user(), true);
	}
	
	/**
	 * Every bit of right must be present in the user's rights mask. For example, right 6 (binary
	 * 110) against rights 4 (binary 100) gives 4 & 6 = 4, which is not 6, so the result is false.
	 */
	public boolean hasRight(long right, ConnectItem con) {
		return (con.iadmin().userRights(id, isAdmin) & right) == right;
	}

	/**
	 * Returns null for an empty list. Otherwise it is true when any ';'-separated entry, trimmed,
	 * equals the user's title ignoring case: "a; Bob " matches a title "bob".
	 */
	public Boolean hasFileRight(String rightList, ConnectItem con) {
		if (DMUtils.isEmpty(rightList))
			return null;
		String ut = con.iadmin().userTitle(id);
		return StreamDM.streamDM(rightList.split(";"))
			.anyMatch(su -> su.trim().equalsIgnoreCase(ut));
	}
	
	/**
	 * The chief field holds the chief's user id as text. A missing user, an empty chief field or a
	 * parsed value of -1 all give null.
	 */
	public User chiefUser(ConnectItem con) {
		datamaster.db.dataobjects.User ug = con.iadmin().user(id, false);
		if (ug == null || DMUtils.isEmpty(ug.chief))
			return null;
		long lchief = DMUtils.parseLong(ug.chief);
		return lchief == -1 ? null : con.iadmin().user(lchief, false);
	}

	/**
	 * For each child user parameter, finds the nodes linked to link through attribute intParam1.
	 * On those whose type matches, it sets the value of user attribute intParam2. The value is
	 * computed once per parameter, and an id of -1 writes null.
	 */
	public void setChildAttrs(long link, ConnectItem con) {
		List<Attr> childParams = con.cache().childUserParams(con);
		childParams.forEach(app -> {
			List<Long> updated = con.solrAttr().linkParents(app.intParam1, link);
			if (DMUtils.isNotEmpty(updated)) {
				Object val = id == -1 ? null : childAttr(app.intParam2, con.iadmin());
				StreamDM.streamDM(updated).withAll(ln -> con.cache()
					.isTypeChildAttr(con.inode().type(ln), app),
						ln -> app.setVal(ln, val, con));
			}
		});
	}

	// Values of the system user attributes (negative ids) copied to child attributes
	private Object childAttr(int ida, IAdmin iAdmin) {
		if (ida == -10)
			return DMUtils.assertNull(id);
		if (ida == -11)
			return login;
		// Gives the group ids, each once, joined by "," with no space, or null when groups returns
		// null.
		if (ida == -12) {
			List<datamaster.db.dataobjects.Group> groups = iAdmin.groups(id);
			return (groups == null) ? null : StreamDM.streamDM(groups)
				.map(gr -> DMUtils.assertNull(gr.id)).distinct().join(",");
		}
		if (ida == -13)
			return name;
		if (ida == -14)
			return personal.lastName;
		if (ida == -15)
			return personal.firstName;
		if (ida == -16)
			return personal.middleName;
		// A zero birthday falls through to the final null.
		if (ida == -17 && personal.birthday != 0)
			return personal.birthday;
		if (ida == -18)
			return personal.phone;
		if (ida == -19)
			return personal.workPhone;
		if (ida == -20)
			return personal.mail;
		if (ida == -21)
			return personal.post;
		if (ida == -22)
			return personal.photo;
		return null;
	}
	
	/**
	 * Column names per attribute id, built lazily on first use as an unmodifiable map. Ids -10 and
	 * -12 are not listed because attrDBData answers them without a column.
	 */
	private static Map<Integer, String> mpDBFields;
	
	private static Map<Integer, String> dbFields() {
		if (mpDBFields == null) 
			mpDBFields = Map.ofEntries(
				DMUtils.entry(-11, "str_login"),
				DMUtils.entry(-13, "full_name"),
				DMUtils.entry(-14, "secondary_name"),
				DMUtils.entry(-15, "given_name"),
				DMUtils.entry(-16, "patronymic_name"),
				DMUtils.entry(-17, "birth_day"),
				DMUtils.entry(-18, "personal_phone"),
				DMUtils.entry(-19, "work_phone"),
				DMUtils.entry(-20, "mail"),
				DMUtils.entry(-21, "job_title"),
				DMUtils.entry(-22, "image_user"),
				DMUtils.entry(-23, "folder"),
				DMUtils.entry(-24, "chief"));

		return mpDBFields;
	}
	
	/**
	 * Returns null for ids below 1. -10 gives the id as text, -12 gives the group names joined by
	 * ", ", and listed ids read one column. The row converter formats a birthday (-17) as
	 * dd.MM.yyyy, returns a photo (-22) as raw bytes and returns other columns as a string.
	 * Unlisted ids give null.
	 */
	public Object attrDBData(int attr, ConnectItem con) {
		if (id < 1)
			return null;
		if (attr == -10)
			return DMUtils.assertNull(id);
		if (attr == -12) 
			return StreamDM.streamDM(con.iadmin().groups(id))
					.map(ug -> ug.name).join(", ");
		if (!dbFields().containsKey(attr))
			return null;
		return con.iadmin().userAttrDB(id, dbFields().get(attr), row -> {
			if (attr == -17)
				return row.strDate(0, "dd.MM.yyyy");
			if (attr == -22)
				return row.bytes(0);
			return row.sval0();
		});
	}

	public String attrDB(int attr, ConnectItem con) {
		Object oval = attrDBData(attr, con);
		if (oval == null)
			return null;
		// Photo bytes are returned Base64-encoded, so the result is always text.
		if (attr == -22)
			return DMUtils.toBase64((byte[])oval);
		return DMUtils.assertNull(oval);
	}

	/**
	 * Falls back to "Administrator" when id is -1 or the title is empty.
	 */
	public String authorTitle(ConnectItem con) {
		String userName = id == -1 ? "" : con.iadmin().userTitle(id);
		return DMUtils.isEmpty(userName) ? "Administrator" : userName;
	}
	
	/**
	 * Overwrites this.id with the id found for login. Spaces become ':' and the title is split on
	 * ':', so only a title of exactly three parts is shortened: "Smith John Paul" becomes "Smith
	 * J.P.". Any other title is returned unchanged, and an unknown login gives "".
	 */
	public String fileTitle(ConnectItem con) {
		id = con.iadmin().userIdByLogin(login);
		if (id == -1)
			return "";
		String lres = con.iadmin().userTitle(id);
		String[] ssplit = lres.replaceAll(" ", ":").split("[:]"); 
		return ssplit.length == 3 ? ssplit[0] + " " + ssplit[1].charAt(0) + "." + ssplit[2].charAt(0) + 
			"." : lres; 
	}

	/**
	 * Key 32 holds a login. It is replaced in place by that user's short title when one is found.
	 * An empty map gives null.
	 */
	public static Map<Integer,String> parseAttach(Map<Integer, String> mp, ConnectItem con) {
		if (mp.containsKey(32)) {
			String sp = User.of(-1L, mp.get(32)).fileTitle(con);
			if (DMUtils.isNotEmpty(sp))
				mp.put(32, sp);
		}
		return mp.isEmpty() ? null : mp;
	}
	
	/**
	 * pwds holds the current, new and confirmation passwords at indexes 0, 1 and 2. Returns -1
	 * when the current password's hash does not match the stored one, -2 when the new one is
	 * empty, -3 when the confirmation differs, -8 when storing fails and 0 on success.
	 */
	public int setPwd(List<String> pwds, ConnectItem con) {
		String newpwd = pwds.get(1);
		if (!Arrays.equals(DMUtils.md5Pwd(pwds.get(0)), con.iadmin().pwdHash(id)))
			return -1;
		else if (DMUtils.isEmpty(newpwd))
			return -2;
		else if (!newpwd.equals(pwds.get(2)))
			return -3;
		return setPwd(DMUtils.md5Pwd(newpwd), con) ? 0 : -8;
	}
	
	/**
	 * Each wrapper below builds the matching act on this user and returns whether it succeeded.
	 */
	public boolean rename(ConnectItem con) {
		return new Acts().new Rename(con).act();
	}

	public boolean setPwd(byte[] bdv, ConnectItem con) {
		return new Acts().new SetPwd(con, bdv).act();
	}

	public boolean updateRoles(List<Role> roles, ConnectItem con) {
		return new Acts().new SetRoles(con, roles).act();
	}

	public boolean updatePersonal(ConnectItem con) {
		return new Acts().new SetPersonal(con).act();
	}
	
	public boolean setNode(long node, ConnectItem con) {
		return new Acts().new SetNode(con, node).act();
	}

	public boolean setAuthParams(int mode, String param, ConnectItem con) {
		return new Acts().new SetAuthParams(con, mode, param).act();
	}

	public boolean del(ConnectItem con, Client client) {
		return new Acts().new Del(con).act();
	}

	public boolean lock(ConnectItem con) {
		return new Acts().new Lock(con).act();
	}

	public boolean kill(String guid, Client client, ConnectItem con) {
		return new Acts().new Kill(con, guid, client).act();
	}

	/**
	 * A user with id -1 is created, and Create's run writes the new id into this.id before it is
	 * returned. Other users are updated and keep their id. Both paths return -1 on failure.
	 */
	public long update(List<Group> groups, String pwd, ConnectItem con, Client client) {
		if (id == -1) {
			if (new Acts().new Create(groups, pwd, con).act()) 
				return id;
			return -1;
		}
		if (!new Acts().new Update(groups, pwd, con).act())
			return -1;
		return id;
	}
	
	public Object attrVal(int userAttr, ConnectItem con) {
		// -10 returns the id as a long. Most branches below return other types, so callers must
		// check the type.
		if (userAttr == -10)
			return id;
		if (userAttr == -11)
			return con.iadmin().login(id);
		if (userAttr == -12)
			return StreamDM.streamDM(con.iadmin().groups(id))
				.map(gr -> gr.name).join(", ");
		if (userAttr == -25) {
			byte[] md5 = con.iadmin().md5(id);
			// The hash is printed as unsigned hex by BigInteger, which drops leading zero digits:
			// a hash whose first byte is 0x0a starts with "a". An empty hash gives "".
			return DMUtils.isEmpty(md5) ? "" : new BigInteger(1, md5).toString(16);
		}
		if (userAttr == -28) {
			User ui = con.iadmin().user(id, false);
			// A user that cannot be loaded counts as locked.
			return ui == null || ui.locked;
		}
		// The remaining ids need the full user. -17 and -29 give a LocalDateTime unless the stored
		// value is -1, and unknown ids give null.
		User ui = con.iadmin().user(id, true);
		if (ui == null)
			return null;
		if (userAttr == -20)
			return ui.personal.mail;
		if (userAttr == -17)
			return ui.personal.birthday == -1 ? null : DMUtils.localDate(ui.personal.birthday);
		if (userAttr == -29)
			return ui.personal.expires == -1 ? null : DMUtils.localDate(ui.personal.expires);
		return null;
	}

	/**
	 * Resolves a template term to text, and each term also has a localized alias. After the id,
	 * login and group terms, the full user is loaded, even for #PHOTO and #START_NODE. Unknown
	 * terms give "".
	 */
	public String strVal(String term, ConnectItem con) {
		if (term.equals("#ID"))
			return DMUtils.assertNull(id);
		if (term.equals("#LOGIN") || term.equals("#Логин"))
			return con.iadmin().login(id);
		if (term.equals("#GROUP") || term.equals("#Группа"))
			return StreamDM.streamDM(con.iadmin().groups(id)).map(gr -> gr.name).join(", ");
		User user = con.iadmin().user(id, true);
		if (term.equals("#FULL_NAME") || term.equals("#ФИО"))
			return user.name;
		if (term.equals("#LAST_NAME") || term.equals("#Фамилия"))
			return user.personal.lastName;
		if (term.equals("#FIRST_NAME") || term.equals("#Имя"))
			return user.personal.firstName;
		if (term.equals("#POST") || term.equals("#Должность"))
			return user.personal.post;
		if (term.equals("#UNIT") || term.equals("#Подразделение"))
			return user.unit;
		if (term.equals("#MIDDLE_NAME") || term.equals("#Отчество"))
			return user.personal.middleName;
		if (term.equals("#GENDER") || term.equals("#Пол"))
			return String.valueOf(user.personal.source);
		if (term.equals("#BIRTHDAY") || term.equals("#Дата рождения"))
			return user.personal.birthday == -1 ? "" : DMUtils.strDateFull(user.personal.birthday);
		if (term.equals("#PHOTO") || term.equals("#Фото")) {
			byte[] buf = con.iadmin().userPhoto(id);
			// Photos of 1024*1024 bytes or more are left out and return "".
			return buf == null || buf.length >= 1024*1024 ? "" : DMUtils.toBase64(buf);
		} 
		if (term.equals("#EMAIL") || term.equals("#Электронная почта"))
			return user.personal.mail;
		if (term.equals("#INFO") || term.equals("#Описание"))
			return user.personal.notes;
		if (term.equals("#PHONE") || term.equals("#Личный телефон"))
			return user.personal.phone;
		if (term.equals("#LOCK") || term.equals("#Блокирован"))
			return user.locked ? "1" : "0";
		if (term.equals("#EXPIRITY") || term.equals("#Срок действия учетной записи"))
			return user.personal.expires == -1 ? "" : DMUtils.strDateFull(user.personal.expires);
		if (term.equals("#START_NODE") || term.equals("#Стартовый узел"))
			return DMUtils.assertNull(con.iadmin().lastNode(id));
		return ""; 
	}
	
	/**
	 * Evaluates each condition against this user and collects one result and one and/or flag
	 * (andor 0 means AND) per condition. Cond.shrinkAndOr then combines them. Attributes outside
	 * the switch compare as "".
	 */
	public boolean accept(List<Script.Cond> conds, 
			Function<Script.Cond, String> condVal) {
		List<Boolean> resPart = new ArrayList<>();
		List<Boolean> isAnd = new ArrayList<>();
		StreamDM.streamDM(conds)
			.forEach(aaci -> {
				String sVal = condVal.apply(aaci);
				String svalRes = "";
				switch (aaci.attr) {
					case -10:
						svalRes = DMUtils.assertNull(id);
						break;
					case -11:
						svalRes = login;
						break;
					case -20:
						svalRes = personal.mail;
						break;
					case -17:
						svalRes = personal.birthday == -1 ? "" : DMUtils.strDateFull(personal.birthday);
						break;
					case -29:
						svalRes = personal.expires == -1 ? "" : DMUtils.strDateFull(personal.expires);
						break;
					case -28:
						svalRes = locked ? "1" : "0";
						break;
				}
				boolean resbool = false;
				// Ops 0, 1 and 6 test equality, ops 7 and 8 test the prefix, and any other op is
				// only evaluated for birthday (-17) and expiry (-29). For other attributes those
				// ops leave the result false.
				if (aaci.op != 0 && aaci.op != 1 && aaci.op != 6) {
					if (aaci.op == 7 || aaci.op == 8)
						resbool = aaci.op == 7 == DMUtils.lower(svalRes).startsWith(DMUtils.lower(sVal));
					else if (aaci.attr == -17 || aaci.attr == -29) {
						LocalDateTime ldt = DMUtils.parseLocalDateTime(sVal);
						// An unparsable date becomes -1 before the numeric compare.
						long dval2 = ldt == null ? -1 : DMUtils.time(ldt);
						long dval1 = aaci.attr == -17 ? personal.birthday : personal.expires;
						resbool = AttrType.compareDouble(aaci.op, dval1, dval2, false);
					}
				} else
					resbool = aaci.op != 1 == sVal.equalsIgnoreCase(svalRes); 
				isAnd.add(aaci.andor == 0);
				resPart.add(resbool);
			});
		return Cond.shrinkAndOr(isAnd, resPart);
	}

	/**
	 * Inner class, so each act reads and writes the fields of the enclosing User. Constructors
	 * capture the stored state before act() runs, which lets log compare it with the new values.
	 */
	public class Acts {
		
		/**
		 * Reads the stored login at construction. An unchanged login is a no-op, and otherwise the
		 * log item records the old and new logins.
		 */
		public class Rename extends LogEvent.ActAdmin {
			private final String old;
			
			public Rename(ConnectItem con) {
				super(con);
				old = con.iadmin().login(id);
			}

			@Override
			protected boolean noChanges() {
				return old.equals(login);
			}
			
			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 602;
			}
			
			@Override
			protected String logInfo() {
				return item(0, old, login);
			}

			@Override
			protected boolean run() {
				return con.iadmin().renameUser(User.this);
			}
			
		}
		
		/**
		 * Ends the connection with guid on the client's config database and logs the user it
		 * belonged to. logId and logInfo read killed, which only run sets.
		 */
		public class Kill extends LogEvent.ActAdmin {
			private final String guid;
			private final Client client;
			private User killed;
			
			public Kill(ConnectItem con, String guid, Client client) {
				super(con);
				this.guid = guid;
				this.client = client;
			}

			@Override
			protected long logId() {
				return killed.id;
			}

			@Override
			protected int logEvent() {
				return 602;
			}
			
			@Override
			protected String logInfo() {
				return item(1, killed.login);
			}
			
			@Override
			protected boolean run() {
				killed = ClientsManager.MAIN.killConnect(guid, client.configDB());
				return killed != null;
			}
			
		}
		
		/**
		 * Compares the requested locked flag with the stored one. Info item 2 logs a lock and item
		 * 3 an unlock.
		 */
		public class Lock extends LogEvent.ActAdmin {
			private final boolean old;
			
			public Lock(ConnectItem con) {
				super(con);
				old = con.iadmin().locked(id);
			}

			@Override
			protected boolean noChanges() {
				return locked == old;
			}
			
			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 602;
			}
			
			@Override
			protected String logInfo() {
				return item(locked ? 2 : 3, con.iadmin().login(id));
			}
			
			@Override
			protected boolean run() {
				return con.iadmin().lockUser(id, locked);
			}
			
		}

		/**
		 * Groups and roles are read before deletion, so log can still write a 607 event per group
		 * and a 617 event per role, each with the deleted login as detail 32.
		 */
		public class Del extends LogEvent.ActAdmin {
			private final List<datamaster.db.dataobjects.Group> groups;
			private final List<Role> roles;

			public Del(ConnectItem con) {
				super(con);
				groups = con.iadmin().groups(id);
				roles = con.iadmin().userRoles(id);
			}

			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 605;
			}
			
			@Override
			protected String logInfo() {
				return item(0, login);
			}
			
			@Override
			protected boolean run() {
				return con.iadmin().delUser(id);
			}
			
			@Override
			protected void log() {
				super.log();
				StreamDM.streamDM(groups).forEach(ui -> LogEvent.of(607)
					.withId(ui.id)
					.withInfo(0, ui.title())
					.withDetails(32, login)
					.write(con));
				StreamDM.streamDM(roles).forEach(ri -> LogEvent.of(617)
					.withId(ri.id)
					.withInfo(0, ri.title())
					.withDetails(32, login)
					.write(con));
			}
			
		}

		/**
		 * Stores the user's start node and logs the old and new node paths.
		 */
		public class SetNode extends LogEvent.ActAdmin {
			private final long node;
			private final long oldNode;

			public SetNode(ConnectItem con, long node) {
				super(con);
				this.node = node;
				oldNode = con.iadmin().startNode(id);
			}

			@Override
			protected boolean noChanges() {
				return oldNode == node;
			}
			
			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 602;
			}
			
			@Override
			protected String logInfo() {
				return item(4, con.iadmin().userTitle(id));
			}
			
			@Override
			protected String logDetails() {
				return item(1, 
					datamaster.db.dataobjects.Node.of(oldNode).path(con), 
					datamaster.db.dataobjects.Node.of(node).path(con));
			}

			@Override
			protected boolean run() {
				return con.iadmin().setStartNode(id, node);
			}
			
		}

		/**
		 * The stored parameters are read as mode at index 0 and address at index 1. When there are
		 * none, they default to mode 0 and address "". address must not be null for noChanges.
		 */
		public class SetAuthParams extends LogEvent.ActAdmin {
			private final int mode;
			private final int oldMode;
			private final String address;
			private final String oldAddress;

			public SetAuthParams(ConnectItem con, int mode, String address) {
				super(con);
				this.mode = mode;
				this.address = address;
				String[] oldParams = con.iadmin().userAuthParams(id);
				this.oldMode = oldParams != null ? DMUtils.parseInt(oldParams[0], 0): 0;
				this.oldAddress = oldParams != null ? DMUtils.assertNull(oldParams[1]) : "";
			}

			@Override
			protected boolean noChanges() {
				return mode == oldMode && address.equals(oldAddress);
			}
			
			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 602;
			}
			
			@Override
			protected String logInfo() {
				return item(4, con.iadmin().userTitle(id));
			}
			
			@Override
			protected String logDetails() {
				return item(2, 
					oldMode + " - " + oldAddress, 
					mode + " - " + address);
			}

			@Override
			protected boolean run() {
				return con.iadmin().setUserAuthParams(id, mode, address);
			}
			
		}

		/**
		 * Snapshots the stored personal data and photo. Editing another user is illegal without
		 * rights.
		 */
		public class SetPersonal extends LogEvent.ActAdmin {
			private final Personal old;
			private final byte[] oldPhoto;

			public SetPersonal(ConnectItem con) {
				super(con);
				old = con.iadmin().user(id, true).personal;
				oldPhoto = con.iadmin().userPhoto(id);
			}

			@Override
			protected boolean illegal() {
				return id != con.user() && noRights();
			}

			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 602;
			}

			@Override
			protected void log() {
				// An expiry event is written only when expires changed and is now positive, or
				// turned negative from positive: old 0 and new -1 writes nothing. A non-positive
				// new value writes item 5, and a positive one writes item 6 with the date.
				if (personal.expires != old.expires && (personal.expires > 0 || 
						personal.expires < 0 && old.expires > 0))
					if (personal.expires <= 0)
						event().withInfo(5, title()).write(con);
					else event().withInfo(6, 
						DMUtils.strDateShort(DMUtils.localDate(personal.expires)),
							title()).write(con);
				// Field changes go into a separate event 7, written only when changeDetails found
				// any.
				String details = personal.changeDetails(old, oldPhoto);
				if (DMUtils.isNotEmpty(details))
					event().withInfo(7, title())
					.withDetails(details)
					.write(con);
			}

			@Override
			protected boolean run() {
				return con.iadmin().setPersonal(User.this);
			}
		
		}
		
		/**
		 * Replaces the user's roles and logs the difference by role id.
		 */
		public class SetRoles extends LogEvent.ActAdmin {
			private final List<Role> roles;
			private final List<Role> old;

			public SetRoles(ConnectItem con, List<Role> roles) {
				super(con);
				this.roles = roles;
				old = con.iadmin().userRoles(id);
			}
			
			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 602;
			}
			
			@Override
			protected void log() {
				String title = con.iadmin().userTitle(id);
				List<Role> oldRoles = DMUtils.assertNullList(old);
				List<Role> lnroles = DMUtils.assertNullList(roles);
				StringJoiner added = new StringJoiner(", ");
				StringJoiner deleted = new StringJoiner(", ");
				lnroles.forEach(role -> {
					// Each new role that matches an old role is removed from oldRoles, so what
					// remains afterwards are the dropped roles. With old {A, B} and new {B, C}, C
					// is logged as added (detail 2) and A as deleted (detail 1).
					if (!oldRoles.removeIf(ri -> ri.id == role.id)) {
						LogEvent.of(617).withId(role.id)
							.withInfo(0, role.name)
							.withDetails(2, title).write(con);
						added.add(role.title());
					}
				});
				oldRoles.forEach(role -> {
					LogEvent.of(617).withId(role.id)
						.withInfo(0, role.name)
						.withDetails(1, title).write(con);
					deleted.add(role.title());
				});
				// The summary event 8 lists the added roles as item 12 and the removed ones as
				// item 13, and is written only if something changed.
				if (added.length() > 0 || deleted.length() > 0) {
					StringBuilder sb = new StringBuilder();
					if (added.length() > 0)
						sb.append(item(12, added.toString()));
					if (deleted.length() > 0)
						sb.append(item(13, deleted.toString()));
					event().withInfo(8, title)
						.withDetails(sb.toString()).write(con);
				}
			}

			@Override
			protected boolean run() {
				return con.iadmin().setUserRoles(id, roles);
			}
			
		}
		
		/**
		 * Stores an already hashed password. An empty hash is a no-op, and illegal always returns
		 * false, so this act skips the rights check.
		 */
		public class SetPwd extends LogEvent.ActAdmin {
			private final byte[] bdv;

			public SetPwd(ConnectItem con, byte[] bdv) {
				super(con);
				this.bdv = bdv;
			}

			@Override
			protected boolean noChanges() {
				return DMUtils.isEmpty(bdv);
			}
			
			@Override
			protected boolean illegal() {
				return false;
			}

			@Override
			protected long logId() {
				return id;
			}

			@Override
			protected int logEvent() {
				return 603;
			}
			
			@Override
			protected boolean run() {
				return con.iadmin().setPwd(id, bdv);
			}
			
		}
		
		/**
		 * run writes the new id into the enclosing user, which logId and update then use.
		 */
		public class Create extends LogEvent.ActAdmin {
			private final List<Group> groups;
			private final String pwd;
			
			public Create(List<Group> groups, String pwd, ConnectItem con) {
				super(con);
				this.groups = groups;
				this.pwd = pwd;
			}

			@Override
			protected boolean illegal() {
				return id != con.user() && noRights();
			}

			@Override
			protected boolean run() {
				id = con.iadmin().setUser(User.this, groups, DMUtils.md5Pwd(pwd));
				return id != -1;
			}

			@Override
			protected int logEvent() {
				return 601;
			}
			
			@Override
			protected long logId() {
				return id;
			}
			
			@Override
			protected String logInfo() {
				return item(0, title());
			}
			
			@Override
			protected String logDetails() {
				// Optional detail items are collected first, and header item 1 is prepended only
				// when at least one exists. Item 6 marks mail sending as turned off.
				StringBuilder sb = new StringBuilder();
				if (DMUtils.isNotEmpty(name))
					sb.append(item(2, name));
				if (DMUtils.isNotEmpty(notes))
					sb.append(item(3, notes));
				if (DMUtils.isNotEmpty(unit))
					sb.append(item(4, unit));
				if (locked)
					sb.append(item(5));
				if (!sendMails)
					sb.append(item(6));
				if (sb.length() > 0)
					sb.insert(0, item(1));
				return sb.toString();
			}

			@Override
			protected void log() {
				super.log();
				// Group changes are logged against an empty old list.
				updateUserGroups(groups, new ArrayList<>(), con);
			}
			
			
		}
		
		/**
		 * Snapshots the stored user and its groups for the diff in log.
		 */
		public class Update extends LogEvent.ActAdmin {
			private final List<datamaster.db.dataobjects.Group> groups;
			private final String pwd;
			private final datamaster.db.dataobjects.User old;
			private final List<datamaster.db.dataobjects.Group> oldGroups;

			public Update(List<Group> groups, String pwd, ConnectItem con) {
				super(con);
				this.groups = groups;
				this.pwd = pwd;
				old = con.iadmin().user(id, false);
				oldGroups = con.iadmin().groups(id);
			}

			@Override
			protected boolean illegal() {
				return id != con.user() && noRights();
			}

			@Override
			protected boolean run() {
				return con.iadmin().setUser(User.this, groups, DMUtils.md5Pwd(pwd)) != -1;
			}
			
			@Override
			protected int logEvent() {
				return 602;
			}
			
			@Override
			protected long logId() {
				return id;
			}
			
			@Override
			protected void log() {
				// Name, notes, unit and mail-flag changes go into one event 4. Login, password and
				// lock changes each get their own event, and group changes are logged last.
				StringBuilder sb = new StringBuilder();
				if (!name.equals(old.name))
					sb.append(item(14, old.name, name));
				if (!notes.equals(old.notes))
					sb.append(item(15, old.notes, notes));
				if (!unit.equals(old.unit))
					sb.append(item(16, old.unit, unit));
				if (sendMails != old.sendMails)
					sb.append(item(sendMails ? 17 : 18));
				if (sb.length() > 0)
					event().withInfo(4, title())
					  .withDetails(sb.toString())
					  .write(con);
				if (!login.equals(old.login))
					event().withInfo(0, old.login, login).write(con);
				if (DMUtils.isNotEmpty(pwd))
					event().withInfo(9, title()).write(con);
				if (locked != old.locked)
					event().withInfo(locked ? 2 : 3, title()).write(con);
				updateUserGroups(groups, oldGroups, con);
			}

		}
		
		/**
		 * Collects four serialized blobs in a fixed order: groups, full users, group id to member
		 * ids, and password hashes listed in the same order as users. ImportData reads them back
		 * by these indexes.
		 */
		public class Export extends LogEvent.ActAdmin {
			private final List<Long> groups;
			private final List<Long> users;
			private final List<byte[]> ldata = new ArrayList<>();

			public Export(ConnectItem con, List<Long> groups, List<Long> users) {
				super(con);
				this.groups = groups;
				this.users = users;
			}

			@Override
			protected int logEvent() {
				return 403;
			}
			
			@Override
			protected void log() {
				event().withInfo(0).write(con);
			}
			
			/**
			 * Runs the act and serializes the blob list, or returns null when act fails.
			 */
			public byte[] result() {
				if (!act())
					return null;
				return DMUtils.toBytes(ldata);
			}

			@Override
			protected boolean run() {
				Map<Long,List<Long>> groupUsers = new HashMap<>();
				StreamDM.streamDM(groups).forEach(id -> groupUsers.put(id, StreamDM.streamDM(
					con.iadmin().groupUsers(id, false)).mapList(usr -> usr.id)));
				ldata.add(DMUtils.toBytes(StreamDM.streamDM(groups).mapList(con.iadmin()::group)));
				ldata.add(DMUtils.toBytes(StreamDM.streamDM(users).mapList(id -> con.iadmin().user(id, true))));
				ldata.add(DMUtils.toBytes(groupUsers));
				ldata.add(DMUtils.toBytes(StreamDM.streamDM(users).mapList(con.iadmin()::pwdHash)));
				return true;
			}

		}
		
		/**
		 * Restores data in Export's layout. noChanges is true when the bytes could not be turned
		 * into a blob list.
		 */
		public class ImportData extends LogEvent.ActAdmin {

			private final List<byte[]> ldata;
			private final List<User> logUsers = new ArrayList<>();
			private final List<Group> logGroups = new ArrayList<>();
			
			public ImportData(ConnectItem con, byte[] data) {
				super(con);
				this.ldata = DMUtils.toList(byte[].class, data);
			}
			
			@Override
			protected boolean noChanges() {
				return ldata == null;
			}

			@Override
			protected int logEvent() {
				return 601;
			}
			
			@Override
			protected void log() {
				logUsers.forEach(usr -> LogEvent.of(601).withId(usr.id).withInfo(0, usr.login).write(con));
				logGroups.forEach(gr -> LogEvent.of(606).withId(gr.id).withInfo(2, gr.name).write(con));
			}

			@Override
			protected boolean run() {
				List<datamaster.db.dataobjects.Group> groups = DMUtils.toList(datamaster.db.dataobjects.Group.class, ldata.get(0));
				List<datamaster.db.dataobjects.User> users = DMUtils.toList(datamaster.db.dataobjects.User.class, ldata.get(1));
				Map<Long, byte[]> grUsers = DMUtils.toMap(Long.class, byte[].class, ldata.get(2));
				Map<Long,List<Long>> groupUsers = StreamMap.streamMap(grUsers).toMap(key -> key, val -> DMUtils.toList(Long.class, val));
				List<byte[]> hashes = DMUtils.toList(byte[].class, ldata.get(3));
				Map<Long,Long> usersMap = new HashMap<>();
				// Users are matched by login. A new user gets no groups, while an existing one
				// keeps its current groups, and each gets the hash at the same index, so hashes
				// must be at least as long as users. usersMap maps each exported id to the local
				// id, which is -1 when saving failed.
				if (DMUtils.isNotEmpty(users) && DMUtils.isNotEmpty(hashes)) {
					StreamDM.intRange(0, users.size(), i -> {
						long oldId = users.get(i).id;
						users.get(i).id = con.iadmin().userIdByLogin(users.get(i).login);
						boolean isNew = users.get(i).id == -1;
						long id = con.iadmin().setUser(users.get(i), 
							isNew ? null : con.iadmin().groups(users.get(i).id), hashes.get(i));
						if (id != -1 ) {
							users.get(i).id = id;
							con.iadmin().setPersonal(users.get(i));
						}
						if (isNew)
							logUsers.add(users.get(i));
						usersMap.put(oldId, id);
					});
				}
				// Groups are matched by name. Each group keeps its current members and gains the
				// exported members that were imported. A group that did not exist is logged with
				// the id read back after setGroup.
				StreamDM.streamDM(groups)
					.forEach(group -> {
						long oldGroup = group.id;
						group.id = con.iadmin().groupIdByName(group.name);
						List<User> rUsers = group.users(con); 
						List<Long> eUsers = groupUsers.getOrDefault(oldGroup, new ArrayList<>());
						StreamDM.streamDM(eUsers).withAll(usersMap::containsKey, 
								id -> rUsers.add(datamaster.db.dataobjects.User.of(usersMap.get(id), "")));
						con.iadmin().setGroup(group, rUsers);
						if (group.id == -1)
							logGroups.add(Group.of(con.iadmin().groupIdByName(group.name), group.name));
					});
				return true;
			}
			
		}

		public void updateUserGroups(List<Group> groups, List<Group> old, ConnectItem con) {
			// Passes this user's title and id, these item numbers and event codes 607, 607 and 602
			// to LogEvent.ugrListChange, which logs the difference between groups and old.
			List<Integer> infos = List.of(0,33,0,32,10,19,20);
			LogEvent.ugrListChange(con, groups, old, User.this.title(), infos, User.this.id, 607, 607, 602);			
		}

	}

}
