package com.calrolia.usb;

import com.calrolia.util.CLSUserDataContainer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Callback agent that has connected to this local USB redirection 
 * server. 
 */
public class USBCallbackClient extends CLSUserDataContainer
implements USBDeviceEndpoint, Comparable<USBCallbackClient> {
   /** Store all clients on a local PC. */
   private static final HashMap<Integer, USBCallbackClient> clients = 
      new HashMap<Integer, USBCallbackClient>();
   /** Callback agent handle. */
   public final int hClient;
   /** Server name where Calrolia Connect agent is listening for tasks. */
   public final String hostname;
   /** Server port where Calrolia Connect agent is listening for tasks. */
   public final int port;
   /** IP address where Calrolia Connect agent is listening for tasks. */
   private InetAddress clientAddr = null;
   /** Whether resolution was attempted to <code>clientAddr</code>. */
   private boolean bHostResolutionAttempted = false;
   /** Current state of the callback agent. */
   private USBServerState state;
   
   /**
    * Create a new instance of this class.
    * 
    * @param hClient Callback agent's client handle.
    * @param hostname Address of the Calrolia Connect agent where the task must
    * be sent to. It can be a DNS hostname or an IP address.
    * @param port Port where the Calrolia Connect agent is listening for 
    * commands.
    * @param state Current state of the callback agent.
    */
   private USBCallbackClient(final int hClient, final String hostname, final int port, 
         final int state) {
      super(true);
      this.hClient = hClient;
      this.hostname = hostname;
      this.port = port;
      // Negative codes map to UNKNOWN. Any other code must be below the number of USBServerState
      // constants, because it is used as an index into values().
      this.state = ((state >= 0) ? USBServerState.values()[state] : USBServerState.UNKNOWN);
      
      // Every new instance registers itself under its handle and replaces any earlier entry for
      // that handle. getCallbackClient relies on this and never calls put itself.
      synchronized (clients) {
         clients.put(hClient,  this);
      }
   }
   
   /**
    * Native implementation to refresh status of the callback instance. 
    * 
    * @return State of the callback agent.
    * 
    * @throws USBException
    */
   private native int refreshStatus() throws USBException;
   
   /**
    * Update status of the callback agent.
    * 
    * @return Whether status was refreshed succesfully.
    */
   public synchronized boolean refresh() {
      try {
         int res = refreshStatus();
         // A negative result keeps the previous state and reports failure. Any other result
         // indexes USBServerState.values().
         if (res < 0) {
            if (USBManager.hasLog()) {
               USBManager.getLog().logError("Unable to update USB callback client(" + hClient + ") for host(" + hostname + ")");
            }
            return false;
         }
         this.state = USBServerState.values()[res];
         return true;
      } catch (USBException usbe) {
         if (USBManager.hasLog()) {
            USBManager.getLog().logError(usbe, "Unable to refresh USB client(" + hClient + ")");
         }
         return false;
      }
   }
   
   /**
    * Retrieve the host running the callback agent.
    * 
    * @return Callback agent hostname.
    */
   public String getHostName() {
      return hostname;
   }
   
   /**
    * Retrieve the current status of the callback agent.
    * 
    * @return State of the callback agent.
    */
   public USBServerState getState() {
      return state;
   }
   
   @Override
   public int getHandle() {
      return hClient;
   }
   
   private synchronized void setState(final USBServerState state) {
      // Null maps to UNKNOWN, so getState never returns null after this call.
      this.state = ((state == null) ? USBServerState.UNKNOWN : state);
   }
   
   /**
    * Check if this callback agent is reachable.
    * 
    * @param timeout Network timeout to utilize in order to reach this 
    *                callback agent.
    *                
    * @return Whether this client can be reached within <code>timeout</code> 
    * milliseconds.
    */
   public boolean isReachable(final int timeout) {
      // Returns false when the hostname could not be resolved.
      final InetAddress addr = getInetAddress();
      if (addr == null) {
         return false;
      }
      try {
         return addr.isReachable(timeout);
      } catch (IOException ioe) {
         if (USBManager.hasLog()) {
            USBManager.getLog().logError(ioe, "Unable to check if USB client is reachable: " + this);
         }
         return false;
      }
   }
   
   /**
    * Retrieve the IP address where the Calrolia Connect agent is listening
    * for tasks to be submitted. The server hostname will be resolved.
    * 
    * @see {@link InetAddress#getByName(String)}.
    * 
    * @return IP address of the Calrolia Connect agent.
    */
   public synchronized InetAddress getInetAddress() {
      // The lookup runs only once per instance. A failed lookup is kept as null and is not
      // retried, so later calls keep returning null.
      if (!bHostResolutionAttempted) {
         try {
            clientAddr = InetAddress.getByName(hostname);
         } catch (UnknownHostException uhe) {
            clientAddr = null;
         } finally {
            bHostResolutionAttempted = true;
         }
      }
      return clientAddr;
   }
   
   /**
    * 
    * @return Remote port where the Calrolia Connect agent is listening for 
    * tasks.
    */
   public int getPort() {
      return port;
   }
   
   /**
    * Check if this callback agent matches another one.
    * <br />
    * Two callback agents are considered to be the same if they run on the same
    * host and connect to the same port.
    * 
    * @param obj Another agent.
    * 
    * @return Whether this agent and <code>obj</code> run on the same host
    * and on the same port.
    */
   @Override
   public boolean equals(final Object obj) {
      if (obj == null || !(obj instanceof USBCallbackClient)) {
         return false;
      }
      
      final USBCallbackClient client = (USBCallbackClient)obj;
      // The handle is ignored, so two handles to the same host and port are equal. Hostnames
      // compare without regard to case.
      return hostname.equalsIgnoreCase(client.hostname) && port == client.port;
   }
   
   @Override
   public int hashCode() {
      // The hostname is lowered with Locale.ROOT so that hosts equal under equalsIgnoreCase get
      // the same hash. The port is left out, which is still consistent with equals.
      return hostname.toLowerCase(Locale.ROOT).hashCode();
   }
   
   @Override
   public String toString() {
      return "USB client(" + hClient + "@" + hostname + ")";
   }
   
   @Override
   public int compareTo(final USBCallbackClient client) {
      // Orders by hostname (case-sensitive), then port, then handle.
      int diff = hostname.compareTo(client.hostname);
      if (diff != 0) {
         return diff;
      }
      
      diff = port - client.port;
      if (diff != 0) {
         return diff;
      }
      
      return hClient - client.hClient;
   }
   
   /**
    * Retrieve a known callback agent or create a new one.
    * 
    * @param hClient Callback agent's client handle.
    * @param hostname Server hostname where the agent is running.
    * @param port Port where the Calrolia Connect agent is listening for tasks.
    * @param nState Current state of the agent.
    * 
    * @return Callback agent.
    */
   private static USBCallbackClient getCallbackClient(final int hClient, final String hostname, 
         final int port, final int nState) {
      USBCallbackClient client = null;
      synchronized (clients) {
         // Clients are looked up by handle only. The hostname and port passed in are checked after
         // the lookup.
         client = clients.get(hClient);
      }
      /*
       * New client connected.
       */
      if (client == null) {
         return new USBCallbackClient(hClient, hostname, port, nState);
      }
      /*
       * If hClient is the same, but on a different computer... use the new 
       * computer.
       */
      if (!client.hostname.equalsIgnoreCase(hostname)) {
         if (USBManager.hasLog()) {
            USBManager.getLog().logError("Retrieving USB callback client(" + hClient + 
                  ") connection for host(" + hostname + ") already existed with host(" + 
                  client.hostname + ")... replacing hClient(" + hClient + ") mapping");
         }
         synchronized (clients) {
            // The old mapping is removed here, and the new instance registers itself in its
            // constructor.
            clients.remove(hClient);
         }
         return new USBCallbackClient(hClient, hostname, port, nState);
      }
      // Same code-to-state mapping as the constructor. An existing client keeps its original port
      // even if a different port is passed in.
      client.setState(((nState >= 0) ? USBServerState.values()[nState] : USBServerState.UNKNOWN));
      return client;
   }
   
   /**
    * Retrieve all callback agents that connected to this USB redirection 
    * server.
    * 
    * @return All callback agents.
    * 
    * @throws USBException
    */
   public static native USBCallbackClient[] getCallbackClients() throws USBException;
   
   /**
    * Retrieve a callback agent instance by name of the host that is running
    * the Calrolia Connect task and by port number where the task is 
    * listening for commands.
    * 
    * @param hostname Server hostname where the agent is running.
    * @param port Port where the Calrolia Connect agent is listening for tasks.
    * @return Callback agent.
    * 
    * @throws USBException
    */
   public static synchronized native USBCallbackClient getCallbackClient(final String hostname,
         final int port) throws USBException;
}
