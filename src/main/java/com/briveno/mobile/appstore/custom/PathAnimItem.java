package com.briveno.mobile.appstore.custom;

/**
 * An item of the path-style animated menu, passed to PathAnimMenuLinster.didSelectedItem together
 * with its position. No member is read by the listeners.
 */
public class PathAnimItem {
}
