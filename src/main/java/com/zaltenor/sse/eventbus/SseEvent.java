/*
 * Holds an event name, a payload object and an optional set of target client ids, fixed at
 * construction. SseEventBus sends an event with a null or empty clientIds set to every subscriber
 * of its name, and otherwise only to listed clients that also subscribe. Events are made with of
 * for a broadcast, or with the Builder to set targets.
 */
package com.zaltenor.sse.eventbus;

import java.util.Set;

/**
 * SSE 事件：事件名称、数据对象，以及可选的目标客户端ID集合（为空时发给所有订阅者）
 */
public class SseEvent {

    private final String event;
    private final Object data;
    private final Set<String> clientIds;

    private SseEvent(String event, Object data, Set<String> clientIds) {
        this.event = event;
        this.data = data;
        this.clientIds = clientIds;
    }

    public static SseEvent of(String event, Object data) {
        // clientIds stays null, which the bus reads as "all subscribers".
        return new SseEvent(event, data, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    public static class Builder {
        private String event;
        private Object data;
        private Set<String> clientIds;

        public Builder event(String event) {
            this.event = event;
            return this;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        public Builder clientIds(Set<String> clientIds) {
            this.clientIds = clientIds;
            return this;
        }

        /**
         * Fields never set stay null; build checks nothing.
         */
        public SseEvent build() {
            return new SseEvent(event, data, clientIds);
        }
    }
}
