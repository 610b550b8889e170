/*
 * Holds one SseEmitter per client id and sends each SseEvent to the emitters of the clients that
 * the registry lists as subscribers of its name. Clients join through createSseEmitter, which also
 * subscribes them, and leave through unregisterClient or through the emitter's completion, timeout
 * and error callbacks, which drop all of the client's subscriptions. The payload becomes a string
 * once per event, through the first matching DataObjectConverter. The clients map and the registry
 * are the shared state. Removal is keyed on the exact emitter, so a replaced emitter never evicts
 * its successor.
 */
package com.zaltenor.sse.eventbus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE 事件总线：每个客户端一个 SseEmitter，按订阅关系把 SseEvent 发给客户端
 */
public class SseEventBus {

    private static Logger log = LoggerFactory.getLogger(SseEventBus.class);

    /**
     * Client id to its current emitter; a new registration replaces the old one.
     */
    private final Map<String, SseEmitter> clients = new ConcurrentHashMap<>();

    private final SubscriptionRegistry subscriptionRegistry;

    private final List<DataObjectConverter> dataObjectConverters;

    public SseEventBus(SubscriptionRegistry subscriptionRegistry, List<DataObjectConverter> dataObjectConverters) {
        this.subscriptionRegistry = subscriptionRegistry;
        this.dataObjectConverters = dataObjectConverters;
    }

    /**
     * 创建客户端的 SseEmitter 并订阅事件；连接结束、超时或出错时注销客户端
     */
    public SseEmitter createSseEmitter(String clientId, long timeout, String... events) {
        SseEmitter emitter = new SseEmitter(timeout);
        // Each callback passes this very emitter, so removeClient acts only while it is still the
        // one mapped to the id.
        emitter.onCompletion(() -> removeClient(clientId, emitter));
        emitter.onTimeout(() -> removeClient(clientId, emitter));
        emitter.onError(ex -> removeClient(clientId, emitter));
        // The mapping is replaced before the old emitter is completed, so the old emitter's
        // completion callback finds a different emitter mapped and leaves the client and its
        // subscriptions alone.
        SseEmitter previous = clients.put(clientId, emitter);
        if (previous != null) {
            previous.complete();
        }
        // Subscribing an event the client already has changes nothing.
        for (String event : events) {
            subscriptionRegistry.subscribe(clientId, event);
        }
        return emitter;
    }

    /**
     * 注销客户端：结束连接并取消全部订阅
     */
    public void unregisterClient(String clientId) {
        SseEmitter emitter = clients.remove(clientId);
        if (emitter != null) {
            // Subscriptions are dropped before complete; the completion callback that follows
            // finds the id already gone and does nothing.
            unsubscribeAll(clientId);
            emitter.complete();
        }
    }

    public Set<String> getAllClientIds() {
        return Collections.unmodifiableSet(clients.keySet());
    }

    /**
     * 发送事件：指定了 clientIds 时发给其中订阅了该事件的客户端，否则发给所有订阅者
     */
    @EventListener
    public void handleEvent(SseEvent event) {
        Set<String> targets = subscriptionRegistry.getSubscribers(event.getEvent());
        if (event.getClientIds() != null && !event.getClientIds().isEmpty()) {
            // Narrows the targets to listed ids that also subscribe, e.g. subscribers {a, b} and
            // clientIds {b, c} give {b}.
            targets = event.getClientIds().stream().filter(targets::contains).collect(Collectors.toSet());
        }
        // Converted once before the loop, so every target gets the same string.
        String data = convert(event);
        for (String clientId : targets) {
            SseEmitter emitter = clients.get(clientId);
            if (emitter == null) {
                continue;
            }
            try {
                emitter.send(SseEmitter.event().name(event.getEvent()).data(data));
            } catch (Exception ex) {
                log.warn("Failed to send event " + event.getEvent() + " to client " + clientId + ": " + ex);
                // A failed send drops only this client and its subscriptions; the loop goes on to
                // the other targets.
                removeClient(clientId, emitter);
            }
        }
    }

    /**
     * The first converter in list order whose supports accepts the event wins; with none,
     * String.valueOf gives for example "null" for null data.
     */
    private String convert(SseEvent event) {
        for (DataObjectConverter converter : dataObjectConverters) {
            if (converter.supports(event)) {
                return converter.convert(event);
            }
        }
        return String.valueOf(event.getData());
    }

    private void removeClient(String clientId, SseEmitter emitter) {
        if (clients.remove(clientId, emitter)) {
            unsubscribeAll(clientId);
        }
    }

    private void unsubscribeAll(String clientId) {
        // Iterates a copy, since unsubscribe removes an event's key once its last client leaves;
        // the cost grows with the number of events, not with the client's own subscriptions.
        for (String event : Set.copyOf(subscriptionRegistry.getAllEvents())) {
            subscriptionRegistry.unsubscribe(clientId, event);
        }
    }
}
