/*
 * Exposes three GET endpoints keyed by a device id in the path. register opens a long-lived
 * server-sent-event stream through the shared SseEventBus. unregister asks the bus to drop that
 * device. keepalive answers a client ping by pushing PONG back to that one device. The injected
 * bus is the only shared state, and each handler logs exceptions instead of letting them reach
 * Spring.
 */
package com.zaltenor.pushservice.controller;

import com.zaltenor.pushservice.util.Utilities;
import com.zaltenor.sse.eventbus.SseEvent;
import com.zaltenor.sse.eventbus.SseEventBus;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
public class SseController {

  
	private static Logger log = LoggerFactory.getLogger(SseController.class);
	 
    private final SseEventBus eventBus;

    public SseController(SseEventBus eventBus) {
        this.eventBus = eventBus;
    }
    
    @GetMapping("/client/v3/push/register/{deviceId}")
    public SseEmitter register(@PathVariable("deviceId") String deviceId, HttpServletResponse response) {

    	if ((!Utilities.noNullNoEmpty(deviceId))) {
			log.error("bad request, missing parameter deviceId");
		}
		try {
			// disable proxy buffering to make sure no events missed on proxy
			// layer.
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Content-Type", "text/event-stream");

			// X-Accel-Buffering is the header nginx reads to switch off its response buffering,
			// which is what the comment above refers to; the two headers before it mark the body
			// as an uncached event stream.
			response.setHeader("X-Accel-Buffering", "no");

			  log.info("sse connect with deviceId: " + deviceId);

			// The third argument matches the sseConnected event name that SseService uses for
			// every push. 604800000 ms is 7 × 24 × 3600 × 1000, the automatic-disconnect period
			// described on unregister.
			return eventBus.createSseEmitter(deviceId, 604800000L, "sseConnected");	
		} catch (Exception ex) {
			log.error("Error occurs when set up sse connection, exception: " + ex.getMessage());
			// On failure the status becomes 500 and null is returned, so no emitter is opened for
			// this device.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
    }
    
  /**
    * Unregister sse connection. 默认7 * 24 * 3600 * 1000 毫秒 自动断开，需要手动调用这个unregister API 来断开
    *
    * @param deviceId clientID 格式 companyId_userId_...
    * @param response HttpServletResponse instance.
    */
	@GetMapping("/client/v3/push/unregister/{deviceId}")
	public void unregister(@PathVariable("deviceId") String deviceId,
			HttpServletResponse response) {

		if ((!Utilities.noNullNoEmpty(deviceId))) {
			log.error("bad request, missing parameter deviceId");
		}
		try {

			log.info("Unregister client deviceId: " + deviceId);

			eventBus.unregisterClient(deviceId);	
		} catch (Exception ex) {
			log.error("Error occurs when unregister sse connection, exception: " + ex.getMessage());
		}
	}
	
	/**
	 * 接受 keepalive 包
	 */
	@GetMapping("/client/v3/push/keepalive/{deviceId}")
	public void keepalive(@PathVariable("deviceId") String deviceId, HttpServletResponse response) {
		if ((!Utilities.noNullNoEmpty(deviceId))) {
			log.error("bad request, missing parameter deviceId");
		}
		try {

			log.info("get client deviceId ping : " + deviceId);

			log.info("send client pong to :" + deviceId);
			//发pong
			Set<String> oneClientId=new HashSet<>();
			oneClientId.add(deviceId);
			
			eventBus.handleEvent(SseEvent.builder().event("sseConnected").data("PONG").clientIds(oneClientId).build());	
		} catch (Exception ex) {
			log.error("Error occurs when unregister sse connection, exception: " + ex.getMessage());
		}
	}
	

}
