/*
 * Registers the in-memory registry, a converter for String payloads and the bus as Spring beans.
 * The bus is handed every DataObjectConverter bean in the context, including this one, and as a
 * bean its @EventListener method receives each SseEvent published in the application context.
 */
package com.zaltenor.sse.eventbus.config;

import com.zaltenor.sse.eventbus.DataObjectConverter;
import com.zaltenor.sse.eventbus.DefaultSubscriptionRegistry;
import com.zaltenor.sse.eventbus.SseEvent;
import com.zaltenor.sse.eventbus.SseEventBus;
import com.zaltenor.sse.eventbus.SubscriptionRegistry;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * SSE 事件总线的默认配置：事件总线、订阅注册表和文本数据转换器
 */
@Configuration
public class DefaultSseEventBusConfiguration {

    @Bean
    public SubscriptionRegistry subscriptionRegistry() {
        // Subscriptions live in this JVM's memory only.
        return new DefaultSubscriptionRegistry();
    }

    @Bean
    public DataObjectConverter stringDataObjectConverter() {
        // Passes String data through unchanged; other payload types fall back to String.valueOf
        // inside the bus.
        return new DataObjectConverter() {
            @Override
            public boolean supports(SseEvent sseEvent) {
                return sseEvent.getData() instanceof String;
            }

            @Override
            public String convert(SseEvent sseEvent) {
                return (String) sseEvent.getData();
            }
        };
    }

    @Bean
    public SseEventBus sseEventBus(SubscriptionRegistry subscriptionRegistry,
            List<DataObjectConverter> dataObjectConverters) {
        // The list holds every DataObjectConverter bean the context has, not only the one above.
        return new SseEventBus(subscriptionRegistry, dataObjectConverters);
    }
}
