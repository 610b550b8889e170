/*
 * Keeps in memory which client ids subscribe to which event names, as a concurrent map from event
 * name to a concurrent set of ids. An event's entry is created on its first subscribe and dropped
 * when its last client unsubscribes. Lookups of an unknown event see an empty set, so the counting
 * and membership queries need no null checks.
 */
package com.zaltenor.sse.eventbus;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于内存的订阅管理注册表：事件名称 -> 客户端ID集合
 */
public class DefaultSubscriptionRegistry implements SubscriptionRegistry {

    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

    @Override
    public void subscribe(String clientId, String event) {
        // The set is created inside computeIfAbsent, so two first subscribers of one event share a
        // single set; subscribing the same client twice leaves one entry.
        subscriptions.computeIfAbsent(event, e -> ConcurrentHashMap.newKeySet()).add(clientId);
    }

    @Override
    public void unsubscribe(String clientId, String event) {
        // Returning null from the remapping removes the event's entry, so it leaves getAllEvents;
        // an event that isn't mapped is left untouched.
        subscriptions.computeIfPresent(event, (e, clients) -> {
            clients.remove(clientId);
            return clients.isEmpty() ? null : clients;
        });
    }

    @Override
    public boolean isClientSubscribedToEvent(String clientId, String event) {
        return getSubscribers(event).contains(clientId);
    }

    @Override
    public Set<String> getAllEvents() {
        // An unmodifiable view over the live key set, so it changes as events come and go.
        return Collections.unmodifiableSet(subscriptions.keySet());
    }

    @Override
    public Map<String, Set<String>> getAllSubscriptions() {
        return Collections.unmodifiableMap(subscriptions);
    }

    @Override
    public Set<String> getSubscribers(String event) {
        // Unknown events give an empty set rather than null.
        return subscriptions.getOrDefault(event, Collections.emptySet());
    }

    @Override
    public int countSubscribers(String event) {
        return getSubscribers(event).size();
    }

    @Override
    public boolean hasSubscribers(String event) {
        return countSubscribers(event) > 0;
    }
}
