/*
 * String command prefixes for log operations; the two ending in a colon take an appended argument.
 */
package com.lorbezo.API.log;

public class LogCommand {

    public static final String SET_MAKE_NEW_LOG_TAR = "SET_MAKE_NEW_LOG_TAR:" + "make_tar";
    public static final String SET_LOG_SAVE_SIZE = "SET_LOG_SAVE_SIZE:";
    public static final String SET_LOG_UPLOAD_START = "SET_LOG_UPLOAD_START:";
}
