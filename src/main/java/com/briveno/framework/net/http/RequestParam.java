package com.briveno.framework.net.http;

/**
 * A name/value form field. The value is kept as a String; the int form stores its decimal text,
 * e.g. 3 becomes "3". Neither part is escaped here.
 */
public class RequestParam
{
    private final String mName;
    private final String mValue;

    public RequestParam(String name, String value)
    {
        mName = name;
        mValue = value;
    }

    public RequestParam(String name, int value)
    {
        this(name, String.valueOf(value));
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
        return mName + "=" + mValue;
    }
}
