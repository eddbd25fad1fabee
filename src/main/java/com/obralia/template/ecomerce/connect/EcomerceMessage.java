/*
 * Declares UpdateHistoryList, an empty nested class with no fields or behaviour.
 */
package com.obralia.template.ecomerce.connect;

public class EcomerceMessage {

    public static class UpdateHistoryList {

    }
}
