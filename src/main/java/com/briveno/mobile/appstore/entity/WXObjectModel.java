/*
 * Serializable plain data holder for a title, content text, web page URL, thumbnail data path and
 * an isShare flag; toString prints all five fields.
 */
package com.briveno.mobile.appstore.entity;

import java.io.Serializable;

public class WXObjectModel implements Serializable {
    public String title;
    public String content;
    public String webpageUrl;
    public String thumbDataPath;
    public boolean isShare;

    @Override
    public String toString() {
        return "WXObjectModel [title=" + title + ", content=" + content
                + ", webpageUrl=" + webpageUrl + ", thumbDataPath="
                + thumbDataPath + ", isShare=" + isShare + "]";
    }
}
