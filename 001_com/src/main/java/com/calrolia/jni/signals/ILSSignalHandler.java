/*
 * Contract for one link in a chain of signal handlers: receiving a signal, reporting errors, and
 * reading or replacing the next link.
 */
package com.calrolia.jni.signals;

public interface ILSSignalHandler {
    
    public void signal(CLSSignalType sig);
    
    public void handleError(CLSSignalType sig, Throwable cause);

    public ILSSignalHandler getNextHandler();
    
    public ILSSignalHandler setNextHandler(ILSSignalHandler nextHandler);
    
}
