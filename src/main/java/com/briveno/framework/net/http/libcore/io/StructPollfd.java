package com.briveno.framework.net.http.libcore.io;

import java.io.FileDescriptor;

/**
 * Information about a pollable file descriptor.
 */
public final class StructPollfd {
    public FileDescriptor fd;

    /** The input event flags. Should be a short, but is unsigned in struct pollfd. */
    public short events;

    /** The output event flags. Should be a short, but is unsigned in struct pollfd. */
    public short revents;

    /** Not a field in struct pollfd, but used by native code to handle multiple structs. */
    public Object userData;

    @Override
    public String toString() {
        // userData is left out. events and revents print as signed shorts, so a set high bit shows
        // as a negative number.
        return "StructPollfd[fd=" + fd
                + ",events=" + events + ",revents=" + revents + "]";
    }
}
