/*
 * Ties one JDBC connection to its client and hands out the SQL implementations of the admin,
 * configuration, BPMN, node and mine interfaces. Each implementation is built on first request
 * with this item and then reused, so all of them share the one connection. Every accessor runs
 * checkSession() before returning. close() closes that shared connection for all of them.
 */
package datamaster.db.clients.sql;

import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IAdmin;
import datamaster.db.clients.IBpmn;
import datamaster.db.clients.IConf;
import datamaster.db.clients.IMine;
import datamaster.db.clients.INode;
import datamaster.utils.DMUtils;

import java.sql.Connection;

public class ConnectItemSql extends ConnectItem {

    public final Connection connection;
    private IAdmin vAdmin;
    private IConf vConf;
    private IBpmn vBpmn;
    private INode vNode;
    private IMine vMine;

    public ConnectItemSql(Client client, Connection conn) {
        super(client);
        connection = conn;
    }

    @Override
    public void close() {
        try {
            // A null connection is tolerated; close errors are only logged.
            if (connection != null) { connection.close(); }
        } catch (Exception ex) {
            DMUtils.toLog("ConnectItemSql.close", ex);
        }
    }

    @Override
    public IAdmin iadmin() {
        // Runs even when the cached instance already exists, so every access is checked.
        checkSession();
        if (vAdmin == null) {
            vAdmin = new AdminSql(this);
        }
        return vAdmin;
    }

    @Override
    public IConf iconf() {
        checkSession();
        if (vConf == null) {
            vConf = new ConfSql(this);
        }
        return vConf;
    }

    @Override
    public IBpmn ibpmn() {
        checkSession();
        if (vBpmn == null) {
            vBpmn = new BpmnSql(this);
        }
        return vBpmn;
    }

    @Override
    public INode inode() {
        checkSession();
        if (vNode == null) {
            vNode = new NodeSql(this);
        }
        return vNode;
    }

    @Override
    public IMine imine() {
        checkSession();
        if (vMine == null) {
            vMine = new MineSql(this);
        }
        return vMine;
    }
}
