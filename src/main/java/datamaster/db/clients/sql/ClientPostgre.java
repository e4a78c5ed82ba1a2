/*
 * Supplies PostgreSQL connections to a ClientSql from connection pools held statically. There is
 * one pool per configured database name. The client also reports when the database was created
 * from a file timestamp on the server. Instances come only from the static of factory, and
 * closePools shuts every pool so the next connect builds fresh ones.
 */
package datamaster.db.clients.sql;

import datamaster.db.DBData;
import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.utils.DMUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.BasicDataSource;
import org.postgresql.Driver;

public class ClientPostgre extends ClientSql {

	public static Client of(DBData dbData) {
		return new ClientPostgre(dbData);
	}
	
	private ClientPostgre(DBData dbData) {
		super(dbData);
	}
	
	/**
	 * Keyed by database name alone, so clients naming the same database share the first pool built
	 * for it, whatever server or user they set.
	 */
	private static final Map<String, BasicDataSource> pgPools = new ConcurrentHashMap<>();
	/**
	 * A failure closing one pool is logged and the remaining pools still close.
	 */
	public static void closePools() {
		pgPools.values().forEach(pg->{
			try {
				pg.close();
			} catch(Exception ex) {
				DMUtils.toLog("ClientPostgre.closePools", ex);
			}
		});
		pgPools.clear();
	}
	
	@Override
	public Connection connection() {
		return connect();
	}

	private Connection connect() {
		try {
			// The driver is registered whenever no pool exists: on first use and again after
			// closePools.
			if(pgPools.isEmpty()) {
				DriverManager.registerDriver(new Driver());
			}
			// New pools use the fixed port 5432, start with three connections and have no
			// total limit (-1). A pool serves one server, database and user.
			String url = "jdbc:postgresql://"+this.configDataServer()+":5432/"+this.configDB();
			String key = this.configDataUser() + "@" + url;
			pgPools.computeIfAbsent(key, k -> {
				BasicDataSource pool = new BasicDataSource();
				pool.setUsername(this.configDataUser());
				pool.setPassword(this.configDataPwd());
				pool.setDriverClassName("org.postgresql.Driver");
				pool.setUrl(url);
				pool.setInitialSize(3);
				pool.setMaxTotal(-1);
				return pool;
			});
			return pgPools.get(key).getConnection();

		} catch(Exception ex) {
			// On any failure the error is logged and null is returned, which connection() and
			// connectItem() pass on.
			DMUtils.toLog("ClientPostgre.connect", ex);
			return null;
		}
	}
	
	
	@Override
	public String created() {
		// Reads the modification time of PG_VERSION in the database directory. If that query
		// throws, it retries through checkTablespaceCreated on the same connection; no row or no
		// connection gives "".
		try(Connection conn = connection()){
			try(Statement stm = conn.createStatement()){
				String resDate="";
				ResultSet rSet = stm.executeQuery("SELECT (pg_stat_file('base/'||oid ||'/PG_VERSION')).modification FROM pg_database WHERE datname ='"+ configDB() +"'");		  
				if(rSet.next()) {
					resDate = DMUtils.strDateLic(rSet.getTimestamp(1).toLocalDateTime());
				}
				return resDate;
			} catch(Exception ex) {
				return checkTablespaceCreated(conn);
			}			
		} catch(Exception ex) {
			DMUtils.toLog("ClientPostgre.created", ex);
		}
		return "";
	}
	/**
	 * Derives the directory from the file path of relation attrs: "base/16384/2619" becomes
	 * "base/16384/PG_VERSION". A path without '/' makes substring throw, which is logged and
	 * yields "".
	 */
	private String checkTablespaceCreated(Connection conn) {
		try(Statement stm = conn.createStatement()){
			String tbPath = "";
			ResultSet rSet = stm.executeQuery("SELECT pg_relation_filepath('attrs')");
			if(rSet.next()) {
				tbPath = rSet.getString(1);
			}
			int idx = tbPath.lastIndexOf('/');
			String pgPath = tbPath.substring(0, idx) + "/PG_VERSION";  
			String resDate="";
			rSet = stm.executeQuery("SELECT (pg_stat_file('"+ pgPath +"')).modification FROM pg_database WHERE datname ='"+ configDB() +"'");		  
			if(rSet.next()) {
				resDate = DMUtils.strDateLic(rSet.getTimestamp(1).toLocalDateTime());
			}
			return resDate;
		} catch(Exception ex) {
			DMUtils.toLog("ClientPostgre.checkTablespaceCreated", ex);
		}
		return "";
	}
	@Override
	public ConnectItem connectItem() {
		// Each call wraps a fresh connection, which is null if connect failed.
		return new ConnectItemSql(this, connect());
	}

}
