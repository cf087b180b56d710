/*
 * Holds string constants that name kinds of environment data: view commands, contacts, micro scene
 * and current GPS position.
 */
package com.telvetia.ds.protocol.impl.request.entity;

public class EnvDataKey {

    public static final String KEY_VIEW_COMMANDS = "viewCommands";

    public static final String KEY_CONTACTS = "contacts";

    public static final String KEY_MICRO_SCENE = "microScene";

    public static final String KEY_CURRENT_GPS = "extraCurrentGps";

}
