// Stand-in for Huawei's HMS push token result, which no registry serves.
package com.huawei.hms.support.api.push;

public class TokenResult {
}
