/*
 * Lets callers hear when the broker address changes and when contact starts.
 */
package com.calrolia.communicator;

public interface ILSBrokerCommunicatorCallback {

    void brokerAddressChanged(String newAddress);

    void contactingBroker(String address, int port);

}
