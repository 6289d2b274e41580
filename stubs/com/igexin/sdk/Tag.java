// Stand-in for Getui's push SDK tag, which no registry serves.
package com.igexin.sdk;

public class Tag {

    String name;

    public void setName(String name) {
        this.name = name;
    }
}
