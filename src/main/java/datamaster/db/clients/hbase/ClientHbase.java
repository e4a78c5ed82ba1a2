/*
 * Implements the HBase-backed database client: every call goes through one HBaseClient built from
 * the server and database configuration, reading or writing the tables users, bpmn_run, options,
 * node and clients. connectItem hands out the per-connection interfaces, and checkBpmnTimers
 * resumes due workflow timers through a fresh copy of this client. Sessions are stored serialized
 * in the clients table keyed by GUID, so adding and saving a session are the same overwrite.
 */
package datamaster.db.clients.hbase;

import datamaster.db.BPMNRunner;
import datamaster.db.DBData;
import datamaster.db.Session;
import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.hbase.HBaseClient;
import datamaster.utils.hbase.HBaseRow;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientHbase extends Client
{
	final HBaseClient hBaseClient = new HBaseClient(configDataServer(), configDB());

	public static Client of(DBData dbData)
	{
		return new ClientHbase(dbData);
	}

	private ClientHbase(DBData dbData)
	{
		super(dbData);
	}

	@Override
    public ConnectItem connectItem()
	{
		return new ConnectItemHbase(this);
	}

	@Override 
    public boolean checkLocked(long user)
	{
		// Reads b_disabled (index 0) and when_expires (index 1) of the user row. An account found
		// expired is also marked disabled in the table, so later checks see it as locked straight
		// away.
		return (Boolean)hBaseClient.scalar("users", user, row ->
		{
			boolean isLocked = row.bool(0);
			if(!isLocked)
			{
				LocalDateTime dtm = row.localDate(1);
				if(dtm != null)
				{
					LocalDateTime now = LocalDateTime.now();
					// Integer division truncates toward zero, so hlong turns negative only once
					// the expiry is at least 3600000 units behind. An expiry 1000 units in the
					// past gives 0 and is caught by the second test, which locks anything under 24
					// on the same day of month.
					long hlong = (DMUtils.time(dtm) - DMUtils.time(now)) / 3600000;
					if(hlong < 0 || (hlong < 24 && dtm.getDayOfMonth() == now.getDayOfMonth()))
					{
						hBaseClient.put("users", user, "b_disabled", true);
						isLocked = true;
					}
				}
			}
			return isLocked;
		}, true, new String[]{"b_disabled", "when_expires"});
	}

	@Override
    public void checkBpmnTimers()
	{
		try
		{
			List<Object[]> proceedTimers = new ArrayList<>();
			hBaseClient.rows("bpmn_run", row ->
			{
				// Each timer is a serialized string map with TIME, TASK and GUID. Entries whose
				// TIME parses to -1 are dropped, entries whose time has passed are queued and
				// dropped, and the rest stay.
				List<byte[]> lst = DMUtils.toList(byte[].class, row.bytes(0));
				if(DMUtils.isNotEmpty(lst))
				{
					List<byte[]> deletedTimers = new ArrayList<>();
					StreamDM.streamDM(lst).forEach(data ->
					{
						Map<String, String> mp = DMUtils.toMap(String.class, String.class, data);
						if(mp != null)
						{
							long lTime = DMUtils.parseLong(mp.get("TIME"));
							if(lTime == -1)
								deletedTimers.add(data);
							else if(lTime < new Date().getTime()) // в прошлом 
							{
								proceedTimers.add(new Object[] { DMUtils.parseInt(mp.get("TASK")), row.skey(), mp.get("GUID") });
								deletedTimers.add(data);
							}
						}
					});
					if(DMUtils.isNotEmpty(deletedTimers))
					{
						// Removal is by reference, since byte arrays compare by identity. This
						// works because deletedTimers holds the very objects taken from lst. A
						// list left empty is written as null.
						deletedTimers.forEach(lst::remove);
						hBaseClient.put("bpmn_run", row.skey(), "timers", DMUtils.isEmpty(lst) ? null : lst);
					}
				}
			}, new String[]{"timers"});

			// Timers are resumed only after the whole scan, once their rows have been rewritten.
			// Each gets its own connection item from a copy of this client.
			proceedTimers.forEach(timerData -> BPMNRunner.resumeTimer(this.copy().connectItem(), timerData[1].toString(), timerData[2].toString(), (Integer)timerData[0]));
		}
		catch(Exception ex)
		{
			DMUtils.toLog("ClientHBase.checkBpmnTimers", ex, new Object[] { configDB() });
		}
	}

	@Override // дата начала проекта
	public String created()
	{
		long time = hBaseClient.timestamp("node", 0L);
		return DMUtils.strDateLic(DMUtils.localDate(time));
	}

	@Override // последний добавленный node ID 
	public long seq()
	{
		return hBaseClient.binScalarLong("options", "dlong", 4);
	}

	@Override // конфигуратор с последним ID атрибута или типа
	public long confSeq()
	{
		return hBaseClient.binScalarLong("options", "dlong", 3);
	}

	@Override // количество пользователей
	public int accounts()
	{
		return hBaseClient.countKeys("users");
	}

	@Override // количество узлов
	public long objects()
	{
		Integer ival = hBaseClient.countKeys("node");
		return ival.longValue();
	}

	@Override // даты: конфигуратора, отчуждения, объектов
	public List<String> changeDates()
	{
		long[] resdates = new long[] { 0, 0, 0 };
		// Rows 0 to 2 of options hold dlong values, stored into resdates by row key. The result is
		// ordered key 1, key 0, key 2, and a missing row leaves 0.
		hBaseClient.scanKeys("options", Arrays.asList(new Integer[]{0, 1, 2}), row ->
		{
			((HBaseRow)row).bytesLong(0, bv -> resdates[row.ikey()] = bv);
		}, new String[]{"dlong"});
		return Arrays.asList(new String[]{DMUtils.strDateLic(DMUtils.localDateWin(resdates[1])), DMUtils.strDateLic(DMUtils.localDateWin(resdates[0])), DMUtils.strDateLic(DMUtils.localDateWin(resdates[2]))});
	}

	@Override
	public List<byte[]> dbInfo() 
	{
		String sbyte = hBaseClient.sscalar("options", "val", 4);
		return DMUtils.isEmpty(sbyte) ? null : DMUtils.toListBytes(DMUtils.fromBase64(sbyte));
	}

	@Override
	public void setDbInfo(List<byte[]> info) 
	{
		hBaseClient.put("options", 4, "val", DMUtils.toBase64(DMUtils.toBytes(info)));
	}

//-------- сессии ---------------
	@Override // сохранить сессию
	public void addSession(String guid, Session session)
	{
		hBaseClient.put("clients", guid, "data", session);
	}

	@Override // стереть сессию
	public void closeSession(String guid)
	{
		hBaseClient.del("clients", guid);
	}

	@Override
	public Session session(String guid)
	{
		return DMUtils.isEmpty(guid) ? null : Session.restore(hBaseClient.binScalar("clients", "data", guid));
	}

	@Override
	public void saveSession(String guid, Session session)
	{
		addSession(guid, session);
	}

	@Override
	public Map<String, Session> allSessions()
	{
		Map<String, Session> mp = new HashMap<>();
		hBaseClient.rows("clients", row -> mp.put(row.skey(), Session.restore(row.bytes(0))), new String[] { "data" });
		return mp;
	}

}
