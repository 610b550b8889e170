package com.zaltenor.sse.eventbus;

/**
 * SSE 事件数据对象转换器接口
 * 用于将不同类型的数据对象转换为SSE事件的data字段值
 * 实现此接口可以支持自定义对象类型的转换
 */
public interface DataObjectConverter {

    /**
     * 判断是否支持当前数据对象的转换
     *
     * @param sseEvent SSE事件对象
     * @return 如果支持处理此数据类型返回true，否则返回false
     */
    boolean supports(SseEvent sseEvent);

    /**
     * 将数据对象转换为String类型
     *
     * @param sseEvent SSE事件对象
     * @return 转换后的String数据
     */
    String convert(SseEvent sseEvent);
}
