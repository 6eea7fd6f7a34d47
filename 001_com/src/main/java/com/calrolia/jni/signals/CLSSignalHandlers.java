/*
 * Maps signal numbers to CLSSignalType and keeps, for each type, a chain of ILSSignalHandler
 * objects whose head is stored in signalHandlers. Adding the first handler for a type registers
 * one native callback through libc signal. When the signal arrives, handleSignal resolves the
 * number through CLSSignalType.getByCode and passes it to the head of the chain, which forwards it
 * along. All three tables are static and shared by every caller.
 */
package com.calrolia.jni.signals;

import com.calrolia.jni.common.jna.ILSLibCLibrary;

import java.util.EnumMap;
import java.util.List;

public class CLSSignalHandlers {
    
    /**
     * Indexed by signal number from 0 to MAX_SIGNAL_NUMBER - 1; a null slot is a number with no
     * declared type.
     */
    static final CLSSignalType[] declaredSignals;
    static final EnumMap<CLSSignalType, ILSSignalHandler> signalHandlers;
    
    static final EnumMap<CLSSignalType, ILSLibCLibrary.SIGHANDLER> installedSignalHandlers;

    static {
        declaredSignals = new CLSSignalType[CLSSignalType.MAX_SIGNAL_NUMBER];
        signalHandlers = new EnumMap<>(CLSSignalType.class);
        installedSignalHandlers = new EnumMap<>(CLSSignalType.class);
        for (CLSSignalType type : CLSSignalType.values()) {
            // declareSignalType refuses an occupied slot, so if two enum constants shared a
            // number, the earlier one would keep it.
            declareSignalType(type.getSignalNumber(), type);
        }
    }
    
    public static boolean isSignalType(int nSigNum) {
        // Example: with MAX_SIGNAL_NUMBER at 33, the number 33 is out of range and gives false,
        // while 9 gives true because SIGKILL occupies that slot.
        if (nSigNum < CLSSignalType.MIN_SIGNAL_NUMBER || nSigNum >= CLSSignalType.MAX_SIGNAL_NUMBER) {
            return false;
        } else {
            return declaredSignals[nSigNum] != null;
        }
    }
    
    private static boolean setSignalType(final int nSigNum, final CLSSignalType type, boolean bMustNotExist) {
        if (nSigNum < CLSSignalType.MIN_SIGNAL_NUMBER || nSigNum >= CLSSignalType.MAX_SIGNAL_NUMBER || type == null) {
            return false;
        } else if (bMustNotExist && declaredSignals[nSigNum] != null) {
            return false;
        } else {
            declaredSignals[nSigNum] = type;
            return true;
        }
    }
    
    static boolean declareSignalType(int nSigNum, CLSSignalType type) {
        return setSignalType(nSigNum, type, true);
    }

    public static CLSSignalType getSignalType(int nSigNum) {
        if (nSigNum < CLSSignalType.MIN_SIGNAL_NUMBER || nSigNum >= CLSSignalType.MAX_SIGNAL_NUMBER)
            return null;
        else 
            return declaredSignals[nSigNum];
    }
    
    /**
     * Registers the handler under every type it lists, through the per-type method below, and
     * returns true even when the list is empty.
     */
    public static boolean addSignalHandler(CLSSignalHandler handler) {
        if (handler == null)
            return false;
        else {
            List<CLSSignalType> handledSignals = handler.getHandledSignals();
            for (CLSSignalType type : handledSignals) {
                addSignalHandler(type, handler);
            }
            return true;
        }
    }
    
    public static boolean addSignalHandler(CLSSignalType type, ILSSignalHandler handler) {
        if (handler == null || type == null)
            return false;
        else  {
            // The new handler becomes the head and the previous head becomes its next, so the most
            // recently added handler sees the signal first. Only the first handler for a type
            // triggers native installation.
            ILSSignalHandler next = signalHandlers.get(type);
            if (next == null) {
                signalHandlers.put(type, handler);
                installSignalHandler(type);
            } else {
                handler.setNextHandler(next);
                signalHandlers.put(type, handler);
            }
            return true;
        }
    }
    
    public static boolean removeSignalHandler(CLSSignalType type, ILSSignalHandler handler) {
        if (handler == null || type == null)
            return false;
        else  {
            // A type with no chain counts as success. Removing the head promotes its next; a
            // handler further down is unlinked by pointing its predecessor past it.
            ILSSignalHandler first = signalHandlers.get(type);
            if (first == null) {
                return true;
            } else if (first == handler) {
                signalHandlers.put(type, handler.getNextHandler());
                return true;
            } else {
                ILSSignalHandler prev, current;
                prev = null;
                current = first;
                while (current != null) {
                    if (current == handler) {
                        if (current == first) {
                            signalHandlers.put(type, current.getNextHandler());
                            return true;
                        } else if (prev != null) {
                            prev.setNextHandler(current.getNextHandler());
                            return true;
                        }
                    } 
                    prev = current;
                    current = current.getNextHandler();
                }
            }
            // Reached when the handler is not in the chain.
            return false;
        }
    }
    
    protected static void handleSignal(int signum) {
        // Numbers without a matching type, and types without handlers, are ignored.
        CLSSignalType type = CLSSignalType.getByCode(signum);
        if (type == null)
            return;
        ILSSignalHandler handler = signalHandlers.get(type);
        if (handler != null) {
            handler.signal(type);
        }
    }
    
    protected static void installSignalHandler(CLSSignalType type) {
        
        final int signum = type.getSignalNumber();
        // An existing entry means the native callback is already registered, so repeated calls for
        // a type register it only once.
        ILSLibCLibrary.SIGHANDLER handler = installedSignalHandlers.get(type);
        if (handler != null) {
            return;
        }
        
        handler = new ILSLibCLibrary.SIGHANDLER() {
            
            @Override
            public void callback(int sig) {
                // Each callback is registered for one signal number and passes on only that
                // number.
                if (sig == signum) {
                    handleSignal(sig);
                }
            }

        };
        
        ILSLibCLibrary.INSTANCE.signal(signum, handler);
        
        // Keep a reference so the native callback is not garbage collected
        installedSignalHandlers.put(type, handler);
    }

}
