/*
 * Base for chained signal handlers. signal checks whether the type is in this handler's list, runs
 * handleSignal for a matching type and then forwards the signal to the next handler; a type that
 * does not match goes straight to the next handler. Either path can run on the caller's thread or
 * on a new thread, chosen separately for handled and unhandled types through setAsynchronous.
 * Subclasses implement handleSignal and record failures through setLastError, which hasError and
 * the getters expose until clearLastError resets them.
 */
package com.calrolia.jni.signals;

import java.util.Arrays;
import java.util.List;

public abstract class CLSSignalHandler implements ILSSignalHandler {
    /**
     * Holds a copy of the constructor argument. An empty array makes the handler act on every
     * signal, because signal then skips the type check.
     */
    private CLSSignalType[] handledSignals;
    
    /**
     * Both flags start false, so dispatch is synchronous until setAsynchronous changes it.
     */
    private boolean bUnhandledAsync;
    private boolean bHandledAsync;
    
    private CLSSignalType lastErrorSignal;
    private Throwable lastErrorCause;
    private boolean bError;
    
    private ILSSignalHandler next = null;
    
    public CLSSignalHandler(CLSSignalType... handledSignals) {
        if (handledSignals != null) {
            this.handledSignals = new CLSSignalType[handledSignals.length];
            System.arraycopy(handledSignals, 0, this.handledSignals, 0, handledSignals.length);
        } else {
            this.handledSignals = new CLSSignalType[0];
        }
    }
    
    /**
     * Arrays.asList returns a fixed-size view backed by this array, so calling set on the list
     * changes which signals are handled.
     */
    public List<CLSSignalType> getHandledSignals() {
        return Arrays.asList(this.handledSignals);
    }
    
    public boolean isAsynchronous(boolean bHandled) {
        if (bHandled)
            return this.bHandledAsync;
        else
            return this.bUnhandledAsync;
    }
    
    public void setAsynchronous(boolean bHandled, boolean bAsync) {
        if (bHandled)
            this.bHandledAsync = bAsync;
        else
            this.bUnhandledAsync = bAsync;
    }
    
    public boolean hasError() {
        return this.bError;
    }
    
    public Throwable getLastErrorCause() {
        return this.lastErrorCause;
    }
    
    public CLSSignalType getLastErrorSignal() {
        return this.lastErrorSignal;
    }
    
    /**
     * With both a non-empty message and a cause, a new Exception carries the message and the
     * cause's stack trace. Otherwise the cause is stored as given, so a message without a cause is
     * dropped. Example: setLastError(SIGINT, "x") stores a null cause and SIGINT.
     */
    protected void setLastError(CLSSignalType sig, Throwable cause, String message) {
        if (message != null && message.length() > 0 && cause != null) {
            this.lastErrorCause = new Exception(message);
            this.lastErrorCause.setStackTrace(cause.getStackTrace());
        } else {
            this.lastErrorCause = cause;
        }
        this.lastErrorSignal = sig;
        // This only sets bError. A call with a null signal and a null cause leaves an earlier true
        // flag untouched; only clearLastError resets it.
        if (this.lastErrorCause != null || this.lastErrorSignal != null) {
            this.bError = true;
        }
    }
    
    protected void setLastError(CLSSignalType sig, Throwable cause) {
        setLastError(sig, cause, null);
    }
    
    protected void setLastError(CLSSignalType sig, String message) {
        setLastError(sig, null, message);
    }
    
    protected void setLastError(CLSSignalType sig) {
        setLastError(sig, null, null);
    }
        
    protected void clearLastError() {
        this.lastErrorCause = null;
        this.lastErrorSignal = null;
        this.bError = false;
    }
    
    @Override
    public final void signal(final CLSSignalType sig) {
        if (this.handledSignals == null || this.handledSignals.length == 0) {
          /* nop */  
        } else {
            // Check if we handle this signal type.
            boolean bFound = false;
            for (int i = 0; i < this.handledSignals.length; i++) {
                if (this.handledSignals[i] == sig) {
                    bFound = true;
                    break;
                }
            }
            // The signal may have to be signalled to the next handler
            if (!bFound) {
                if (isAsynchronous(false)) {
                    Thread chainThread = new Thread() {
                        public void run() {
                            callNextHandler(sig);
                        }
                    };
                    chainThread.start();
                } else {
                    callNextHandler(sig);
                }
                return;
            }
        }
        
        // SignalDispatchThread captures next at this moment, so a chain change made while it runs
        // does not alter where this signal goes.
        if (isAsynchronous(true)) {
            Thread dispatcher = new SignalDispatchThread(this, sig, this.next);
            dispatcher.start();
        } else {
            
            // On this path a false result goes to handleSignalError with a null cause. An
            // exception from handleSignal propagates to the caller, and the next handler is then
            // not called.
            if (!handleSignal(sig)) {
                handleSignalError(sig, null);
            }
            
            callNextHandler(sig);
        }
    }
    
    private void callNextHandler(CLSSignalType sig) {
        ILSSignalHandler nextHandler = getNextHandler();
        if (nextHandler != null)
            nextHandler.signal(sig);
    }
    
    protected abstract boolean handleSignal(CLSSignalType sig);
    
    protected boolean handleSignalError(CLSSignalType sig, Throwable cause) {
        
        return false;
    }

    @Override
    public void handleError(CLSSignalType sig, Throwable cause) {
        // Do nothing;
    }

    @Override
    public ILSSignalHandler getNextHandler() {
        return this.next;
    }

    @Override
    public ILSSignalHandler setNextHandler(ILSSignalHandler nextHandler) {
        ILSSignalHandler oldNext = this.next;
        this.next = nextHandler;
        // If the old next pointed back at this handler, that link is cut so the two handlers do
        // not form a loop.
        if (oldNext != null) {
            if (oldNext.getNextHandler() == this) {
                oldNext.setNextHandler(null);
            }
        }
        return oldNext;
    }
    
    /**
     * Runs one handled signal off the caller's thread. handleSignal runs under this handler's
     * monitor, with any Throwable passed to handleSignalError; then the next handler is signalled
     * under its own monitor.
     */
    private static class SignalDispatchThread extends Thread {
        
        private final CLSSignalType signaledType;
        private final CLSSignalHandler thisHandler;
        private final ILSSignalHandler nextHandler;
        
        public SignalDispatchThread(CLSSignalHandler thisHandler, CLSSignalType signalledType, ILSSignalHandler nextHandler) {
            this.thisHandler = thisHandler;
            this.signaledType = signalledType;
            this.nextHandler =  nextHandler;
        }
        
        public void run() {
            
            // Block on the handler
            synchronized (this.thisHandler) {
                try {
                    this.thisHandler.handleSignal(this.signaledType);
                } catch (Throwable cause) {
                	this.thisHandler.handleSignalError(this.signaledType, cause);
                }
            }
            
            // Block on next handler
            if (this.nextHandler != null) {
                synchronized (this.nextHandler) {
                    this.nextHandler.signal(this.signaledType);
                }
            }
        }
    }

 
}
