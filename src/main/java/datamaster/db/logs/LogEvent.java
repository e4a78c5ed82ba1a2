/*
 * Builds log events with fluent setters, turns them into Solr documents and writes them through
 * the connection's Solr log. A typical path is of(event), then the with* calls, then write(con):
 * write fills in the connection's user fields, takes a timestamp, hands the event to solrLog() and
 * advances the admin log counter. The nested Act classes wrap an operation in a fixed order: a
 * no-change check, a rights check that logs event 610 on refusal, run(), and a log entry only on
 * success. ugrListChange compares two user or group lists and logs the additions, the removals and
 * one summary event.
 */
package datamaster.db.logs;

import datamaster.db.Session;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.User;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDateTime;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.solr.common.SolrInputDocument;

/** 
 * Решения для установки событий в лог
 * 
 */
public class LogEvent {
    /**
     * A value of -1 means the field is unset. fillSolrDoc writes an unset node or role as an empty
     * string.
     */
    public long time = -1;
    public int event = 0; 
    public long node = -1;
    public String info = "";
    public String details = "";
    public long user = -1; 
	public long role = -1; 
	public String roleName = "";
	public String login = "";
    public String host = "";
    public String uid = "";
    
    public static LogEvent of(int event) {
    	LogEvent item = new LogEvent();
    	item.event = event;
    	return item;
    }
    public static LogEvent item(int id, String info) {
    	LogEvent item = of(id);
    	item.info = info;
    	return item;
    }

	public LogEvent withId(int id) {
		this.node = Integer.valueOf(id).longValue();
		return this;
	}
	public LogEvent withId(long id) {
		this.node = id;
		return this;
	}
	/**
	 * The Kafka setters reuse existing columns: the offset goes into role and so reaches ROLE_ID,
	 * the guid goes into HOST and the topic into USER_LOGIN.
	 */
	public LogEvent withKafkaOffset(long id) {
		this.role = id;
		return this;
	}
    public LogEvent withKafkaGuid(String guid) {
    	this.host = guid;
    	return this;
    }
    public LogEvent withKafkaTopic(String topic) {
    	this.login = topic;
    	return this;
    }
	
    public LogEvent withInfoIllegal(int event, String...data) {
    	return withInfo(lgItemIllegal(event, data));
    }
	
    public LogEvent withInfo(String info) {
    	this.info = info;
    	return this;
    }
    public LogEvent withInfo(int n, String... data) {
    	return withInfo(lgItem(n, data));
    }
    public LogEvent withDetails(String details) {
    	this.details = details;
    	return this;
    }
    public LogEvent withDetails(int n, String... data) {
    	return withDetails(lgItem(n, data));
    }
    public LogEvent withConnParams(ConnectItem con) {
    	this.user = con.user();
    	this.role = con.role();
    	this.login = con.login();
    	this.host = con.host();
    	return this;
    }
    public LogEvent withSession(Session session) {
    	this.user = session.getUser();
    	this.login = session.getLogin();
    	this.host = session.getHost();
    	return this;    	
    }

	/**
	 * The connection count is stored in node, so fillSolrDoc also emits it as STAT_PARAM because
	 * the event is 101.
	 */
	public static LogEvent clientSuccess(int connects) {
    	return of(101).withId(connects);
	}

	public SolrInputDocument fillSolrDoc(SolrInputDocument doc) {
		// STAT_PARAM is added only for events 101 and 103, and only when node was set.
		if ((node != -1) && ((event == 101) || (event == 103))) {
			doc.addField("STAT_PARAM", node);
		}
		doc.addField("EVENT_ID", DMUtils.assertNull(event));
		doc.addField("USER_ID", DMUtils.assertNull(user));
		doc.addField("USER_LOGIN", DMUtils.lower(login));
		doc.addField("HOST", DMUtils.assertNull(host));
		doc.addField("NODE_ID", (node == -1) ? "" : DMUtils.assertNull(Long.valueOf(node)));
		doc.addField("ROLE_ID", (role == -1) ? "" : DMUtils.assertNull(Long.valueOf(role)));
		doc.addField("INFORMATION", DMUtils.assertNull(info));
		doc.addField("DETAILS", DMUtils.assertNull(details));
		return doc;
	}
	
	/**
	 * Pads n to two digits and appends the data joined by "^^", with empty items written as "-".
	 * There is no separator between the number and the first item. For example, lgItem(5, "a", "")
	 * gives "##05a^^-" and lgItem(12, "x") gives "##12x".
	 */
	public static String lgItem(int n, String...data) {
		return "##" + ((n < 10) ? "0" : "") + n + StreamDM.streamDM(data).map(s -> DMUtils.isEmpty(s) ? "-" : s).join("^^");
	}
	/**
	 * Unlike lgItem, this uses a single "#", no padding, a "^^" right after the number and no
	 * replacement of empty items. For example, lgItemIllegal(7, "x") gives "#7^^x".
	 */
	public static String lgItemIllegal(int n, String...data) {
		return "#" + n + "^^" + StreamDM.streamDM(data).join("^^");
	}
	
