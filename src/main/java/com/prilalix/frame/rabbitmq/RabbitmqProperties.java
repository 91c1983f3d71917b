/*
 * Holds the queue name bound from frame.rabbitmq.bind-queue, falling back to "defaultQueue".
 */
package com.prilalix.frame.rabbitmq;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "frame.rabbitmq")
public class RabbitmqProperties {

    private String bindQueue = "defaultQueue";
}
