/*
 * Stand-in for the network SDK's reply callback (outside code).
 */
package com.unity.net;

public interface HttpResult {

    void doData(String data);
}