    public static void logonError(int app, ConnectItem con, int num, String...params) {
    	// App 3000 selects event 108; every other app selects 102.
    	of((app == 3000) ? 108 : 102).withInfo(num, params)
    			.write(con);
	}
    public static void logout(int event, int seconds, LocalDateTime date, ConnectItem con) {
		of(event).withId(seconds).write(con, date);
	}
	public void write(ConnectItem con) {
		write(con, null);
	}
	/**
	 * Nothing is logged when the connection has no user (-1). A null date means the current time.
	 * Without a session, the user fields set earlier on the event are kept, which is why
	 * withConnParams is called conditionally.
	 */
	public void write(ConnectItem con, LocalDateTime date) {
		if (con.user() == -1)
			return;
		long dres = (date == null) ? DMUtils.timeWinNow() : DMUtils.timeWin(date);
		if (con.hasSession()) {
			withConnParams(con);
		}
        con.solrLog().write(this, dres);
		// The admin log counter advances only when a valid time (not -1) was obtained.
		if (dres != -1) {
			con.iadmin().setLogCounter(dres);
		}
	}
	/**
	 * Unlike write, this never calls withConnParams, so the values set by the withKafka* setters
	 * in login, host and role are not overwritten.
	 */
	public void writeKafka(ConnectItem con) {
		if (con.user() == -1)
			return;
		long dres = DMUtils.timeWinNow();
        con.solrLog().write(this, dres);
		if (dres != -1) {
			con.iadmin().setLogCounter(dres);
		}
	}
	
	/**
	 * Both events and infos are used by position: events needs 3 entries and infos needs 7.
	 * Matching is by ugID. For example, with old [A, B] and new [B, C], C is logged with events[0]
	 * and B is removed from oldList. A remains and is logged with events[1]. Finally events[2] is
	 * logged with resId and details lgItem(infos[5], "C") + lgItem(infos[6], "A").
	 */
	public static void ugrListChange(ConnectItem con, List<?> list, List<?> old, String name, 
			List<Integer> infos, long resId, int...events) {
		
		List<?> oldList = DMUtils.assertNullList(old);
		List<?> newList = DMUtils.assertNullList(list);
		
		StringJoiner sj1 = new StringJoiner(", ");
		newList.forEach(newUI -> {
			long lid = ugID(newUI);
			// removeIf drops matching entries, so what remains of oldList afterwards are exactly
			// the removed items.
			if (!oldList.removeIf(ui -> ugID(ui) == lid)) {
				String title = ugTitle(newUI);
				of(events[0]).withId(lid).withInfo(lgItem(infos.get(0), title))
					.withDetails(lgItem(infos.get(1), name)).write(con);
				sj1.add(title);
			}
		});
		StringJoiner sj2 = new StringJoiner(", ");
		oldList.forEach(oldUI -> {
			String title = ugTitle(oldUI);
			of(events[1]).withId(ugID(oldUI)).withInfo(lgItem(infos.get(2), title))
				.withDetails(lgItem(infos.get(3), name)).write(con);
			sj2.add(title);
		});
		
		// The summary event is written only if at least one item was added or removed.
		if ((sj1.length() > 0) || (sj2.length() > 0)) {
			String sInfo = lgItem(infos.get(4), name);
			StringBuilder sb = new StringBuilder();
			if (sj1.length() > 0)
				sb.append(lgItem(infos.get(5), sj1.toString()));
			if (sj2.length() > 0)
				sb.append(lgItem(infos.get(6), sj2.toString()));
			of(events[2]).withId(resId).withInfo(sInfo).withDetails(sb.toString()).write(con);
		}
	}
	/**
	 * Any element that is not a User is cast to Group, so other element types fail with
	 * ClassCastException.
	 */
	private static long ugID(Object obj) {
		return (obj instanceof User) ? ((User) obj).id : ((Group) obj).id;
	}
	private static String ugTitle(Object obj) {
		return (obj instanceof User) ? ((User) obj).title() : ((Group) obj).title();
	}
	
	/**
	 * Writes all events as a single batch with one shared timestamp. Unlike write, it has no user
	 * -1 check and does not advance the log counter.
	 */
	public static void writeLogArray(List<Long> nodes, int event, Function<Long, String> info, 
									 ConnectItem con) {
		List<LogEvent> lMaps = StreamDM.streamDM(nodes).mapList(node -> of(event).withId(node).withInfo(info.apply(node)).withConnParams(con));
        con.solrLog().writeArray(lMaps, DMUtils.timeWinNow());
	}

