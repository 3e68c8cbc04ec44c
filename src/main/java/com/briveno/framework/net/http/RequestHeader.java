package com.briveno.framework.net.http;

/**
 * A request header line, added to the connection with addRequestProperty, so the same name may
 * appear more than once.
 */
public class RequestHeader
{
    private final String mName;
    private final String mValue;

    public RequestHeader(String name, String value)
    {
        mName = name;
        mValue = value;
    }

    public String getName()
    {
        return mName;
    }

    public String getValue()
    {
        return mValue;
    }

    @Override
    public String toString()
    {
        return mName + ": " + mValue;
    }
}
