// Stand-in for Huawei's HMS connection result, which no registry serves.
package com.huawei.hms.api;

public class ConnectionResult {
}