	//действие: проверка прав, выполнение run() и запись события в лог
    public static abstract class Act {
    	protected final ConnectItem con;
    	/**
    	 * Stays 0 unless a subclass constructor assigns it. It is the right required by noRights.
    	 */
    	protected long legalRight; 

    	protected Act(ConnectItem con) {
    		this.con = con;
    	}
    	
    	/**
    	 * noChanges() returning true skips the rights check, run() and logging, and still reports
    	 * success. A refused rights check returns false without calling run().
    	 */
    	public boolean act() {
    		if (noChanges())
    			return true;
    		if (illegal()) {
    			return false; 
    		}
    		boolean res = run();
    		if (res) {
    			log();
    		}
    		return res;
    	}
    	
    	protected boolean noChanges() {
    		return false;
    	}
    	
    	protected boolean illegal() {
    		return noRights();
    	}
    	
    	protected abstract boolean run();
    	
    	protected String illegalInfo() {
    		return itemIllegal(logEvent());
    	}
    	
    	protected abstract int logEvent();
    	protected long logId() {
    		return -1;
    	}

    	protected String logInfo() {
    		return "";
    	}
    	protected String logDetails() {
    		return "";
    	}
    	protected void log() {
    		event()
    		.withInfo(logInfo())
    		.withDetails(logDetails())
    		.write(con);
    	}
    	protected LogEvent event() {
    		return of(logEvent()).withId(logId());
    	}

    	/**
    	 * Admins always pass. Otherwise the current user must hold legalRight. A refusal is itself
    	 * logged as event 610, with the illegal-format info of this action's event.
    	 */
    	protected boolean noRights() {
    		if (con.isAdmin() || User.current(con).hasRight(legalRight, con)) {
    			return false;
    		} else {
    			of(610).withInfoIllegal(logEvent()).write(con);
    			return true;
    		}
    	}

    	protected String item(int n, String...data) {
    		return lgItem(n, data);
    	}
    	
    	protected String itemIllegal(int n, String...data) {
    		return lgItemIllegal(n, data);
    	}
    }
    
    public static abstract class ActAdmin extends Act {
    	protected ActAdmin(ConnectItem con) {
    		super(con);
    		legalRight = 1L;
    	}
    }
    public static abstract class ActConf extends Act {
    	protected ActConf(ConnectItem con) {
    		super(con);
    		legalRight = 512L;
    	}
    }
    public static abstract class ActDict extends Act {
    	protected ActDict(ConnectItem con) {
    		super(con);
    		legalRight = 2048L;
    	}
    }
    public static abstract class ActSearch extends Act {
    	protected ActSearch(ConnectItem con) {
    		super(con);
    		legalRight = 16L;
    	}
    }
    public static abstract class ActReports extends Act {
    	protected ActReports(ConnectItem con) {
    		super(con);
    		legalRight = 8L;
    	}
    }
    public static abstract class ActBpmn extends Act {
    	protected ActBpmn(ConnectItem con) {
    		super(con);
    		legalRight = 4096L;
    	}
    	protected String illegalProcess() {
    		return illegalInfo();
    	}
    	
    	@Override
    	protected boolean illegal() {
    		if (super.illegal())
    			return true;
    		// The process rights check runs only after the general BPMN right passes. It uses
    		// logId() narrowed to int as the process id.
    		return noBpmnRights((int)logId());
    	}
    	public boolean noBpmnRights(int id) {
    		String info = illegalProcess();
    		// Skipped when there is no id (-1) or when illegalProcess() is empty.
    		if ((id == -1) || DMUtils.isEmpty(info))
    			return false;
    		else {
    			if (con.ibpmn().denyProcessRight(con.user(), con.isAdmin(),
    					1, id)) {
        			of(610).withInfoIllegal(logEvent()).write(con);
        			return true;
    			} else {
    				return false;
    			}
    		}
    	}
    }
    
    public static abstract class ActLog extends Act {
    	protected ActLog(ConnectItem con) {
    		super(con);
    	}
    	
    	/**
    	 * No rights check at all, so act() runs whenever noChanges() is false.
    	 */
    	@Override
    	protected boolean illegal() {
    		return false;
    	}
    }
    
    public static abstract class ActNode extends Act {
    	protected long legalNodeRight;
    	protected ActNode(long nodeRight, ConnectItem con) {
    		super(con);
    		this.legalNodeRight = nodeRight;
    	}
    	protected boolean noNodeRights(Node nd) {
    		if (con.isAdmin() || nd.hasRight(legalNodeRight, con)) {
    			return false;
    		} else {
    			of(610).withInfoIllegal(logEvent()).write(con);
    			return true;
    		}
    	}
    	protected abstract Node actNode();

    	/**
    	 * Replaces the general legalRight check with a right on the node returned by actNode().
    	 * legalRight is not consulted here.
    	 */
    	@Override
    	protected boolean illegal() {
    		return noNodeRights(actNode());
    	}
    }
}
