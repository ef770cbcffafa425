/* Stand-in for BluetoothKit (not served by any registry here): called members only. */
package com.inuker.bluetooth.library.model;

import java.util.List;
import java.util.UUID;

public class BleGattService {
    private final UUID uuid;
    private final List<UUID> characters;

    public BleGattService(UUID uuid, List<UUID> characters) {
        this.uuid = uuid;
        this.characters = characters;
    }

    public UUID getUUID() {
        return uuid;
    }

    public List<UUID> getCharacters() {
        return characters;
    }

    @Override
    public String toString() {
        return "Service: " + uuid + " characters: " + characters;
    }
}
