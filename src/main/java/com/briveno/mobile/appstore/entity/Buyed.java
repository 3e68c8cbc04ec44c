/*
 * Plain record of one purchase: app id, app name, price and time.
 */
package com.briveno.mobile.appstore.entity;

public class Buyed {

    public String mAppid;
    public String mAppname;
    public String mPrice;
    public String mPaytime;
}
