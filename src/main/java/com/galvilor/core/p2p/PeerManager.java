/*
 * Keeps connected channels in a concurrent map keyed by remote peer id. The list getters return
 * copies, so callers can iterate while peers are added or removed, and availability is read fresh
 * from each channel's isAvailable on every call.
 */
package com.galvilor.core.p2p;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerManager {

    private final Map<String, DataChannel> peers = new ConcurrentHashMap<>();

    public void addPeer(String remotePeerId, DataChannel dataChannel) {
        // A second channel for the same id replaces the first without closing it.
        peers.put(remotePeerId, dataChannel);
    }

    public void removePeer(String remotePeerId) {
        peers.remove(remotePeerId);
    }

    public DataChannel getPeer(String remotePeerId) {
        return peers.get(remotePeerId);
    }

    public ArrayList<DataChannel> getPeers() {
        return new ArrayList<>(peers.values());
    }

    public int getPeerCount() {
        return peers.size();
    }

    public ArrayList<String> getPeerList() {
        return new ArrayList<>(peers.keySet());
    }

    public ArrayList<DataChannel> getAvailablePeers() {
        ArrayList<DataChannel> available = new ArrayList<>();
        for (DataChannel dc : peers.values()) {
            if (dc.isAvailable()) {
                available.add(dc);
            }
        }
        return available;
    }

    public boolean hasIdlePeers() {
        return !getAvailablePeers().isEmpty();
    }

    public void clear() {
        // Closes every link from a copy before emptying the map.
        for (DataChannel dc : getPeers()) {
            dc.sendMsgClose();
        }
        peers.clear();
    }
}
