package com.calrolia.communicator;

import com.calrolia.util.CLSVersion;
import com.calrolia.xmlrpc.CLSXmlRpcStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * @file CLSInstalledSenders.java
 * @brief Holds a list of all installed senders, to be passed to the cloud broker
 *
 */
public class CLSInstalledSenders {

	/**
	 * @brief Constructor -  reset internal structures
	 * 
	 *///-------------------------------------------------------------
	public CLSInstalledSenders() {
        // Each entry is the argument map from one CLSXmlRpcStruct.
        senders = new ArrayList<Map> ();
	}
	
	/**
	 * @brief Add new sender to the list
	 * @param type -# the sender type
	 * @param i_version -# the sender version
	 * 
	 *///-------------------------------------------------------------
	public void addSender(String type, CLSVersion i_version) {
		
		// Each sender becomes a struct with "TYPE" and "VERSION" keys. Duplicate types are kept as
		// separate entries.
		CLSXmlRpcStruct s = new CLSXmlRpcStruct();
		s.setArgument("TYPE", type);
        s.setArgument("VERSION", i_version.toString());
        senders.add(s.getData());
	}

    /**
     * @brief Return senders list, in an array of structures format
     *
     *///-------------------------------------------------------------
    public Map[] getList() {
        // The array is sized exactly to the list; an empty list gives a zero-length array.
        return senders.toArray(new Map[senders.size()]);
    }
	

	/**
	 * @brief Return the number of senders in the list 
	 *///-------------------------------------------------------------
	public int size() {
		return senders.size();
	}
	
	//-------------------------------------------------------------
	// Private Values
	
	private List<Map> senders;
};
