/*
 * Contract for work that can be cancelled and asked whether it was.
 */
package com.briveno.framework.net;

public interface ICancelable
{
    public boolean isCanceled();
    public void cancel();
}
