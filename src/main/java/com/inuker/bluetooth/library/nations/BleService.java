/*
 * A plain holder filled through setters: write and read are set on their own and are never looked
 * up in the characteristic list, which only getUUID searches.
 */
package com.inuker.bluetooth.library.nations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One GATT service of the lock: its UUID, its characteristics and the ones used to write and read.
 */
public class BleService {
    private UUID service;
    private UUID write;
    private UUID read;
    private List<UUID> characters = new ArrayList<>();

    public UUID getService() {
        return service;
    }

    public void setService(UUID service) {
        this.service = service;
    }

    public UUID getWrite() {
        return write;
    }

    public void setWrite(UUID write) {
        this.write = write;
    }

    public UUID getRead() {
        return read;
    }

    public void setRead(UUID read) {
        this.read = read;
    }

    public void setCharacters(List<UUID> characters) {
        // The list is stored as passed, not copied; a null list makes getUUID throw
        // NullPointerException.
        this.characters = characters;
    }

    /**
     * The characteristic whose upper-case UUID contains part, or null.
     */
    public UUID getUUID(String part) {
        for (UUID character : characters) {
            // UUID.toString is lower case, so part must be upper case to match: "FFF1" can match,
            // "fff1" never does.
            if (character.toString().toUpperCase().contains(part)) {
                return character;
            }
        }
        return null;
    }
}
