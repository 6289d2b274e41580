// Stand-in for Getui's push SDK notification message, which no registry serves.
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
