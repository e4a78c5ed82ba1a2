/*
 * Holds one login's identity and its timestamps, and is kept as serialized bytes. restore reads it
 * back through a class filter, and writeObject notes in savedActTime how far activity has been
 * stored. act and setNotify move the timestamps forward; needSaveActTime and throwTimeout compare
 * them with the current time. logout writes the exit event with the session length, dated at the
 * last activity.
 */
package datamaster.db;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Сессия пользователя, хранится сериализованной в таблице clients
 */
public class Session implements Serializable {
    private static final long serialVersionUID = 1L;
    // активность пишется в БД не чаще раза в минуту
    private static final long SAVE_ACT_SECONDS = 60L;
    // сессия без признаков жизни (действия, оповещения) закрывается через 20 минут
    private static final long TIMEOUT_SECONDS = 20L * 60L;
    /**
     * Only Session, HashSet, Map.Entry, java.time and java.lang classes are allowed and "!*"
     * rejects any other, so a stream naming another class fails to read and restore returns null.
     */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "datamaster.db.Session;java.util.HashSet;java.util.Map$Entry;java.time.*;java.lang.*;!*");

    private final long user;
    private final String login, host;
    private final boolean admin;
    private final int app;
    private final boolean noTimeout;
    private final HashSet<String> adGroups = new HashSet<>();
    /**
     * Stays -1 until setRole is called.
     */
    private long role = -1;
    private boolean logInit = false;
    private final LocalDateTime connectTime;
    /**
     * notifyTime is null until the first setNotify; savedActTime starts at connect time, so the
     * first save is due one interval after connecting.
     */
    private LocalDateTime actTime, notifyTime, savedActTime;

    /**
     * Package-private, so sessions are created inside datamaster.db, as Starter.authorize does.
     */
    Session(long user, String login, String host, boolean admin, int app, boolean noTimeout) {
        this.user = user;
        this.login = login;
        this.host = host;
        this.admin = admin;
        this.app = app;
        this.noTimeout = noTimeout;
        connectTime = LocalDateTime.now();
        actTime = connectTime;
        savedActTime = connectTime;
    }

    /**
     * Null is ignored; the object itself is returned so it can be chained after the constructor.
     */
    Session withAdGroups(Set<String> groups) {
        if (groups != null)
            adGroups.addAll(groups);
        return this;
    }

    /**
     * Empty data, an object of another class, or any failure (which is logged) gives null rather
     * than an exception.
     */
    public static Session restore(byte[] data) {
        if (DMUtils.isEmpty(data))
            return null;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            ois.setObjectInputFilter(FILTER);
            Object obj = ois.readObject();
            return obj instanceof Session ? (Session) obj : null;
        } catch (Exception ex) {
            DMUtils.toLog("Session.restore", ex);
            return null;
        }
    }

    // момент сохранения запоминается, чтобы needSaveActTime знал, когда активность попала в БД
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The field is set on the live object before the default write, so both it and the stored
        // bytes carry the new value.
        savedActTime = actTime;
        out.defaultWriteObject();
    }

    public long getUser() {
        return user;
    }

    public String getLogin() {
        return login;
    }

    public String getHost() {
        return host;
    }

    public long getRole() {
        return role;
    }

    public void setRole(long role) {
        this.role = role;
    }

    public boolean isAdmin() {
        return admin;
    }

    public Set<String> getAdGroups() {
        return adGroups;
    }

    public LocalDateTime getConnectTime() {
        return connectTime;
    }

    public LocalDateTime getActTime() {
        return actTime;
    }

    public void act() {
        actTime = LocalDateTime.now();
    }

    public boolean needSaveActTime() {
        // Compares against the last write, not the last action: 59 seconds after a save gives
        // false, 60 gives true.
        return Duration.between(savedActTime, LocalDateTime.now()).getSeconds() >= SAVE_ACT_SECONDS;
    }

    public void setNotify() {
        notifyTime = LocalDateTime.now();
    }

    public boolean throwTimeout() {
        if (noTimeout)
            return false;
        // The later of notify and action time counts, with act time alone when no notify has
        // happened; an action 25 minutes ago with a notify 5 minutes ago does not time out, since
        // only more than 1200 seconds does.
        LocalDateTime last = notifyTime != null && notifyTime.isAfter(actTime) ? notifyTime : actTime;
        return Duration.between(last, LocalDateTime.now()).getSeconds() > TIMEOUT_SECONDS;
    }

    public boolean isLogInit() {
        return logInit;
    }

    public void setLogInit() {
        logInit = true;
    }

    /**
     * Событие выхода (103, для BPMN-процессора 109) с длительностью сессии в секундах,
     * датируется последней активностью: при закрытии по таймауту это и есть время ухода
     */
    public void logout(Supplier<ConnectItem> con) {
        // Measured from connect to last activity, not to now, so the minutes of waiting before a
        // timeout close are not counted.
        int seconds = (int) Duration.between(connectTime, actTime).getSeconds();
        // The connection is obtained from the supplier only here and closed once the event is
        // written.
        try (ConnectItem ci = con.get()) {
            LogEvent.logout(app == 3000 ? 109 : 103, seconds, actTime, ci);
        }
    }
}
