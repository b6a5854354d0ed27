/*
 * Connection kinds returned by NetworkUtil.getNetworkType.
 */
package jp.obnotia.vamp.util;

public enum NetworkType {
    WIFI,
    MOBILE,
    NONE
}
