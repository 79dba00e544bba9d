/*
 * Fixes the default environment of the PRO configuration at PRO.
 */
package com.pelvilio.base.config;

public abstract class ProConfig extends AppConfig {
    public static final AppConfig.Environment defaultEnvironment = AppConfig.Environment.PRO;
}
