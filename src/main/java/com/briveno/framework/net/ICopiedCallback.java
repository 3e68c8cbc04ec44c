/*
 * Callback that receives a count of copied bytes.
 */
package com.briveno.framework.net;

public interface ICopiedCallback
{
    void onCopied(long copiedBytes);
}
