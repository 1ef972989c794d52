package com.galravex.lib.network.net.domain;

import java.util.EnumMap;
import java.util.Map;

/**
 * The DomainConfig of each DomainType. The host sets them (setDomainConfig) before init; a type
 * with none set has empty URLs, and requests to it fail without being sent.
 */
public final class DomainConfigFactory {
    /**
     * This is returned for any type that was never set, so callers never get null; they see empty
     * URLs instead.
     */
    private static final DomainConfig NONE = new DomainConfig("", "", "");
    private static final Map<DomainType, DomainConfig> CONFIGS = new EnumMap<>(DomainType.class);

    private DomainConfigFactory() {
    }

    /**
     * Synchronized because EnumMap is not thread-safe. A later call for the same type replaces the
     * earlier config.
     */
    public static synchronized void setDomainConfig(DomainType type, DomainConfig config) {
        CONFIGS.put(type, config);
    }

    public static synchronized DomainConfig getDomainConfig(DomainType type) {
        DomainConfig config = CONFIGS.get(type);
        return config != null ? config : NONE;
    }
}
