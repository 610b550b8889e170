/*
 * Starts the Spring Boot push service with the SSE event bus and scheduling turned on. main hands
 * this class and the command-line arguments to SpringApplication.run.
 */
package com.zaltenor.pushservice;

import com.zaltenor.sse.eventbus.config.EnableSseEventBus;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableSseEventBus
@EnableAutoConfiguration
@EnableScheduling
public class PushserviceApplication {

	public static void main(String[] args) {

		SpringApplication.run(PushserviceApplication.class, args);
	}

}
