/*
 * Supplies the service type that serves as configuration.
 */
package app.host;

import app.service2.ServiceBitmask;

public interface ConfigProvider {
    ServiceBitmask.ServiceType getConfig();
}
