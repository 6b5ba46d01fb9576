/*
 * Tracks the connection state the eSignal connection layer reports for an ESignalService: the last
 * event, a connected flag that is true, false or null for unknown, and any connection exception.
 * The connected, disconnected and error callbacks wake one thread waiting on the owner's monitor.
 * That thread can then read getConnected, getException or authFailed. The connecting and
 * disconnecting callbacks only mark the state unknown and wake no one. A disconnect while the
 * owner is not shutting down calls owner.reconnect().
 */
package app.history;

import com.esignal.jstandard.event.ConnectionEvent;
import com.esignal.jstandard.event.ConnectionListener;
import com.esignal.jstandard.exception.ConnectionException;
import com.esignal.jstandard.managers.dbc.DbcCodes.DBCAPI_ERROR;
import com.melsanex.common.Util;

/**
 * Simple connection listener. When requested can deliver a 
 * connection exception that can be reported by the caller.
 */
public class ConnectionStateListener implements ConnectionListener {
    public ConnectionStateListener(ESignalService owner) {
        this.owner = owner;
    }

    /* @see ConnectionListener */
    @Override
    public void onConnected(ConnectionEvent e) {
        lastEvent = e;
        connected = true;
        // The state is written before this block, so a thread woken on the owner's monitor sees
        // connected already true when it reacquires the lock.
        synchronized(owner) {
            owner.notify();
        }
    }

    /* @see ConnectionListener */
    @Override
    public void onConnecting(ConnectionEvent e) {
        lastEvent = e;
        // Null means the state is in transition; no notify is sent, so a waiter keeps waiting for
        // a final outcome.
        connected = null;
    }

    /* @see ConnectionListener */
    @Override
    public void onDisconnected(ConnectionEvent e) {
        lastEvent = e;
        connected = false;
        synchronized(owner) {
            owner.notify();
        }
        // The null check guards only the log line; a null event is still stored as lastEvent.
        if (e != null) {
            Util.log.warning("ESConnListener::onDisconnected() status: " + e.getStatus() + " code: " + e.getStatusCode() + " msg: " + e.getStatusString());
        }
        // The owner is notified before reconnect is tried, and reconnect is skipped during
        // shutdown so a deliberate close is not undone.
        if (!owner.isShuttingDown())
            owner.reconnect();       
    }
    
    /* @see ConnectionListener */
    @Override
    public void onDisconnecting(ConnectionEvent e) {
        lastEvent = e;
        connected = null;
        if (e != null) {
            Util.log.warning("ESConnListener::onDisconnecting() status: " + e.getStatus() + " code: " + e.getStatusCode() + " msg: " + e.getStatusString());
        }
    }

    /* @see ConnectionListener */
    @Override
    public void onError(ConnectionEvent e) {
        lastEvent = e;
        // Unlike the disconnect callbacks, this reads the event without a null check, so e must be
        // non-null here.
        exception = e.getConnectionException();
        // A wrong username or password is recorded in authFailed instead of being logged; every
        // other status is logged, and both paths notify the owner.
        if (e.getStatus() == DBCAPI_ERROR.WRONG_USERNAMEPASSWORD) {
            authFailed = true;
        }
        else {
            Util.log.warning("ESConnListener::onError() status: " + e.getStatus() + " code: " + e.getStatusCode() + " msg: " + e.getStatusString());
        }
        synchronized(owner) {
            owner.notify();
        }
    }

    public ConnectionEvent getEvent() {
        return lastEvent;
    }
    
    /** Returns connected state or null if unknown. */ 
    public Boolean getConnected() {
        return connected;
    }
    
    /** Returns connection exception if occurred. */
    public ConnectionException getException() {
        return exception;        
    }
    
    /** Reset the state. */
    public void reset() {
        // authFailed is not cleared here, so it stays set across resets.
        connected = null;
        exception = null;
        lastEvent = null;
    }

    public boolean authFailed = false;
    
    private ConnectionEvent lastEvent;
    private Boolean connected = null;
    private ConnectionException exception = null;
    private ESignalService owner;
}
