/*
 * Mutable holder for one getaddrinfo-style address result, where ai_next lets several results be
 * chained as a linked list.
 */
package com.briveno.framework.net.http.libcore.io;

import java.net.InetAddress;

/**
 * Network address information. See 'man getaddrinfo'.
 */
public final class StructAddrinfo {
    public int ai_flags;
    public int ai_family;
    public int ai_socktype;
    public int ai_protocol;
    public InetAddress ai_addr;
    public StructAddrinfo ai_next;
}
