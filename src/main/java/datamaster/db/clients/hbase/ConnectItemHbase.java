/*
 * Hands out the HBase implementations of the admin, configuration, BPMN, node and mining
 * interfaces, creating each on first request and reusing it for the life of this connection item.
 * Every getter except inode calls checkSession first. close has nothing to release, and server is
 * copied from the client so the implementations can open their own HBaseClient.
 */
package datamaster.db.clients.hbase;

import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IAdmin;
import datamaster.db.clients.IBpmn;
import datamaster.db.clients.IConf;
import datamaster.db.clients.IMine;
import datamaster.db.clients.INode;

public class ConnectItemHbase extends ConnectItem
{
	private IAdmin vAdmin;
	private IConf vConf;
	private IBpmn vBpmn;
	private INode vNode;
	private IMine vMine;
	final String server;

	public ConnectItemHbase(Client client)
	{
		super(client);
		this.server = client.configDataServer();
	}

	@Override
	public void close()
	{
	}

	@Override
	public IAdmin iadmin()
	{
		checkSession();
		if(vAdmin == null)
			vAdmin = new AdminHbase(this);
		return vAdmin;
	}

	@Override
	public IConf iconf()
	{
		checkSession();
		if(vConf == null)
			vConf = new ConfHbase(this);
		return vConf;
	}

	@Override
	public IBpmn ibpmn()
	{
		checkSession();
		if(vBpmn == null)
			vBpmn = new BpmnHbase(this);
		return vBpmn;
	}

	@Override
	public INode inode()
	{
		if(vNode == null)
			vNode = new NodeHbase(this);
		return vNode;
	}

	@Override
	public IMine imine()
	{
		checkSession();
		if(vMine == null)
			vMine = new MineHbase(this);
		return vMine;
	}
}
