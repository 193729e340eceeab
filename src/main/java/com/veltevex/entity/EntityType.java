/*
 * Kinds of entity: warning, location, and closed warning.
 */
package com.veltevex.entity;

public enum EntityType {
    WARNING,
    LOCATION,
    WARNING_CLOSED
}
