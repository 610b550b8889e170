/*
 * Builds the one RedissonClient bean that the listener and the controller use to reach Redis. The
 * JSON config is read from the classpath in dev mode and from a file otherwise. A failed read
 * stops context startup.
 */
package com.zaltenor.pushservice;

import java.io.File;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

@Configuration
@AutoConfigureAfter(RedisAutoConfiguration.class)
public class RedissonAutoConfiguration {

	private static Logger log = LoggerFactory.getLogger(RedissonAutoConfiguration.class);

	@Value("${version}")
	private String version;
	@Value("${dev.mode}")
	private boolean devMode;
	
	@Value("classpath:redisson.json")
    private Resource configFile;
	

	/**
	 * 获取redisson客户端
	 * 
	 * @return
	 */
	@Bean
	public RedissonClient redissonClient() {
		log.info("Start Push Service with version ================="+version);
		Config config = null;

		try {
			// In dev mode the redisson.json packaged on the classpath is used, so a local run
			// needs no external file.
			if (devMode) {
				config = Config.fromJSON(configFile.getInputStream());
			} else {
				// This relative path resolves against the process working directory, so a deployed
				// service must start next to its redisson.json.
				config = Config.fromJSON(new File("redisson.json"));
			}
		} catch (Exception ex) {
			log.error("RedissonAutoConfiguration exception occurs : " + ex.toString());
			// Rethrowing as IllegalStateException makes bean creation fail, so the application
			// never starts without a Redis client.
			throw new IllegalStateException("Cannot read the Redisson configuration redisson.json", ex);
		}
		
		// The config read in either branch is used unchanged to open the client.
		return Redisson.create(config);
	}

}
