package com.pelvilio.base.config;

public abstract class ProConfig extends AppConfig {
    /**
     * Static fields are not overridden, so AppConfig.environment remains its own constant.
     */
    public static final AppConfig.Environment2 defaultEnvironment = AppConfig.Environment2.PRO;
}
