package com.quadavan.database;

/**
 * Marks the classes that work on the SDK's database.
 */
public interface DatabaseListener {
}
