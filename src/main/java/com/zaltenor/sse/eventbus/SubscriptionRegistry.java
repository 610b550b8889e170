package com.zaltenor.sse.eventbus;

import java.util.Map;
import java.util.Set;

/**
 * SSE 订阅管理注册表接口
 * 定义管理客户端订阅关系的方法，可以有不同的实现方式
 */
public interface SubscriptionRegistry {
    
    /**
     * 订阅事件
     * 
     * @param clientId 客户端标识
     * @param event 要订阅的事件名称
     */
    void subscribe(String clientId, String event);
    
    /**
     * 取消订阅事件
     * 
     * @param clientId 客户端标识
     * @param event 要取消订阅的事件名称
     */
    void unsubscribe(String clientId, String event);
    
    /**
     * 检查客户端是否订阅了特定事件
     * 
     * @param clientId 客户端标识
     * @param event 事件名称
     * @return 如果客户端已订阅该事件则返回true，否则返回false
     */
    boolean isClientSubscribedToEvent(String clientId, String event);
    
    /**
     * 获取所有可用事件列表
     * 
     * @return 所有可用事件的集合
     */
    Set<String> getAllEvents();
    
    /**
     * 获取所有订阅关系
     * 
     * @return 事件名称到客户端ID集合的映射
     */
    Map<String, Set<String>> getAllSubscriptions();
    
    /**
     * 获取特定事件的订阅者
     * 
     * @param event 事件名称
     * @return 订阅了该事件的客户端ID集合
     */
    Set<String> getSubscribers(String event);
    
    /**
     * 获取特定事件的订阅者数量
     * 
     * @param event 事件名称
     * @return 订阅者数量
     */
    int countSubscribers(String event);
    
    /**
     * 检查事件是否有订阅者
     * 
     * @param event 事件名称
     * @return 如果事件有订阅者则返回true，否则返回false
     */
    boolean hasSubscribers(String event);
}
