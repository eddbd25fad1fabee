/*
 * Holds an empty nested event class that carries no fields, only its type.
 */
package com.obralia.template.privilege.connect;

public class Events {
    public static class ReloadPrivilegeEvent {

    }
}
