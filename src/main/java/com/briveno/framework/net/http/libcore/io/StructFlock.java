package com.briveno.framework.net.http.libcore.io;

/**
 * Corresponds to C's {@code struct flock} from {@code <fcntl.h>}
 */
public final class StructFlock {
    public short l_type;
    public short l_whence;
    public long l_start;
    /**
     * In fcntl locking, a length of zero extends the lock to the end of the file.
     */
    public long l_len;
    public int  l_pid;
}
