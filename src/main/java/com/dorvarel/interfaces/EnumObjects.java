/*
 * Holds two nested enums, one for data availability and one for connection states.
 */
package com.dorvarel.interfaces;

public class EnumObjects {

public enum DataStatusMode{NO_INTERNET,NO_DATA,HAS_DATA};
public enum CONNECTION_STATUS{CONNECTING,CONNECT_SUCCESS,RECONNECT};
}
